/*
 * Keeps a TabHost and a ViewPager in step. Each addTab call adds a tab with an empty placeholder
 * view and a fragment page at the same index, and selecting a page selects the matching tab. The
 * constructor registers the adapter on both widgets, and onTabChanged is empty, so tab clicks move
 * nothing here.
 */
package telsavan.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Attaches a ViewPager to a TabHost.
 * 
 * Uses a placeholder view as TabSpec content (the fragments in the pager provide the actual content)
 */

public class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
	protected final Context 					context;
	protected final TabHost 					tabHost;
	protected final ViewPager 					viewPager;
	/**
	 * Pages are kept in insertion order; index i holds the fragment for tab i.
	 */
	private ArrayList<Fragment> 				fragments	= new ArrayList<Fragment>();

	public TabPagerAdapter(final Fragment host, final TabHost tabHost, final ViewPager viewPager) {
		// Uses the host fragment's child manager, so the pages follow the host's lifecycle.
		super(host.getChildFragmentManager());
		this.context 		= host.getActivity().getApplicationContext();
		this.tabHost		= tabHost;
		this.viewPager 		= viewPager;
		this.tabHost.setOnTabChangedListener(this);

		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}
	
	public void addTab(final TabHost.TabSpec tabSpec, final Class<?> fragmentCl, final Bundle fragmentBundle) {
		tabSpec.setContent(new PlaceholderTabFactory(this.context));

		this.tabHost.addTab(tabSpec);
		// The fragment is created right away from its class name and bundle, using the application
		// context. notifyDataSetChanged then lets the pager see the new count.
		this.fragments.add(Fragment.instantiate(this.context, fragmentCl.getName(), fragmentBundle));
		
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public Fragment getItem(int pos) {
		return this.fragments.get(pos);
	}

	class PlaceholderTabFactory implements TabHost.TabContentFactory {
		private final Context context;

		public PlaceholderTabFactory(final Context ctx) {
			this.context = ctx;
		}

		@Override
		public View createTabContent(final String tag) {
			// An empty view with zero minimum size, so the tab content takes no room.
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		// Keeps the tab row in step with swipes; page positions and tab indices match because
		// addTab adds both together.
		tabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabChanged(String tabId) {
	}
}
