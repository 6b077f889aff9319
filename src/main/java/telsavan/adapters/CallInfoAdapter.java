/*
 * Shows one dropped call per list row. getView inflates a row, stores a CallInfoViewHolder as the
 * row's tag, and hands it to bindCallInfo. bindCallInfo fills in the time and name and attaches
 * two click handlers. The location button opens a Street View intent for the call's coordinates,
 * or shows a toast when there are no coordinates or no app can handle the intent. Tapping the name
 * looks up a string resource built from the call's display name and shows it, falling back to an
 * "unknown cause" toast plus an analytics event.
 */
package telsavan.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;
import com.brilevex.droppedcalls.CallInfo;
import com.brilevex.util.ui.FontManager;

import java.text.SimpleDateFormat;
import java.util.List;

import telsavan.res.Res;

public class CallInfoAdapter extends ArrayAdapter<CallInfo> {
    private Context context;
    /**
     * Pattern used for the time text of every row; this adapter's rows all share one instance.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CallInfoAdapter(Context context, List<CallInfo> items) {
        super(context, Res.LayoutRes.v3_droppedcall_list_item, items);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	final CallInfo callInfo = getItem(position);
    	// convertView is not used; each call inflates a new row with no parent, so the holder
    	// below is built whenever the new row has no tag.
    	View rootView = LayoutInflater.from(context).inflate(Res.LayoutRes.v3_droppedcall_list_item, null);
    	CallInfoViewHolder holder = (CallInfoViewHolder)rootView.getTag();
    	if (holder == null) {
    	    holder = new CallInfoViewHolder(rootView);
    	    rootView.setTag(holder);
    	}
    	// A null item still returns the inflated row, but with default texts and no click
    	// handlers.
    	if (callInfo != null) {
    		bindCallInfo(holder, callInfo, position);
    	}
    	return rootView;
    }

	private void bindCallInfo(CallInfoViewHolder holder, final CallInfo callInfo, final int position) {
		// The value returned by getDuration() is passed to the formatter as it is and printed with
		// the yyyy-MM-dd HH:mm:ss pattern.
		String strDate = dateFormat.format(callInfo.getDuration()).toString();
		holder.timeView.setText(strDate);
		holder.descriptionView.setText(callInfo.displayName);
		holder.locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NaN in either coordinate marks a call with no known position, so both must be
				// real numbers before a map intent is built.
				if (!Double.isNaN(callInfo.latitude) && !Double.isNaN(callInfo.longitude)) {
					Uri geoURI = Uri.parse("google.streetview:cbll="
							+ callInfo.latitude + "," + callInfo.longitude + "&cbp=1,0,,10,1.0&mz=17");
					Intent mapCall = new Intent(Intent.ACTION_VIEW, geoURI);
					try {
						// The adapter's context may not be an Activity, and starting an activity
						// from any other context requires a new task.
						mapCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mapCall);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, Res.StringRes.droppedcall_no_location,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, Res.StringRes.droppedcall_no_location,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		holder.descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getIdentifier returns 0 when no string exists with that name (for display name
				// X, droppedcall_explanation_X), and 0 selects the unknown-cause branch.
				int callExplanationResId = context.getResources().getIdentifier(
						"droppedcall_explanation_" + callInfo.displayName, "string", context.getPackageName());
				if (callExplanationResId == 0) {
					Toast.makeText(context, Html.fromHtml(context.getString(Res.StringRes.droppedcall_cause_unknown)),
							Toast.LENGTH_SHORT).show();
					// Unknown causes are also tracked. This cast requires the application object
					// to be BrilevexApplicationWithGoogleAnalytics.
					BrilevexApplicationWithGoogleAnalytics application = (BrilevexApplicationWithGoogleAnalytics) context.getApplicationContext();
					// The event label is the display name prefixed with "?:", the device model is
					// sent with it, and the value is always 1.
					application.trackEventLegacy("Dropped Calls", "?:" + callInfo.displayName, android.os.Build.MODEL, 1);
				} else {
					Toast.makeText(
							context,
							Html.fromHtml(context.getString(Res.StringRes.droppedcall_cause_explanation, callInfo.displayName, context.getString(callExplanationResId))),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	private class CallInfoViewHolder {
		public TextView timeView;
		public TextView descriptionView;
		public View locationButton;
		
		/**
		 * Finds the three row views once per inflated row and sets the shared font on the two
		 * texts; the button gets its click listener only in bindCallInfo.
		 */
		public CallInfoViewHolder(View rootView) {
			this.timeView = (TextView)rootView.findViewById(Res.IdRes.droppedcall_list_item_title1);
			this.descriptionView = (TextView)rootView.findViewById(Res.IdRes.droppedcall_list_item_title2);
			this.locationButton = rootView.findViewById(Res.IdRes.droppedcall_item_location);
			
			this.timeView.setTypeface(FontManager.fontSetBSecond);
			this.descriptionView.setTypeface(FontManager.fontSetBSecond);
		}
	}
}
