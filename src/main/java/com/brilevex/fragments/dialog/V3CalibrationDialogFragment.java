/*
 * Shows a dialog asking the user to make a calibration choice, and decides from stored preferences
 * and device state when to offer it. maybeShow applies the gates and, when they pass, builds the
 * dialog through showDialog, which attaches a listener that records analytics events, event flags
 * and the chosen model. Inside the dialog, Done is enabled and restyled only after the chooser
 * reports a choice; Done, Cancel and Never each notify the listener before dismissing.
 */
package com.brilevex.fragments.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.ViewerApplication;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.ui.view.V3CalibrationChooser;
import com.brilevex.util.ui.FontManager;

import telsavan.res.R;

public class V3CalibrationDialogFragment extends DialogFragment {

	/**
	 * onCancel2 fires both from the Cancel button and when the dialog itself is cancelled.
	 */
	public interface CalibrationListener {
		void onDone(String phoneModel);
		void onCancel2();
		void onNever();
	}

	private static final String HIDE_NEVER_AGAIN = "HIDE_NEVER_AGAIN";
	/**
	 * Held only in this field, not in arguments or saved state, so a dialog recreated by the
	 * system has no listener and its buttons just dismiss.
	 */
	private CalibrationListener listener;
	private V3CalibrationChooser chooser;
	private Button doneButton;
	private Button cancelButton;
	private Button neverButton;
	
