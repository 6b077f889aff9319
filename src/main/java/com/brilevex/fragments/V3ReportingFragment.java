/*
 * Runs a problem-report screen with three groups of toggle buttons: five independent issue
 * toggles, an indoor/outdoor pair and four location toggles. Click listeners keep the pair and the
 * location group to at most one checked each, and every click re-evaluates whether the send button
 * should show. The send button appears only once each group has a selection. Sending turns the
 * checked issues into a bit mask and the other two groups into strings, hands them to
 * CheckinHelper.reportIssue, shows a toast and pops the host activity's back stack.
 */
package com.brilevex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.util.ui.FontManager;

import telsavan.resources.Res;

public class V3ReportingFragment extends Fragment {
    private ToggleButton droppedCallButton ;
    private ToggleButton noNetworkButton   ;
    private ToggleButton cantCallButton    ;
    private ToggleButton tooSlowButton     ;
    private ToggleButton dataKoButton      ;

    // Issue flags sent with the report
    private static final int flagValues[] = {2,
            4,
            32,
            16,
            256};

    /**
     * String resources for the issue labels; entries 0 to 4 are applied to reporting_btn_1 to
     * reporting_btn_5 in onCreateView, so order here must follow the layout's button order.
     */
    private static final int buttonLabelIds[] = {Res.StringRes.v3_reporting_dropped_call_btn   ,
            Res.StringRes.v3_reporting_no_network_btn   ,
            Res.StringRes.v3_reporting_cant_call_btn    ,
            Res.StringRes.v3_reporting_too_slow_surfing_btn     ,
            Res.StringRes.v3_reporting_data_ko};

    /**
     * Situation and location toggles; exclusivity within each group comes only from the click
     * listeners in setupListeners, not from the widgets themselves.
     */
    private ToggleButton indoorButton      ;
    private ToggleButton outdoorButton     ;
    private ToggleButton locationHomeButton;
    private ToggleButton locationWorkButton;
    private ToggleButton locationTransitButton;
    private ToggleButton locationOtherButton;

    private Button sendButton              ;

    private ScrollView scrollView;
    /**
     * The bundle is attached as arguments only when non-null, so a null argument leaves
     * getArguments() returning null.
     */
    public static V3ReportingFragment newInstance(Bundle p_instanceState){
        V3ReportingFragment fragment = new V3ReportingFragment();
        if(p_instanceState != null) {
            fragment.setArguments(p_instanceState);
        }
        return(fragment);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // The inflated root is cast to ScrollView, so the layout's root element must be a
        // ScrollView or this throws ClassCastException.
        View v = inflater.inflate(Res.LayoutRes.v3_fragment_reporting, container, false);
        scrollView = (ScrollView)v;
        droppedCallButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_btn_1);
        // Setting the same label as text, textOff and textOn keeps the caption fixed; a
        // ToggleButton otherwise swaps its text on each check change.
        droppedCallButton.setText(getString(buttonLabelIds[0]));
        droppedCallButton.setTextOff(getString(buttonLabelIds[0]));
        droppedCallButton.setTextOn(getString(buttonLabelIds[0]));

        noNetworkButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_btn_2);
        noNetworkButton.setText(getString(buttonLabelIds[1]));
        noNetworkButton.setTextOff(getString(buttonLabelIds[1]));
        noNetworkButton.setTextOn(getString(buttonLabelIds[1]));
        cantCallButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_btn_3);
        cantCallButton.setText(getString(buttonLabelIds[2]));
        cantCallButton.setTextOff(getString(buttonLabelIds[2]));
        cantCallButton.setTextOn(getString(buttonLabelIds[2]));
        tooSlowButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_btn_4);
        tooSlowButton.setText(getString(buttonLabelIds[3]));
        tooSlowButton.setTextOff(getString(buttonLabelIds[3]));
        tooSlowButton.setTextOn(getString(buttonLabelIds[3]));
        dataKoButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_btn_5);
        dataKoButton.setText(getString(buttonLabelIds[4]));
        dataKoButton.setTextOff(getString(buttonLabelIds[4]));
        dataKoButton.setTextOn(getString(buttonLabelIds[4]));

        indoorButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_indoor_btn);
        outdoorButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_outdoor_btn);
        sendButton = (Button)v.findViewById(Res.IdRes.reporting_send_btn);
        locationHomeButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_location_home_btn);
        locationWorkButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_location_work_btn);
        locationTransitButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_location_transit_btn);
        locationOtherButton = (ToggleButton)v.findViewById(Res.IdRes.reporting_location_other_btn);


        setupListeners();

        setupTypefaces(v);
        // Called after listeners and fonts are set, so the send button starts hidden when no
        // toggle is checked.
        updateSendButton();

        ((V3HomeActivity)getActivity()).onFragmentSelected(this, Res.IdRes.v3_leftmenu_id_reporting);

        return v;
    }

    private void setupListeners()
    {
        // Issue toggles are independent; their shared listener only refreshes the send button's
        // visibility.
        droppedCallButton.setOnClickListener(clickListener);
        noNetworkButton   .setOnClickListener(clickListener);
        cantCallButton    .setOnClickListener(clickListener);
        tooSlowButton     .setOnClickListener(clickListener);
        dataKoButton      .setOnClickListener(clickListener);

        // Clicking one of the pair unchecks the other, while the clicked button has already
        // flipped its own state; clicking a checked button therefore leaves neither checked, which
        // hides the send button.
        indoorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                outdoorButton.setChecked(false);
                updateSendButton();
            }
        });
        outdoorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                indoorButton.setChecked(false);
                updateSendButton();
            }
        });


        // The four location listeners repeat the same pattern: the clicked one keeps its new state
        // and the other three are unchecked.
        locationHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                locationWorkButton.setChecked(false);
                locationTransitButton.setChecked(false);
                locationOtherButton.setChecked(false);
                updateSendButton();
            }
        });
        locationWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                locationHomeButton.setChecked(false);
                locationTransitButton.setChecked(false);
                locationOtherButton.setChecked(false);
                updateSendButton();
            }
        });
        locationTransitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                locationHomeButton.setChecked(false);
                locationWorkButton.setChecked(false);
                locationOtherButton.setChecked(false);
                updateSendButton();
            }
        });

        locationOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                locationHomeButton.setChecked(false);
                locationWorkButton.setChecked(false);
                locationTransitButton.setChecked(false);
                updateSendButton();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Skips the report if the fragment is no longer attached, since getActivity()
                // would be null for reportIssue and the Toast.
                if(getActivity() == null)
                {
                    return;
                }
                String place = null;
                // Outdoor is tested first; because the listeners keep at most one of the pair
                // checked, the order only matters if both were checked some other way.
                if (outdoorButton.isChecked()) {
                    place = "outdoor";
                } else if (indoorButton.isChecked()) {
                    place = "indoor";
                }

                String location = null;
                if (locationHomeButton.isChecked()) {
                    location = "HOME";
                } else if (locationWorkButton.isChecked()) {
                    location = "WORK";
                } else if (locationTransitButton.isChecked()) {
                    location = "TRANSIT";
                } else if (locationOtherButton.isChecked()) {
                    location = "OTHER";
                }

                // Each checked issue ORs in its bit, so several issues combine into one value; for
                // example, dropped call plus no network gives 2 | 32 = 34.
                int flags = 0;
                if (droppedCallButton.isChecked()) {
                    flags |= flagValues[0];
                }
                if (cantCallButton.isChecked()) {
                    flags |= flagValues[1];
                }
                if (noNetworkButton.isChecked()) {
                    flags |= flagValues[2];
                }
                if (tooSlowButton.isChecked()) {
                    flags |= flagValues[4];
                }
                if (dataKoButton.isChecked()) {
                    flags |= flagValues[3];
                }

                // The report is handed off before the toast and navigation; the cast below
                // requires the host to be a V3HomeActivity.
                CheckinHelper.reportIssue(getActivity(), flags, place, location);

                Toast.makeText(getActivity(), Res.StringRes.v3_reporting_done_toast, Toast.LENGTH_SHORT).show();

                ((V3HomeActivity)getActivity()).popBackStack2();
            }
        });
    }



    /**
     * Field initializers run at construction, before onCreateView, so this listener already exists
     * when setupListeners attaches it.
     */
    private View.OnClickListener clickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            updateSendButton();
        }
    };



    /**
     * Only the three section headings, the issue toggles, the indoor/outdoor pair and the send
     * button get custom typefaces; the location toggles keep whatever the layout sets.
     */
    private void setupTypefaces(View v)
    {

        ((TextView)v.findViewById(Res.IdRes.reporting_issue_text)).setTypeface(FontManager.setBFourth);
        ((TextView)v.findViewById(Res.IdRes.reporting_situation_text)).setTypeface(FontManager.setBFourth);
        ((TextView)v.findViewById(Res.IdRes.reporting_location_text)).setTypeface(FontManager.setBFourth);

        droppedCallButton.setTypeface(FontManager.setBThird);
        noNetworkButton   .setTypeface(FontManager.setBThird);
        cantCallButton    .setTypeface(FontManager.setBThird);
        tooSlowButton     .setTypeface(FontManager.setBThird);
        dataKoButton      .setTypeface(FontManager.setBThird);

        indoorButton.setTypeface(FontManager.setBThird);
        outdoorButton.setTypeface(FontManager.setBThird);
        sendButton.setTypeface(FontManager.setBFourth);

    }


    private void updateSendButton()
    {
        // All three groups must have at least one checked button: any issue, indoor or outdoor,
        // and any of the four locations.
        if(((droppedCallButton.isChecked()) || (noNetworkButton.isChecked()) ||
            (cantCallButton.isChecked()) || (tooSlowButton.isChecked()) || (dataKoButton.isChecked()))
          && ((indoorButton.isChecked()) || (outdoorButton.isChecked()))
          && ((locationHomeButton.isChecked()) || (locationWorkButton.isChecked()) || (locationTransitButton.isChecked()) || (locationOtherButton.isChecked()) )
          )
        {
            sendButton.setVisibility(View.VISIBLE);
        }
        else
        {
            sendButton.setVisibility(View.GONE);
        }
        // Runs after every visibility update so that a newly shown send button is brought into
        // view.
        scrollToBottom();
    }

    private void scrollToBottom()
    {
        // Scrolls only when the button is visible; posting defers fullScroll until after the
        // pending layout pass, so the scroll range already includes the just-shown button.
        if (sendButton.getVisibility() == View.VISIBLE)
        {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

}
