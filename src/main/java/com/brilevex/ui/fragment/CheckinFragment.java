/*
 * Lets the user post a checkin for a venue passed in the "location" argument, with an editable
 * comment that can carry a line describing the current carrier, network type and signal level. A
 * checkin goes through checkPermissions, which either checks in at once or asks for permission in
 * a dialog, to performCheckin, which reports the start and then either completes locally or runs a
 * CheckinTask, after an OAuth authorization when Foursquare is ticked and the session is not
 * authenticated. The task's callbacks drive the progress overlay and a toast, and on success the
 * activity closes. The three checkbox states persist in the app preferences between visits.
 */
package com.brilevex.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilevex.common.AppUtils;
import com.brilevex.coverage.NetworkTypes;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.ui.OkCancelDialog;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.util.ui.Fonts;
import com.brilevex.util.ui.Toaster;
import com.brilevex.viewer.R;

import telsavan.device.DeviceIds;
import telsavan.foursquare.FoursquareSession;
import telsavan.oauth.OAuthRequest;
import telsavan.request.CheckinRequest;
import telsavan.tasks.CheckinListener;
import telsavan.tasks.CheckinTask;

import fi.foyt.foursquare.api.entities.Checkin;
import fi.foyt.foursquare.api.entities.CompactVenue;

/**
 * Receives checkin progress as the CheckinListener that is handed to each CheckinTask it creates.
 */
public class CheckinFragment extends BaseFragment implements CheckinListener {
	private View rootView;
	/** Checkin button. */
	private Button checkinButton;
	/**
	 * Venue to check in at; it stays null when the fragment has no arguments, and then the name
	 * and address labels keep their layout text.
	 */
	private CompactVenue venue;
	/** Network details appended to the comment. */
	private String networkComment = "";
	/**
	 * Comment text that onResume puts into the comment box: the network comment when the carrier
	 * checkbox is ticked, else empty.
	 */
	private String initialComment = "";
	/**
	 * Its task field holds the most recent CheckinTask; performCheckin cancels that task before
	 * starting another, and onDestroyView calls cancel() on the controller.
	 */
	CheckinController checkinController;

	/** Checkin using foursquare submit button. */
	private Button foursquareCheckinButton;
	/** Selected location name. */
	private TextView locationNameText;
	/** Selected location address. */
	private TextView locationAddressText;
	/** Comment text box. */
	private TextView commentText;
	/** Foursquare activated checkbox */
	private CheckBox foursquareCheckbox;
	/** Share with friends checkbox */
	private CheckBox shareCheckbox;
	/** Add carrier to comment checkbox */
	private CheckBox carrierCheckbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkinController = new CheckinController(this, this);

		if (this.getArguments() != null) {
			// The venue arrives as a Serializable under the "location" key and is cast without a
			// type check.
			this.venue = (CompactVenue) this.getArguments().getSerializable("location");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is a FrameLayout holding the progress overlay; the checkin content is
		// inserted into it below.
		FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		this.rootView = inflater.inflate(R.layout.fragment_checkin, container, false);

		checkinButton = (Button) this.rootView.findViewById(R.id.checkin_button);
		checkinButton.setOnClickListener(new CheckinButtonListener(this));
		foursquareCheckinButton = (Button) this.rootView.findViewById(R.id.checkin_with4sq_button);
		foursquareCheckinButton.setOnClickListener(new FoursquareCheckinButtonListener(this));
		locationNameText = (TextView) this.rootView.findViewById(R.id.checkin_location_name_text);
		locationAddressText = (TextView) this.rootView.findViewById(R.id.checkin_location_address_text);
		commentText = (TextView) this.rootView.findViewById(R.id.checkin_comment_text);
		foursquareCheckbox = (CheckBox) this.rootView.findViewById(R.id.checkin_foursquare_checkbox);
		shareCheckbox = (CheckBox) this.rootView.findViewById(R.id.checkin_share_checkbox);
		carrierCheckbox = (CheckBox) this.rootView.findViewById(R.id.checkin_add_carrier_checkbox);

		SharedPreferences prefs = app.getPreferences();
		// Each checkbox defaults to ticked when its preference has never been saved;
		// savePreferences writes the same three keys.
		foursquareCheckbox.setChecked(prefs.getBoolean("check_foursquare", true));
		shareCheckbox.setChecked(prefs.getBoolean("check_friends", true));
		carrierCheckbox.setChecked(prefs.getBoolean("check_carrier", true));
		// The listener is attached only after the saved states are applied, so restoring them does
		// not trigger it.
		carrierCheckbox.setOnCheckedChangeListener(new CarrierCheckedListener(this));

		// networkComment is rebuilt only in onResume, which runs after this and overwrites the
		// comment box with initialComment.
		if (this.carrierCheckbox.isChecked()) {
			this.appendNetworkComment();
		}

		if (this.venue != null) {
			this.locationNameText.setText(this.venue.getName());
			this.locationAddressText.setText(this.venue.getLocation().getAddress());
		}

		this.applyTypefaces();

		// Index 0 keeps the content beneath the progress overlay, which the base view holds.
		root.addView(this.rootView, 0);
		// Keeps the progress overlay above the newly added content so it can cover it while a
		// checkin runs.
		progressContainer.bringToFront();
		return root;
	}