	public static V3CalibrationDialogFragment newInstance(boolean hideNeverAgain) {
		V3CalibrationDialogFragment f = new V3CalibrationDialogFragment();
		Bundle args = new Bundle();
		// Read back in onCreateView to hide the Never button.
		args.putBoolean(HIDE_NEVER_AGAIN, hideNeverAgain);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the title bar while keeping the current theme.
		setStyle(STYLE_NO_TITLE, getTheme());
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Covers cancelling the dialog itself, such as with the back key, which does not pass
		// through the Cancel button's listener.
		if (listener != null) {
			listener.onCancel2();
		}
		super.onCancel(dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.v3_calibration_dialog_layout,container,false);

		final TextView calTitle = (TextView)root.findViewById(R.id.calibration_dialog_title);
		calTitle.setTypeface(FontManager.fontSetBSecond);

		final TextView calText = (TextView)root.findViewById(R.id.calibration_dialog_text);
		calText.setTypeface(FontManager.fontSetBSecond);


		doneButton = (Button)root.findViewById(R.id.calibration_dialog_done_btn);
		cancelButton = (Button)root.findViewById(R.id.calibration_dialog_cancel_btn);
		neverButton = (Button)root.findViewById(R.id.calibration_dialog_never_btn);
		// Manual shows set this flag, so Never is offered only when the popup came from an
		// automatic trigger.
		if (getArguments().getBoolean(HIDE_NEVER_AGAIN)) {
			neverButton.setVisibility(View.GONE);
		}
		doneButton.setTypeface(FontManager.fontSetBSecond);
		cancelButton.setTypeface(FontManager.fontSetBSecond);
		neverButton.setTypeface(FontManager.fontSetBSecond);

		chooser = (V3CalibrationChooser)root.findViewById(R.id.calibration_dialog_chooser);
		// The chooser calls back once a choice is made, and only then does Done become usable.
		chooser.setOnDoneButtonChangeListeners(new V3CalibrationChooser.DoneListener() {
			@Override
			public void onDone() {
				// enable the done button once a choice has been made
				doneButton.setEnabled(true);
		        doneButton.setBackgroundResource(R.drawable.v3_eula_button_selector);
		        doneButton.setTextColor(getResources().getColor(R.color.white));

			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// chooser.getClicked() supplies the phone model string reported on Done.
					listener.onDone(chooser.getClicked());
				}
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel2();
				}
				dismiss();
			}
		});
		neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNever();
                }
                dismiss();
            }
        });
		return root;
	}
	
	public void setListener(CalibrationListener listener) {
		this.listener = listener;
	}

	

	/*
	 * v3 few tests to determine whether to display popup
	 */
	public static boolean maybeShow(final ViewerApplication application, final FragmentManager fm, final String code) {
		// The manual code skips every gate below, including the never-again flag and the wait
		// time.
		boolean conditionOK = "manual".equals(code);
		if (!conditionOK) {
			// All must hold: the configuration allows it, Never was not chosen, at least
			// calibration_popup_mintime (default 3600000 ms, one hour) has passed since v3c.ldt,
			// Wi-Fi is usable and network location is on; with no saved v3c.ldt the stored time is
			// 0, so the wait passes.
			conditionOK =
					application.getConfigurationDefaults().isAllowed(application)
					&& !application.getSharedPrefs().getBoolean("CAL_na", false) 
					&& System.currentTimeMillis() - application.getSharedPrefs().getLong("v3c.ldt", 0)
					>= application.getSharedPrefs().getLong("calibration_popup_mintime",3600000l)
					&& isWifiUsable(application) 
					&& isNetworkProviderEnabled(application);
			if (conditionOK) {
				if ("ui.start".equals(code)) {
					// Example with the default modulo 5: AEC 4 plus v3-AEC 2 gives 6 % 5 = 1, so
					// it shows; a sum of 5 gives 0 and does not.
					conditionOK = ((application.getSharedPrefs().getInt("AEC",0) + application.getSharedPrefs().getInt("v3-AEC", 0)) % (application.getSharedPrefs().getInt("calibration_popup_modulo_appopens",5)) == 1);
				} else if ("ui.st.end".equals(code)) {
					// Unlike app opens this wants remainder 0, so with the default 5 counts 0, 5
					// and 10 pass.
					conditionOK = ((application.getSharedPrefs().getInt("StC",0)) % (application.getSharedPrefs().getInt("calibration_popup_modulo_speedtests",5)) == 0);
				} else if ("ui.mt.end".equals(code)) {
					// With the default modulo 2, only even map trip counts pass.
					conditionOK = ((application.getSharedPrefs().getInt("MtC",0)) % (application.getSharedPrefs().getInt("calibration_popup_modulo_maptrips",2)) == 0);
				} else {
					// Any other code never shows the dialog automatically.
					conditionOK = false;
				}
			}
		}
		
		if (conditionOK) {
			showDialog(application, fm, "manual".equals(code));
			// Manual shows save the time too, which restarts the minimum wait for automatic
			// prompts.
			application.getSharedPrefs().edit().putLong("v3c.ldt", System.currentTimeMillis()).commit();
		} 
		return conditionOK;
	}
	
	
	@SuppressLint("NewApi")
	private static boolean isWifiUsable(Context context) {
	    final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    if (manager != null) {
	        // On API 18 and later, background scanning counts as usable even with Wi-Fi switched
	        // off; older versions need Wi-Fi on.
	        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && manager.isScanAlwaysAvailable()) || manager.isWifiEnabled();
	    }
	    return false;
	}
	
	@SuppressLint("NewApi")
	private static boolean isNetworkProviderEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	
	private static void showDialog(final ViewerApplication application, final FragmentManager fm, boolean force) {

		// A forced dialog hides the Never button.
		V3CalibrationDialogFragment dlg = V3CalibrationDialogFragment.newInstance(force);
		dlg.setListener(new CalibrationListener() {
			@Override
			public void onDone(String phoneModel) {
				application.GA_trackEvent("calibration","done",phoneModel,1L);
				application.addEventFlags(16L);

				CheckinHelper.reportCalibration(application, phoneModel);
			}
			@Override
			public void onCancel2() {
				application.GA_trackEvent("calibration","cancel",null,1L);
			}
			@Override
			public void onNever() {
				application.GA_trackEvent("calibration","never",null,1L);
				// Setting CAL_na makes every later non-manual maybeShow return false.
				application.getSharedPrefs().edit().putBoolean("CAL_na", true).commit();
			}
		});
		dlg.show(fm, "calibration_dialog");
		application.GA_trackEvent("calibration","show",null,1L);
		application.addEventFlags(15L);
	}

	
}
