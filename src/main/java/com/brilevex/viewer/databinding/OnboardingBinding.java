package com.brilevex.viewer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;

public abstract class OnboardingBinding extends ViewDataBinding {

    public final HorizontalScrollView backgroundScroll;

    public final HorizontalScrollView contentScroll;

    public final ViewPager viewPager;

    public final TabLayout pageIndicator;

    public final Button skipButton;

    public final Button nextButton;

    public final Button getStartedButton;

    protected OnboardingBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount, HorizontalScrollView backgroundScroll, HorizontalScrollView contentScroll, ViewPager viewPager, TabLayout pageIndicator, Button skipButton, Button nextButton, Button getStartedButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.backgroundScroll = backgroundScroll;
        this.contentScroll = contentScroll;
        this.viewPager = viewPager;
        this.pageIndicator = pageIndicator;
        this.skipButton = skipButton;
        this.nextButton = nextButton;
        this.getStartedButton = getStartedButton;
    }
}