	@Override
	public void onDestroyView() {
		// Stops any pending checkin before the views go away, then stores the checkbox states
		// while the checkboxes still exist.
		this.checkinController.cancel();
		this.savePreferences();
		super.onDestroyView();
	}

	/**
	 * Applies typefaces to the labels and the checkin button.
	 * 
	 * */
	private void applyTypefaces() {
		if (this.rootView != null) {
			this.locationNameText.setTypeface(Fonts.title);
			this.locationAddressText.setTypeface(Fonts.regular);
			this.commentText.setTypeface(Fonts.regular);

			this.checkinButton.setTypeface(Fonts.bold);
			((TextView) this.rootView.findViewById(R.id.checkin_add_carrier_label)).setTypeface(Fonts.regular);
			((TextView) this.rootView.findViewById(R.id.checkin_foursquare_label)).setTypeface(Fonts.regular);
			((TextView) this.rootView.findViewById(R.id.checkin_share_friends_label)).setTypeface(Fonts.regular);
		}
	}

	/**
	 * Checks for permissions. Displays a permission dialog if they are
	 * missing, else performs the checkin.
	 * 
	 * @param useFoursquare if true use 4Sq checkin, else use Brilevex only
	 *            checkin.
	 */
	final void checkPermissions(boolean useFoursquare) {
		// When scanning is allowed the checkin proceeds directly; otherwise the dialog's OK
		// listener carries useFoursquare so the same kind of checkin can follow confirmation.
		if (V3PermissionsActivity.isScanAllowed(app)) {
			this.performCheckin(useFoursquare);
		} else {
			OkCancelDialog dialog = new OkCancelDialog(this.getActivity());
			dialog.setTitleRes(R.string.permissions_dialog_title);
			dialog.setContentRes(R.string.permissions_dialog_text_report);
			dialog.setCancelListener(new PermissionDialogCancelListener(this, dialog));
			dialog.setOkListener(new PermissionDialogConfirmListener(this, useFoursquare, dialog));

			dialog.show();
		}
	}

