/*
 * Draws a horizontal bar split into colored blocks whose widths follow weights. The constructors
 * inflate the histogram layout into this frame and keep references to the six block TextViews.
 * setWeights writes a LinearLayout weight into each block and reapplies its layout params, and it
 * always forces the grey block's weight to 0.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.viewer.R;

/**
 * Simple stacked area histogram
 *
 * It splits itself into an horizontal line with 6 blocks taking a certain amount of space depending on given weights
 * blue, green, violet, turquoise, dark, grey
 * @see #setWeights(float, float, float, float, float)
 *
 */
public class Histogram extends FrameLayout {

    private TextView greyBlock;
    private TextView blueBlock;
    private TextView greenBlock;
    private TextView violetBlock;
    private TextView turquoiseBlock;
    private TextView darkBlock;


    public Histogram(Context context) {
        super(context);
        initViews(context);
    }

    public Histogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Both constructors end here, so the block fields are set before any call to setWeights.
     */
    private void initViews(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.histogram, this);

        greyBlock = (TextView) findViewById(R.id.histogram_grey_block);
        blueBlock = (TextView) findViewById(R.id.histogram_blue_block);
        greenBlock = (TextView) findViewById(R.id.histogram_green_block);
        violetBlock = (TextView) findViewById(R.id.histogram_violet_block);
        turquoiseBlock = (TextView) findViewById(R.id.histogram_turquoise_block);
        darkBlock = (TextView) findViewById(R.id.histogram_dark_block);
    }

    /**
     * Resizes UI blocks to match relative weights given in parameters
     */
    public void setWeights(float blueWeight, float greenWeight, float violetWeight, float turquoiseWeight, float darkWeight) {
        LinearLayout.LayoutParams params;

        // The cast requires each block's parent in the histogram layout to be a LinearLayout; any
        // other parent type would throw ClassCastException here.
        params = (LinearLayout.LayoutParams) greyBlock.getLayoutParams();
        // With weight 0 the grey block gets no share of the leftover space.
        params.weight= 0;
        greyBlock.setLayoutParams(params);

        // LinearLayout shares leftover space in proportion to weight, so weights of 1, 1, 2, 0 and
        // 0 give blue and green a quarter each and violet half; only the ratios matter, not the
        // sum.
        params = (LinearLayout.LayoutParams) blueBlock.getLayoutParams();
        params.weight = blueWeight;
        // setLayoutParams requests a new layout pass that uses the changed weight.
        blueBlock.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) greenBlock.getLayoutParams();
        params.weight = greenWeight;
        greenBlock.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) violetBlock.getLayoutParams();
        params.weight = violetWeight;
        violetBlock.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) turquoiseBlock.getLayoutParams();
        params.weight = turquoiseWeight;
        turquoiseBlock.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) darkBlock.getLayoutParams();
        params.weight = darkWeight;
        darkBlock.setLayoutParams(params);
    }


}
