package com.brilevex.viewer.onboarding;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.viewer.R;
import com.brilevex.viewer.databinding.FragmentOnboardingPageBinding;

/**
 * One onboarding page: a picture, a title and a text.
 */
public class OnboardingPageFragment extends Fragment {

    private static final String IMAGE = "com.brilevex.viewer.OnboardingPage.Image";
    private static final String TITLE = "com.brilevex.viewer.OnboardingPage.Title";
    private static final String TEXT = "com.brilevex.viewer.OnboardingPage.Text";

    static OnboardingPageFragment newInstance(int image, int title, int text) {
        Bundle args = new Bundle();
        args.putInt(IMAGE, image);
        args.putInt(TITLE, title);
        args.putInt(TEXT, text);
        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentOnboardingPageBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_onboarding_page, container, false);
        binding.image.setImageResource(getArguments().getInt(IMAGE));
        binding.title.setText(getArguments().getInt(TITLE));
        binding.text.setText(getArguments().getInt(TEXT));
        return binding.getRoot();
    }
}