	/**
	 * Records the scan and posts the checkin on the server.
	 */
	final void performCheckin(boolean useFoursquare) {
		// The start is reported before either path, with the venue id and the comment text as
		// typed.
		CheckinHelper.reportFoursquareStart(this.getActivity(), this.venue.getId(), this.commentText.getText().toString(), null);

		// Without Foursquare no request is sent: the success path runs at once with a null
		// Checkin, which closes the activity.
		if (!useFoursquare) {
			this.onCheckinSucceeded((Checkin) null);
		} else {
			FoursquareSession session = FoursquareSession.getInstance(this.app);

			final CheckinRequest request = new CheckinRequest("", this.venue.getId(), DeviceIds.getDeviceId(this.getActivity()),
					this.commentText.getText().toString(), this.shareCheckbox.isChecked(), this.shareCheckbox.isChecked(), false, false);

			// Authorization is needed only when the Foursquare box is ticked and the session is
			// not authenticated; the callback receives the prepared request so the checkin can
			// continue after sign-in.
			if (this.foursquareCheckbox.isChecked() && (!session.isAuthenticated())) {
				OAuthRequest oaRequest = new OAuthRequest("YOUR_FOURSQUARE_CLIENT_ID",
						"YOUR_FOURSQUARE_CLIENT_SECRET", "http://callback.example");
				oaRequest.authorize(this.getActivity(), new FoursquareOAuthCallback(this, session, request));
			} else {
				// Cancelling the earlier task first keeps at most one CheckinTask running from
				// this fragment.
				if (this.checkinController.task != null) {
					this.checkinController.task.cancel();
				}
				// The request was built with an empty token; the session's token is filled in just
				// before sending.
				request.userToken = session.getToken();
				this.checkinController.task = new CheckinTask(this.getActivity(), this, request);
				this.checkinController.task.execute();
			}
		}
	}

	/**
	 * When the task has been started, display the progress overlay.
	 */
	@Override
	public void onCheckinStarted() {
		// Progress is shown from the task's start callback, not from performCheckin, so the local
		// path never shows the overlay.
		this.showProgress(true);
		this.progressText.setText(R.string.checkin_processing);
	}

	/**
	 * Process the checkin. Displays a popup message, updates the progress
	 * overlay, saves preferences then finishes the activity.
	 */
	@Override
	public void onCheckinSucceeded(Checkin checkin) {
		// Called both with a server result and with null for local checkins, so the checkin
		// argument is not read here.
		app.trackPageView("/checkin/venues/thanks");

		String title = this.getActivity().getString(R.string.checkin_toast_processed_title);
		String message = this.getActivity().getString(R.string.checkin_toast_processed_text);

		Toaster.show(this.getActivity(), title, message, true, true);
		this.hideProgress(true);

		// Preferences are saved before finish() so the checkbox states are stored before the
		// fragment is torn down.
		this.savePreferences();
		this.getActivity().finish();
	}

	/**
	 * Called when canceling the task. Displays a popup notification and
	 * updates the progress overlay.
	 */
	@Override
	public void onCheckinCancelled() {
		// Unlike success, cancellation leaves the activity open and the preferences unsaved.
		Toaster.show(this.getActivity(), this.getActivity().getString(R.string.checkin_toast_cancelled_title),
				this.getActivity().getString(R.string.checkin_toast_cancelled_text), true, true);
		this.hideProgress(true);
	}

	/**
	 * Add current network details to comment text.
	 */
	final void appendNetworkComment() {
		// A newline separates the network details from existing text; an empty box gets them
		// without a leading line break. For example "Great spot" becomes "Great spot\n" followed
		// by the details.
		if (this.commentText.getText().length() == 0) {
			this.commentText.append(this.networkComment);
		} else {
			this.commentText.append("\n" + this.networkComment);
		}
	}

	/**
	 * Remove current network details from comment text.
	 */
	final void removeNetworkComment() {
		// The match is by exact text, so this removes what appendNetworkComment added only while
		// networkComment is unchanged since then.
		this.commentText.setText(this.commentText.getText().toString().replace(this.networkComment, ""));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The network comment is rebuilt on every resume so it reflects the current connection,
		// and the box is then reset to it or to empty, replacing any text already in it.
		this.buildNetworkComment();

		if (this.carrierCheckbox.isChecked() == false) {
			this.initialComment = "";
		} else {
			this.initialComment = this.networkComment;
		}

		this.commentText.setText(this.initialComment);
		app.trackPageView("/checkin/venues/details");
	}

