package com.brilevex.viewer.onboarding;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.FragmentGdprPrivacyBinding;

/**
 * Shows the privacy notice; continuing tells the host activity.
 */
public class GdprConfirmationFragment extends Fragment {

    public interface Listener {
        void onContinue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentGdprPrivacyBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_gdpr_privacy, container, false);
        binding.message.setText(R.string.gdpr_privacy_message);
        binding.continueButton.setText(R.string.gdpr_continue);
        binding.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Listener) getActivity()).onContinue();
            }
        });
        return binding.getRoot();
    }
}
