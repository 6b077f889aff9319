/*
 * Builds a map balloon: a padded frame holding a container into which the balloon_overlay layout
 * is inflated, with a title, a snippet and a close image. The constructor wires the close image to
 * a CloseClickListener that is given this view. setData fills or hides the two text views for one
 * OverlayItem and shows the container again.
 */
package com.brilevex.ui.pushpin;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.brilevex.viewer.R;

/**
 * View for the OverlayItem
 */
public class BalloonOverlayView extends FrameLayout {

    LinearLayout container;
    private TextView     titleView;
    private TextView     snippetView;


    public BalloonOverlayView(final Context context) {
        this(context, 0);
    }

    public BalloonOverlayView(final Context context, final int balloonBottomOffset) {

        super(context);

        // Horizontal padding is fixed at 10 px on each side, and the bottom padding lifts the
        // balloon by the caller's offset, which is 0 from the one-argument constructor.
        this.setPadding(10, 0, 10, balloonBottomOffset);
        this.container = new LinearLayout(context);
        this.container.setVisibility(LinearLayout.VISIBLE);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the container as root attaches the layout to it and returns the
        // container, so the lookups below search inside it.
        final View v = inflater.inflate(R.layout.balloon_overlay, this.container);

        this.titleView = (TextView) v.findViewById(R.id.balloon_item_title);
        this.snippetView = (TextView) v.findViewById(R.id.balloon_item_snippet);

        final ImageView closeImageView = (ImageView) v.findViewById(R.id.close_img_button);
        closeImageView.setOnClickListener(new CloseClickListener(this));


        final FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        this.addView(this.container, params);
    }

    /**
     * Redraws this view with the provided data.
     * @param item the item containing the data to be displayed.
     */
    public void setData(final OverlayItem item) {
        // The container is set visible on every call, whatever visibility it was left with before.
        this.container.setVisibility(LinearLayout.VISIBLE);

        // A null title or snippet hides its view with GONE, so it takes no space in the balloon.
        if (item.getTitle() != null) {
            this.titleView.setVisibility(VISIBLE);
            this.titleView.setText(item.getTitle());
        } else {
            this.titleView.setVisibility(GONE);
        }

        if (item.getSnippet() != null) {
            this.snippetView.setVisibility(VISIBLE);
            this.snippetView.setText(item.getSnippet());
        } else {
            this.snippetView.setVisibility(GONE);

        }
    }
}