	/** Construct network details comment. */
	private void buildNetworkComment() {
		// Each missing piece (telephony service, connectivity service, active network, network
		// type name or operator name) falls back to the same default comment. A connection
		// matching neither branch below leaves networkComment as it was.
		TelephonyManager manager = (TelephonyManager) this.getActivity().getSystemService(Activity.TELEPHONY_SERVICE);

		if (manager == null) {
			this.networkComment = "Via http://www.coverage.example";
		} else {
			// Verify that data is enabled
			ConnectivityManager connectivityManager = (ConnectivityManager) this.getActivity().getSystemService(Activity.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				this.networkComment = "Via http://www.coverage.example";
			} else {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info == null) {
					this.networkComment = "Via http://www.coverage.example";
				} else {
					// Get network type and network operator name
					String networkType = AppUtils.displayName(NetworkTypes.fromTelephony(manager.getNetworkType()));
					if (networkType == null) {
						this.networkComment = "Via http://www.coverage.example";
					} else {
						String networkOperator = manager.getNetworkOperatorName();
						if (networkOperator == null) {
							this.networkComment = "Via http://www.coverage.example";
						} else {
							String universalName = null;
							String universalLevelText = null;

							// Type 0 with subtype 13 chooses the LTE string and type 6 with
							// subtype 0 the WiMax string; both use only the operator name and skip
							// the level lookup.
							if (((info.getType() == 0) && (info.getSubtype() == 13)) || ((info.getType() == 6) && (info.getSubtype() == 0))) {
								// LTE or WiMax data

								if (((info.getType() == 0) && (info.getSubtype() == 13))) {
									universalName = this.getString(R.string.brilevex_bars_lte, networkOperator);
								} else {
									universalName = this.getString(R.string.brilevex_bars_wimax, networkOperator);
								}
								this.networkComment = universalName;
							} else if (((info.getType() == 0) && (info.getSubtype() != 13)) || (info.getType() == 1)) {
								int level = this.app.currentNetworkType;

								// A level of -2 is replaced by app.fallbackLevel before the
								// switch, so the fallback value goes through the same mapping.
								if (level == -2) {
									level = this.app.fallbackLevel;
								}

								// Levels 0 to 4 and -3 pick a text and continue to the formatted
								// comment; -4, -1 and any other value set the default comment and
								// return early. For example level -2 with a fallback of 3 yields
								// the bars_comment_3 text, and 3 is passed as the level argument.
								switch (level) {
									case -4:
										this.networkComment = "Via http://www.coverage.example";
										return;
									case -3:
										universalLevelText = this.getString(R.string.brilevex_bars_comment_NO_SERVICE);
										break;
									case -1:
										this.networkComment = "Via http://www.coverage.example";
										return;
									case 0:
										universalLevelText = this.getString(R.string.brilevex_bars_comment_0);
										break;
									case 1:
										universalLevelText = this.getString(R.string.brilevex_bars_comment_1);
										break;
									case 2:
										universalLevelText = this.getString(R.string.brilevex_bars_comment_2);
										break;
									case 3:
										universalLevelText = this.getString(R.string.brilevex_bars_comment_3);
										break;
									case 4:
										universalLevelText = this.getString(R.string.brilevex_bars_comment_4);
										break;
									default:
										this.networkComment = "Via http://www.coverage.example";
										return;
								}
								// Format arguments are operator name, network type name, level
								// text and the numeric level, in that order.
								this.networkComment = this.getString(R.string.brilevex_shareText, networkOperator, networkType, universalLevelText,
										level);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Save Checkbox current state so that it can be retrieved later in this
	 * dialog.
	 * 
	 */
	private void savePreferences() {
		// commit() writes synchronously; the keys match those read in onCreateView.
		app.getPreferences().edit().putBoolean("check_foursquare", this.foursquareCheckbox.isChecked()).putBoolean("check_friends", this.shareCheckbox.isChecked())
				.putBoolean("check_carrier", this.carrierCheckbox.isChecked()).commit();
	}

	/******************************************************/
	/*******************		HELP		*****************/
	/******************************************************/
	
	@Override
	protected void setupHelp() {
		this.showHelpHint(commentText, getActivity().getString(R.string.checkin_help_comment), 9, 8, R.drawable.help_arrow_to_bottomright_rounded);
		this.showHelpHint(checkinButton, getActivity().getString(R.string.checkin_help_button), 7, 3, R.drawable.help_arrow_to_topright_rounded);
	}
}
