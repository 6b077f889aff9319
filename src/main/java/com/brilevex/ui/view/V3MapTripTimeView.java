/*
 * Shows a title and a minute count split across two digit TextViews. setTitle takes a string
 * resource id, and setTime takes whole minutes.
 */
package com.brilevex.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.util.ui.FontManager;
import telsavan.resources.Res.IdRes;
import telsavan.resources.Res.LayoutRes;

public class V3MapTripTimeView extends RelativeLayout {

    private TextView titleText;
    private TextView oneText;
    private TextView decadeText;

    public V3MapTripTimeView(Context context) {
	super(context);
	initViews(context);
    }

    public V3MapTripTimeView(Context context, AttributeSet attrs) {
	super(context, attrs);
	initViews(context);
    }

    private void initViews(Context context) {
	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	inflater.inflate(LayoutRes.v3_maptrip_time_view, this);

	decadeText = (TextView) findViewById(IdRes.maptrip_time_view_decade);
	oneText = (TextView) findViewById(IdRes.maptrip_time_view_one);
	titleText = (TextView) findViewById(IdRes.maptrip_time_view_title);
	
	// set typefaces
	titleText.setTypeface(FontManager.fontSetASecond);
	oneText.setTypeface(FontManager.fontSetBSecond);
	decadeText.setTypeface(FontManager.fontSetBSecond);
    }
    
    public void setTitle(int resId){
    	titleText.setText(resId);
    }

    /**
     * 47 gives 4 in the tens field and 7 in the ones field. 125 gives "12" and "5", since the tens
     * field shows everything above the last digit. Java's truncating division turns -7 into "0"
     * and "-7".
     */
    public void setTime(int minutes) {
	final int oneMinuteDigit = minutes % 10;
	oneText.setText(String.valueOf(oneMinuteDigit));
	final int decadeMinuteDigit = minutes / 10;
	decadeText.setText(String.valueOf(decadeMinuteDigit));
    }
}
