/*
 * Lets the user pick a contribution level of 1, 3 or 5 from three labelled circles. The chosen
 * level is marked by disabling its circle and text, and getCurrentContribution reads the level
 * back from that enabled state, so no separate field holds it. Level 5 is chosen when the view is
 * built. Taps change the level only once a ContributionListener has been set, and that listener is
 * told before the views are updated.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import telsavan.resources.Res;
import com.brilevex.util.ui.FontManager;

public class V3PermissionView extends RelativeLayout {
    private TextView leftText;
    private TextView centerText;
    private TextView rightText;

    private ImageView leftCircle;
    private ImageView centerCircle;
    private ImageView rightCircle;

    /**
     * Null until setContributionCallback is called; while it is null, taps are ignored entirely.
     */
    private ContributionListener contributionCallback;

    public V3PermissionView(Context context) {
        super(context);
        initView(context);
    }

    public V3PermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setContributionCallback(ContributionListener contributionCallback) {
        this.contributionCallback = contributionCallback;
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(Res.LayoutRes.v3_permission_view,
                this);

        leftText = (TextView) convertView.findViewById(Res.IdRes.permission_view_left_text);
        centerText = (TextView) convertView.findViewById(Res.IdRes.permission_view_centr_text);
        rightText = (TextView) convertView.findViewById(Res.IdRes.permission_view_right_text);

        leftCircle = (ImageView)convertView.findViewById(Res.IdRes.permission_view_circle_left);
        centerCircle = (ImageView)convertView.findViewById(Res.IdRes.permission_view_circle_center);
        rightCircle = (ImageView)convertView.findViewById(Res.IdRes.permission_view_circle_right);

        // Marks 5 as chosen before any listener exists, so no callback fires for this default.
        setNewContribution(5);

        applyTypefaces();
        setClickListeners();
    }

    private void setClickListeners() {
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener both the callback and the visual change are skipped, so the
                // shown level stays put.
                if (contributionCallback != null) {
                    contributionCallback.onContributionSelected(1);
                    setNewContribution(1);
                }
            }
        });

        centerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contributionCallback != null) {
                    contributionCallback.onContributionSelected(3);
                    setNewContribution(3);
                }
            }
        });

        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contributionCallback != null) {
                    contributionCallback.onContributionSelected(5);
                    setNewContribution(5);
                }
            }
        });
    }

    /**
     * Checks left, then center: the first disabled circle is the chosen level. If
     * setNewContribution got a value other than 1, 3 or 5, every circle stays enabled and this
     * falls through to 5.
     */
    public int getCurrentContribution() {
        if (!leftCircle.isEnabled()) {
            return 1;
        } else if (!centerCircle.isEnabled()) {
            return 3;
        } else {
            return 5;
        }
    }

    /**
     * Enables every option except the chosen one; for example, 3 disables the center circle and
     * text and enables the other four views. Does not call the listener.
     */
    public void setNewContribution(int choosed) {
        leftCircle.setEnabled(choosed != 1);
        leftText.setEnabled(choosed != 1);

        centerText.setEnabled(choosed != 3);
        centerCircle.setEnabled(choosed != 3);

        rightCircle.setEnabled(choosed != 5);
        rightText.setEnabled(choosed != 5);
    }

    /**
     * The title and left text use fontSetBFirst; the center and right texts use fontSetBFourth.
     */
    private void applyTypefaces() {
        TextView permissionTitle = (TextView) findViewById(Res.IdRes.permission_view_title);
        permissionTitle.setTypeface(FontManager.fontSetBFirst);

        TextView permissionCentrText = (TextView) findViewById(Res.IdRes.permission_view_centr_text);
        permissionCentrText.setTypeface(FontManager.fontSetBFourth);

        TextView permissionLeftText = (TextView) findViewById(Res.IdRes.permission_view_left_text);
        permissionLeftText.setTypeface(FontManager.fontSetBFirst);

        TextView permissionRightText = (TextView) findViewById(Res.IdRes.permission_view_right_text);
        permissionRightText.setTypeface(FontManager.fontSetBFourth);
    }

    /**
     * Receives the level (1, 3 or 5) that a tap selected, before the view updates its marks.
     */
    public interface ContributionListener {

        void onContributionSelected(int value);
    }
}
