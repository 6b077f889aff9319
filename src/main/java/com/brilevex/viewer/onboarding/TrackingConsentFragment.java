package com.brilevex.viewer.onboarding;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.FragmentGdprTrackingBinding;

/**
 * Asks whether crash and usage tracking may be turned on; the host activity hears the answer.
 */
public class TrackingConsentFragment extends Fragment implements View.OnClickListener {

    public interface ConsentListener {
        void onAccept();

        void onDecline();
    }

    private FragmentGdprTrackingBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gdpr_tracking, container, false);
        binding.message.setText(R.string.gdpr_tracking_message);
        binding.acceptButton.setText(R.string.gdpr_accept);
        binding.declineButton.setText(R.string.gdpr_decline);
        binding.acceptButton.setOnClickListener(this);
        binding.declineButton.setOnClickListener(this);
        return binding.getRoot();
    }

    @Override
    public void onClick(View v) {
        ConsentListener listener = (ConsentListener) getActivity();
        if (v == binding.acceptButton) {
            listener.onAccept();
        } else {
            listener.onDecline();
        }
    }
}
