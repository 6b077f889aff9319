package com.brilevex.ui;

import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ui.fragment.BaseFragment;

/**
 * The help button of the dropped calls screen: flips the button and the fragment's help, as the
 * back key expects, and records when the help is opened.
 */
public class DroppedCallActionListener implements View.OnClickListener {

    private final DroppedCallActivity activity;

    public DroppedCallActionListener(final DroppedCallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final ImageButton button = (ImageButton) v;
        button.setSelected(!button.isSelected());
        if (activity.currentFragment != null) {
            ((BaseFragment) activity.currentFragment).toggleHelp();
            if (button.isSelected()) {
                activity.app.GA_trackPageView("/droppedcalls/help");
            }
        }
    }
}
