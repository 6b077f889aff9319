package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brilevex.viewer.R;

/**
 * Static tab holding a vote button. It loads no data and uses no loader.
 */
public class TabFragmentSet$SpeedTestFragment extends BaseFragment
{
  boolean voted = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
      final FrameLayout root = (FrameLayout)super.onCreateView(inflater, container, savedInstanceState);

      final View inflated = inflater.inflate( R.layout.fragment_tab_speed, container, false);
      root.addView(inflated, 0);

      // Vote button
      final Button voteButton = (Button)inflated.findViewById( R.id.compare_speedtest_vote_button);

      voteButton.setOnClickListener(new SpeedTestVoteClickListener(this));

      return root;
  }

  @Override
  public void onStart()
  {
      super.onStart();
      // A page view is tracked each time this runs, with the current segment appended, for example
      // "/compare/results/speedtests/0".
      appState.trackPageView("/compare/results/speedtests/" + CompareTabsFragment.currentSegment);
  }
}
