/*
 * Runs the app's main screen. It has a left navigation drawer, a right SlidingMenu for choosing
 * the overlay (carrier), and an action-bar custom view that switches between a title and a
 * place-search field. Drawer clicks, notification extras and deep-link paths all lead to
 * selectFragment, which swaps the content fragment, while fragments report back through
 * onFragmentSelected to set the title, tag and drawer check. Startup navigation waits on EULA and
 * permission checks that can finish this activity and launch another screen. A /map deep link
 * stores a pending overlay and query that applyPendingOverlay later applies, and geocoding runs on
 * DrawerModel's task runner with results coming back through SearchResultCallback.
 */
package com.brilevex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.brilevex.MyPrefsActivity;
import com.brilevex.ViewerApplication;
import com.brilevex.fragments.V3CompareFragment;
import com.brilevex.fragments.V3DetailsFragment;
import com.brilevex.fragments.V3HomeFragment;
import com.brilevex.fragments.V3HomeGoogleVersionFragment;
import com.brilevex.fragments.V3MyActivityFragment;
import com.brilevex.fragments.V3RealHomeFragment;
import com.brilevex.fragments.V3ReportingFragment;
import com.brilevex.fragments.V3SlideMenuFragment;
import com.brilevex.fragments.dialog.V3CalibrationDialogFragment;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.eula.EulaAcceptance;
import com.brilevex.ui.eula.EulaActivity;
import com.brilevex.ui.fragment.V3Maptrip2MainFragment;
import com.brilevex.ui.fragment.V3SpeedTestFragment;
import com.brilevex.util.MenuItemHelper;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.KeyboardUtils;
import com.brilevex.util.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import telsavan.res.Res;
import telsavan.adapters.PlaceSearchAdapter;
import telsavan.adapters.DrawerAdapter;
import telsavan.common.TestType;
import telsavan.log.AppLogger;
import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.storage.AppPrefs;
import telsavan.task.RequestTask;
import telsavan.task.SuccessNotifier;
import telsavan.task.TaskRunner;
import telsavan.tasks.GeocodeRequest;

/**
 * Main screen: hosts the left drawer, the right sliding menu (overlay selection)
 * and the action bar search field.
 */
public class V3HomeActivity extends BaseSherlockFragmentActivity
{

	/**
	 * Right-hand overlay menu; swiping it open is enabled only while the maps section is selected
	 * (see onFragmentSelected and onDrawerClosed).
	 */
	private SlidingMenu slidingMenu;
	/**
	 * Last overlay read from overlayManager by updateOverlayTitle; Carrier.UNKNOWN leaves the
	 * title text untouched.
	 */
	private Carrier currentOverlay;
	private TextView titleView;
	private V3SlideMenuFragment slideMenuFragment;
	/**
	 * Picks the "touch_icon" or "swipe" analytics label in the sliding menu's onOpened, and is
	 * cleared on both open and close.
	 */
	private boolean slidingMenuOpenedByIcon;
	/**
	 * Set when the drawer toggle handles the home button, read by onDrawerOpened to label the
	 * analytics event, then cleared.
	 */
	private boolean drawerOpenedByIcon;
	/**
	 * Holds the drawer arrays, the selected menu id and the place list; also the task runner for
	 * geocoding, cancelled in onPause.
	 */
	private DrawerModel drawerModel;
	private AutoCompleteTextView searchEditText;
	private ImageView searchIcon;
	private ImageView rightDrawerIcon;
	
	/**
	 * Overlay registry used for getCurrent, getById, getForTestType, select and getCountryCodes;
	 * it is closed in onDestroy.
	 */
	private ApiRequest overlayManager;
	private PlaceSearchAdapter placeAdapter;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerAdapter drawerAdapter;
	
	/**
	 * Two backgrounds are swapped: the no-logo one while the search field is visible, the normal
	 * one otherwise.
	 */
	private Drawable actionBarBackground;
	private Drawable actionBarBackgroundNoLogo;

	private ActionBar actionBar;
	/**
	 * selectFragment returns at once while this is false, so no section can be shown until the
	 * startup checks or a map deep link set it.
	 */
	private boolean startupChecksPassed = true;


	/**
	 * Order matters here: drawerModel must exist before setUpActionBarSearch fills its place list,
	 * and fragmentManager before setUpSlidingMenu commits the menu fragment. setUpDrawer comes
	 * last because it navigates to the first section.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overlayManager = new ApiRequest(app);

		actionBarBackground = getResources().getDrawable(Res.DrawableRes.v3_ab_bg_scaled);
		actionBarBackgroundNoLogo = getResources().getDrawable(Res.DrawableRes.v3_ab_bg_without_logo_scaled);

		// This first check decides whether setUpDrawer's initial navigation goes through; if it
		// launches the EULA or permission screen, onCreate still runs to the end on a finishing
		// activity.
		startupChecksPassed = checkEulaAndPermissions();
		// Keeps the screen awake and uses a 32-bit RGBA window with dithering for smoother
		// gradients.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setFormat(PixelFormat.RGBA_8888); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(Res.LayoutRes.v3_home_activity);

		// Menu ids go into the constructor's iconIds slot and icon ids into menuIds; indexOfMenuId
		// searches iconIds for a menu id.
		if (drawerModel == null)
			drawerModel = new DrawerModel(resolveTitles(app), getDrawerMenuIds(app), getDrawerIconIds(app));

		// Must be set before setUpSlidingMenu, which commits the slide menu fragment through it.
		fragmentManager = getSupportFragmentManager();

		setUpActionBarSearch();
		initHooks();
		setUpActionBar();
		setUpSlidingMenu();
		setUpDrawer();


		startupChecksPassed = handleIntent() || checkEulaAndPermissions();

	}




	/**
	 * Unregisters the receiver registered in onStart; nulling it stops a later stop from
	 * unregistering the same receiver twice.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (sliderReceiver != null)
			unregisterReceiver(sliderReceiver);
		sliderReceiver = null;
	}
	
	/**
	 * setIntent is needed so that handleIntent and checkEulaAndPermissions, which both read
	 * getIntent(), see the new intent and not the launching one.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		setIntent(intent);
		startupChecksPassed = handleIntent() || checkEulaAndPermissions();
	}




	/**
	 * Created fresh in each onStart and removed in onStop, so it exists only while the activity is
	 * started.
	 */
	private BroadcastReceiver sliderReceiver;

	/**
	 * We receive intent when needing to open the drawer panels
	 */
	@Override
	protected void onStart()
	{
		// If super.onStart or showing the calibration dialog throws IllegalStateException, this
		// instance finishes and starts a new V3HomeActivity; receiver registration below still
		// runs either way.
		try
		{
			/*
			 * This throws sometimes when trying to push a dialog when the activity is destroyed.
			 */
			super.onStart();
			V3CalibrationDialogFragment.maybeShow(app, getSupportFragmentManager(), "ui.start");
		}
		catch (IllegalStateException e)
		{
			//this means I need to restart the app
			finish();
			startActivity(new Intent(app, V3HomeActivity.class));
		}

		// A global broadcast receiver (not LocalBroadcastManager): OPEN_LEFT_SLIDER opens the
		// drawer list, and OPEN_RIGHT_SLIDER animates the right menu open.
		IntentFilter i = new IntentFilter();
		i.addAction("com.brilevex.OPEN_LEFT_SLIDER");
		i.addAction("com.brilevex.OPEN_RIGHT_SLIDER");
		sliderReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if ("com.brilevex.OPEN_LEFT_SLIDER".equals(intent.getAction()))
					drawerLayout.openDrawer(drawerList);
				else
					if ("com.brilevex.OPEN_RIGHT_SLIDER".equals(intent.getAction()))
						slidingMenu.showMenu(true);
			}
		};
		registerReceiver(sliderReceiver, i);

	}

	
	/**
	 * Back is consumed in priority order: first close the right menu, then hide the search field,
	 * then close an open map in the compare fragment; only if none applies does the default back
	 * handling run.
	 */
	@Override
	public void onBackPressed()
	{
		if (slidingMenu.isMenuShowing())
			slidingMenu.showContent();
		else
			if (searchEditText.getVisibility() == View.VISIBLE)
				hideSearchField();
			else
				if (currentFragment instanceof V3CompareFragment && ((V3CompareFragment) currentFragment).mapOpened)
					((V3CompareFragment) currentFragment).closeMap();
				else
					super.onBackPressed();
	}

	/**
	 * Results with request code 9000 go straight to the current fragment when it is a
	 * V3HomeFragment; otherwise, including code 9000 with another fragment, the default dispatch
	 * handles them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		if (requestCode == 9000 && currentFragment instanceof V3HomeFragment)
			currentFragment.onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Replaces the title and search icon with the empty edit field and the no-logo background; the
	 * keyboard is shown only if the field actually gained focus.
	 */
	private void showSearchField()
	{
		searchIcon.setVisibility(View.GONE);
		titleView.setVisibility(View.GONE);
		actionBar.setBackgroundDrawable(actionBarBackgroundNoLogo);
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.setText("");
		if (searchEditText.requestFocus())
			KeyboardUtils.showKeyboard(searchEditText);
	}

	/**
	 * Restores the search icon, right icon and logo background, but leaves titleView GONE; callers
	 * such as onFragmentSelected then show it again through setActionBarTitle or
	 * updateOverlayTitle.
	 */
	public void hideSearchField()
	{
		searchEditText.setVisibility(View.GONE);
		searchEditText.setText("");
		actionBar.setBackgroundDrawable(actionBarBackground);
		titleView.setVisibility(View.GONE);
		searchIcon.setVisibility(View.VISIBLE);
		rightDrawerIcon.setVisibility(View.VISIBLE);
		KeyboardUtils.hideKeyboard(searchEditText);
	}

	/**
	 * With isFlag true the right drawer icon shows and the title text is left as is. With
	 * displayDetailsMenu true both icons become GONE so the details overflow menu has room;
	 * otherwise they are INVISIBLE and still take space. Example: details gives (title, false,
	 * true): search icon GONE, right icon GONE, text set.
	 */
	public void setActionBarTitle(String title, boolean isFlag, boolean displayDetailsMenu)
	{
		searchEditText.setVisibility(View.GONE);
		searchEditText.setText("");

		// When the actionbar_is_image resource is true the text title stays hidden and the
		// background image shows instead.
		boolean actionbarIsImage = getResources().getBoolean(Res.BoolRes.actionbar_is_image);
		titleView.setVisibility(actionbarIsImage ? View.GONE : View.VISIBLE);
		searchIcon.setVisibility(displayDetailsMenu ? View.GONE : View.INVISIBLE);
		rightDrawerIcon.setVisibility(isFlag ? View.VISIBLE : (displayDetailsMenu ? View.GONE : View.INVISIBLE));
		if (!isFlag)
		{
			titleView.setText(title);
		}
	}
	
	
	/**
	 * Cancels the drawerModel's running tasks before pausing, and clears the pending flag so the
	 * next check may launch the EULA or permission screen again.
	 */
	@Override
	public void onPause()
	{
		drawerModel.cancelAll();
		super.onPause();
		eulaOrPermissionPending = false;
	}

	/**
	 * Lets drawerModel deliver task results held while paused, before the activity resumes.
	 */
	@Override
	public void onResume()
	{
		drawerModel.finishAll();
		super.onResume();
	}

	/**
	 * Set when the EULA or permission screen is launched, so a repeated check does not launch it
	 * again; cleared in onPause.
	 */
	private boolean eulaOrPermissionPending=false;
	private FragmentManager fragmentManager;
	/**
	 * Search text taken from a /map deep link; applyPendingOverlay runs it and then sets it to "".
	 */
	private String pendingQuery;
	
	/**true if checks are passed*/
	private boolean checkEulaAndPermissions()
	{
		/*
		 * EULA: if we should display the EULA
		 * & that we never accepted it
		 */
		boolean result = false;
		// EULA branch: the "eula.required" pref (defaulting to the configuration value) must be
		// true and the EULA not yet accepted. This activity finishes and EulaActivity starts, so
		// the method returns false.
		if (!eulaOrPermissionPending && app.getSharedPrefs().getBoolean("eula.required", app.getConfigurationDefaults().isEulaRequired()) && !EulaAcceptance.isAccepted(app))
		{
			eulaOrPermissionPending = true;
			finish();
			startActivity(new Intent(this, EulaActivity.class));
		}
		else
		{
			app.getSharedPrefs().getBoolean("eula.required", app.getConfigurationDefaults().isEulaRequired());
			EulaAcceptance.isAccepted(app);
			/*
			 * Check not only if the menu is displayed,
			 * but if we officially can launch a scan.
			 */
			if (app.getConfigurationDefaults().isEulaRequired() && !eulaOrPermissionPending && !getIntent().getBooleanExtra("ipc", false) && !V3PermissionsActivity.isScanAllowed(app))
			{
				// Permission screen: launched only when the configuration requires the EULA,
				// nothing is pending, the intent lacks the "ipc" extra and scanning is not
				// allowed. NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out of the back stack and
				// recents, and the extra asks it to return here.
				eulaOrPermissionPending = true;
				startActivity(new Intent(this, V3PermissionsActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
					.putExtra("com.brilevex.SEND_BACK_TO_HOME", true));
				finish();
			}
			else
			{
				// Reached when neither screen is launched, which includes the case where one is
				// already pending, since both conditions require the pending flag to be false.
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// A failure while closing the overlay registry is logged so that super.onDestroy still
			// runs.
			overlayManager.close();
		}
		catch (Throwable t)
		{
			AppLogger.getInstance().writeThrowable(this, t);
		}
		super.onDestroy();
	}


	private void initHooks()
	{
	}

	/**
	 * The menu sits on the right, opens only by dragging from the screen margin, and is offset by
	 * the dimension resource. A scroll scale of 0 keeps the menu still behind the content, and
	 * SLIDING_WINDOW moves the whole window, including the action bar.
	 */
	private void setUpSlidingMenu()
	{
		// Init the Slider panel (right menu)
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(Res.DimenRes.v3_slidemenu_behind_offset);
		slidingMenu.setBehindScrollScale(0.0f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setMenu(Res.LayoutRes.v3_slide_menu_frame);

		// On close the title is refreshed, since an overlay may have been chosen inside the menu.
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener()
		{

			@Override
			public void onClosed()
			{
				updateOverlayTitle();
				slidingMenuOpenedByIcon = false;
			}
		});

		slideMenuFragment = new V3SlideMenuFragment();

		slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener()
		{
			@Override
			public void onOpened()
			{
				// The menu fragment's onResume is called by hand on each open to refresh it. The
				// search field is hidden and the home caption collapsed so they don't overlap the
				// menu.
				slideMenuFragment.onResume();
				if (searchEditText.getVisibility() == View.VISIBLE)
					hideSearchField();
				if (currentFragment instanceof V3HomeFragment)
					((V3HomeFragment) currentFragment).collapseCaption();
				if (slidingMenuOpenedByIcon)
					app.trackEventLegacy("usage", "right_menu", "touch_icon", 1);
				else
					app.trackEventLegacy("usage", "right_menu", "swipe", 1);
				slidingMenuOpenedByIcon = false;
			}
		});

		// Puts the fragment into the frame that setMenu just inflated; fragmentManager must
		// already be assigned.
		fragmentManager.beginTransaction().replace(Res.IdRes.v3_slide_menu_frame, slideMenuFragment).commit();
	}

	private void onFragmentShown(Fragment selectedFragment)
	{
	}

	/**
	 * The fragment most recently chosen by selectFragment or reported by onFragmentSelected;
	 * commitFragment places it with currentFragmentTag.
	 */
	private Fragment currentFragment = null;
	private String currentFragmentTag = "";
	/**
	 * True when a fragment was chosen while the drawer was open; onDrawerClosed then commits it.
	 */
	private boolean needsTransaction = false;
	private Carrier pendingOverlay;
	/**
	 * Country code of the current overlay taken before a deep-link selection; applyPendingOverlay
	 * recenters the map only when the new overlay's country differs.
	 */
	private String pendingCountryCode;

	/**
	 * Makes applyPendingOverlay act at most once per selectOverlayByType call.
	 */
	private boolean pendingOverlaySelection = false;

	private void setUpDrawer()
	{
		drawerLayout = (DrawerLayout) findViewById(Res.IdRes.home_activity_drawer_layout);
		drawerList = (ListView) findViewById(Res.IdRes.home_activity_drawer_list);
		// The adapter gets the same three arrays as drawerModel, so its getIconResId(position)
		// yields the ids that selectFragment compares.
		drawerAdapter = new DrawerAdapter(this, drawerModel.titles, drawerModel.iconIds, drawerModel.menuIds);
		drawerList.setAdapter(drawerAdapter);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, Res.DrawableRes.v3_ic_ab_menu, Res.StringRes.v3_drawer_open, Res.StringRes.v3_drawer_close)
		{

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view)
			{
				// The deferred transaction is committed only now, after the drawer settles. The
				// right menu is enabled again only if maps is the selection, which mirrors the
				// disabling in onDrawerOpened.
				supportInvalidateOptionsMenu(); // creates call to
												// onPrepareOptionsMenu()

				if (needsTransaction)
				{
					needsTransaction = false;
					commitFragment(true);
				}

				if (drawerModel.selectedIndex == Res.IdRes.v3_leftmenu_id_maps)
				{
					slidingMenu.setSlidingEnabled(true);
				}
				drawerOpenedByIcon = false;
				onFragmentShown(currentFragment);
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView)
			{
				supportInvalidateOptionsMenu(); // creates call to
												// onPrepareOptionsMenu()

				app.trackEventLegacy("usage", "drawer_open", "", 1);

				// The right menu cannot be swiped open while the left drawer is open.
				slidingMenu.setSlidingEnabled(false);

				if (searchEditText.getVisibility() == View.VISIBLE)
					hideSearchField();
				if (drawerOpenedByIcon)
					app.trackEventLegacy("usage", "left_menu", "touch_icon", 1);
				else
					app.trackEventLegacy("usage", "left_menu", "swipe", 1);

				drawerOpenedByIcon = false;

				// bring the empty (grey translucent) view to the front,
				// it's the one capturing the clicks when the menu is opened
				if (drawerLayout.getChildAt(0) instanceof View && drawerLayout.getChildAt(1) instanceof ListView)
				{
					V3HomeActivity.this.drawerLayout.bringChildToFront(V3HomeActivity.this.findViewById(Res.IdRes.home_activity_empty_view));
					V3HomeActivity.this.drawerLayout.bringChildToFront(V3HomeActivity.this.drawerList);
				}
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);

		// Click handler for the list menu: navigates to the menu id of the clicked item
		drawerList.setOnItemClickListener(new DrawerItemClickListener(drawerAdapter));

		//Check if we have a notificationId, if so we simulate a left menu click event
		boolean sender = getIntent().hasExtra("EXTRA_START_FRAGMENTID_FROM_NOTIFICATION");
		// A notification extra selects the section to show first; without it the home section is
		// shown.
		if (sender)
			navigateTo(null, getIntent().getIntExtra("EXTRA_START_FRAGMENTID_FROM_NOTIFICATION", Res.IdRes.v3_leftmenu_id_home));
		else
			navigateTo(null, Res.IdRes.v3_leftmenu_id_home);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean success;
		// The hardware menu key toggles the left drawer and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (drawerLayout.isDrawerOpen(Gravity.LEFT))
				drawerLayout.closeDrawer(Gravity.LEFT);
			else
				drawerLayout.openDrawer(Gravity.LEFT);
			success = true;
		}
		else
			success = super.onKeyDown(keyCode, event);
		return success;
	}

	private ArrayList<String> resolveTitles(ViewerApplication app)
	{
		// Each id from loadSendFields is a string resource, resolved in order, so the titles list
		// lines up one-to-one with the ids.
		int[] ids = app.loadSendFields();
		ArrayList<String> res = new ArrayList<String>();
		Resources r = app.getResources();
		for (int id : ids)
			res.add(r.getString(id));
		return res;
	}

	private int[] getDrawerIconIds(ViewerApplication app)
	{
		return app.getDrawerIconIds();
	}

	private int[] getDrawerMenuIds(ViewerApplication app)
	{
		return app.getLeftMenuIds();
	}

	/**
	 * Home-as-up lets the drawer toggle use the app icon. The default title is hidden because
	 * titleView in the custom view shows the title instead.
	 */
	private void setUpActionBar()
	{
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	private void runSearch(String search)
	{
		// The progress spinner is switched off by SearchResultCallback. Only a non-blank query is
		// saved to the search history and geocoded on drawerModel's runner.
		setSupportProgressBarIndeterminateVisibility(true);
		//reset query param
		searchEditText.setText("");
		if (search != null && !"".equals(search.trim()))
		{
			AppPrefs.saveSearch(this, search);
			drawerModel.execute2(new RequestTask(app, new GeocodeRequest(app, search, 20)), new SearchResultCallback());
		}
	}

	private void closeRightMenu()
	{
		// toggle is used only while the menu shows, so this never opens it.
		if (slidingMenu.isMenuShowing())
			slidingMenu.toggle();
	}

	public void openRightMenuWithTitle(String title)
	{
		// Does nothing if the menu is already open. A non-null title is uppercased and passed as
		// the country to preselect before the menu opens.
		if (!slidingMenu.isMenuShowing())
		{
			if (title != null)
				slideMenuFragment.setPendingCountry(title.toUpperCase());
			slidingMenu.toggle();
		}
	}

	/**
	 * Only the details section gets an options menu: an overflow submenu always shown as an
	 * action, holding the send-to-server item. Its right margin on titleView is zeroed to make
	 * room.
	 */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		if (drawerModel.selectedIndex == Res.IdRes.v3_leftmenu_id_details)
		{
			//Define the Details fragment options
			SubMenu mainMenu = menu.addSubMenu(0, Res.IdRes.v3_menu_main, 0, getResources().getString(Res.StringRes.v3_ab_menuitem_details_overflow_hint))
				.setIcon(Res.DrawableRes.v3_ic_ab_overflow);
			mainMenu.add(0, Res.IdRes.v3_menu_main_send_to_server, 0, Res.StringRes.v3_ab_menuitem_details_overflow_hint);
			mainMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
			params.rightMargin = 0;
			titleView.setLayoutParams(params);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		// Any options item first closes the right menu. The drawer toggle consumes the home
		// button; other items are checked for the details send action and then passed to the
		// superclass.
		boolean success = true;
		closeRightMenu();
		// Handle action buttons

		if (drawerToggle.onOptionsItemSelected(MenuItemHelper.wrap(item)))
		{
			if (item.getItemId() == android.R.id.home)
				drawerOpenedByIcon = true;
		}
		else
		{
			if (item.getItemId() == Res.IdRes.v3_menu_main_send_to_server && drawerModel.selectedIndex == Res.IdRes.v3_leftmenu_id_details)
				((V3DetailsFragment) currentFragment).forceSend();

			success = super.onOptionsItemSelected(item);
		}
		return success;
	}


	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		// If the nav drawer is open, hide action items related to the
		// content view
		setMenuItemsVisibility(menu);
		// Reached through supportInvalidateOptionsMenu in the drawer callbacks, so item visibility
		// follows the drawer's open state.
		return super.onPrepareOptionsMenu(menu);
	}

	private void setMenuItemsVisibility(android.view.Menu menu)
	{
		// Every item is hidden while the drawer list is open and shown again once it closes.
		boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
		for (int i = 0; i < menu.size(); i++)
		{
			menu.getItem(i).setVisible(!drawerOpen);
		}
	}

	/**
	 * Shows the speed test fragment with the given history data
	 */
	public void showSpeedTestHistory(ConsolidatedSpeedTestData data)
	{
		// The history travels as a serializable fragment argument under EXTRA_SPEEDTEST_HISTORY;
		// selectFragment rebuilds the speed test fragment even if it is already selected.
		Bundle res = new Bundle();
		res.putSerializable("EXTRA_SPEEDTEST_HISTORY", data);
		navigateTo(res, Res.IdRes.v3_leftmenu_id_speedtest);
	}

	public void startSpeedTest()
	{
		// Acts only when speed test is the current section. It replaces the fragment with a new
		// one whose START argument begins a test, and adds a back stack entry.
		if (drawerModel.selectedIndex == Res.IdRes.v3_leftmenu_id_speedtest)
		{
			currentFragment = V3SpeedTestFragment.newInstance(null);
			Bundle res = new Bundle();
			res.putBoolean("EXTRA_SPEEDTEST_START", true);
			currentFragment.setArguments(res);
			commitFragment(true);
		}
	}

	private void commitFragment(boolean addToBackstack)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The fragment replaces the content of the drawer layout itself, under the current tag.
		transaction.replace(Res.IdRes.home_activity_drawer_layout, currentFragment, currentFragmentTag);
		// On API 11 and above this flushes the framework fragment manager, not the support manager
		// that holds this transaction.
		if (Build.VERSION.SDK_INT >= 11)
			getFragmentManager().executePendingTransactions();
		// Home is never put on the back stack, so it stays the root. Example: home→maps adds an
		// entry, so back returns to home; maps→home adds none.
		if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_home && addToBackstack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	public void navigateTo(Bundle arguments, int position)
	{
		// Every navigation asks for a back stack entry; commitFragment still leaves one out when
		// home is selected.
		selectFragment(true, arguments, position);
	}

	public void selectFragment(boolean addToBackstack, Bundle extras, int position)
	{
		// Most sections build a new fragment only when not already selected, but speed test and
		// reporting always rebuild. Calibration shows a dialog and settings starts an activity;
		// both leave currentFragment unchanged, yet selectedIndex still becomes their id. Example:
		// tapping maps with the drawer open sets currentFragment and needsTransaction; closeDrawer
		// then triggers onDrawerClosed, which commits.
		if (!startupChecksPassed)
			return;

		if (position == Res.IdRes.v3_leftmenu_id_home)
		{
			if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_home)
			{
				currentFragment = V3RealHomeFragment.newInstance(extras);
				needsTransaction = true;
				currentFragmentTag = "HOME_FRAGMENT_TAG";

			}
		}
		else
			if (position == Res.IdRes.v3_leftmenu_id_maps)
			{
				if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_maps)
				{
					currentFragment = V3HomeGoogleVersionFragment.newInstance(false, extras);
					needsTransaction = true;
					currentFragmentTag = "MAP_FRAGMENT_TAG";

				}
			}
			else
				if (position == Res.IdRes.v3_leftmenu_id_compare)
				{
					if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_compare)
					{
						currentFragment = V3CompareFragment.newInstance(extras);
						needsTransaction = true;
						currentFragmentTag = "COMPARE_FRAGMENT_TAG";
					}
				}
				else
					if (position == Res.IdRes.v3_leftmenu_id_maptrip)
					{
						if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_maptrip)
						{
							currentFragment = V3Maptrip2MainFragment.newInstance(extras);
							needsTransaction = true;
							currentFragmentTag = "MAPTRIP_FRAGMENT_TAG";

						}
					}
					else
						if (position == Res.IdRes.v3_leftmenu_id_speedtest)
						{
							currentFragment = V3SpeedTestFragment.newInstance(extras);
							needsTransaction = true;
							currentFragmentTag = "SPEEDTEST_FRAGMENT_TAG";
						}
						else 
							if (position == Res.IdRes.v3_leftmenu_id_activity)
							{
								if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_activity)
								{
									currentFragment = V3MyActivityFragment.newInstance(extras);
									needsTransaction = true;
									currentFragmentTag = "MYACTIVITY_FRAGMENT_TAG";
								}
							}
							else
								if (position == Res.IdRes.v3_leftmenu_id_details )
								{
									if (drawerModel.selectedIndex != Res.IdRes.v3_leftmenu_id_details)
									{
										currentFragment = V3DetailsFragment.newInstance(extras);
										currentFragmentTag = "DETAILS_FRAGMENT_TAG";
										needsTransaction = true;
									}
								}
								else
									if (position == Res.IdRes.v3_leftmenu_id_calibration)
										V3CalibrationDialogFragment.maybeShow(app, fragmentManager, "manual");
							else
								if (position == Res.IdRes.v3_leftmenu_id_settings)
									startActivity(new Intent(this, MyPrefsActivity.class));
								else
									if (position == Res.IdRes.v3_leftmenu_id_reporting)
									{
										currentFragment = V3ReportingFragment.newInstance(extras);
										needsTransaction = true;
										currentFragmentTag = "REPORTING_FRAGMENT_TAG";
									}
		//Update icons and displays related to fragment selection
		drawerModel.selectedIndex = position;

		// With the drawer already closed the fragment is committed now, and needsTransaction is
		// cleared so onDrawerClosed does not commit it a second time.
		if (!drawerLayout.isDrawerOpen(drawerList))
		{
			needsTransaction = false;
			commitFragment(addToBackstack);
			// The SUPPRESS_HELP_OVERLAY extra stops the fragment-shown hook from running.
			if (extras == null || !extras.getBoolean("com.brilevex.SUPPRESS_HELP_OVERLAY"))
				onFragmentShown(currentFragment);
		}

		// close the drawer
		drawerLayout.closeDrawer(drawerList);
	}

	/**
	 * Called by the displayed fragment to update the action bar and the drawer selection.
	 */
	public void onFragmentSelected(Fragment f, int selectedIndex)
	{
		// Fragments call this when displayed. It sets the tag and title for the section and
		// enables right-menu swiping only for maps. It then checks the matching drawer row and
		// rebuilds the options menu for the new section.
		currentFragment = f;

		slidingMenu.setSlidingEnabled(selectedIndex == Res.IdRes.v3_leftmenu_id_maps);

		if (selectedIndex == Res.IdRes.v3_leftmenu_id_home)
		{
			currentFragmentTag = "HOME_FRAGMENT_TAG";
			hideSearchField();
			// Home shows a fixed title; maps shows the overlay title from updateOverlayTitle.
			setActionBarTitle("BRILEVEX", false, false);
		}
		else
			if (selectedIndex == Res.IdRes.v3_leftmenu_id_maps)
			{
				currentFragmentTag = "MAP_FRAGMENT_TAG";
				hideSearchField();
				updateOverlayTitle();
			}
			else
				if (selectedIndex == Res.IdRes.v3_leftmenu_id_compare)
				{
					currentFragmentTag = "COMPARE_FRAGMENT_TAG";
					setActionBarTitle(getString(Res.StringRes.v3_ab_compare_fragment_title), false, false);
				}
				else
					if (selectedIndex == Res.IdRes.v3_leftmenu_id_maptrip)
					{
						setActionBarTitle(getString(Res.StringRes.v3_ab_maptrip_fragment_title), false, false);
						currentFragmentTag = "MAPTRIP_FRAGMENT_TAG";
					}
					else
						if (selectedIndex == Res.IdRes.v3_leftmenu_id_speedtest)
						{
							setActionBarTitle(getString(Res.StringRes.v3_ab_speedtest_fragment_title), false, false);
							currentFragmentTag = "SPEEDTEST_FRAGMENT_TAG";
						}
						else
							if (selectedIndex == Res.IdRes.v3_leftmenu_id_activity)
							{
								setActionBarTitle(getString(Res.StringRes.v3_ab_mystats_fragment_title), false, false);
								currentFragmentTag = "MYACTIVITY_FRAGMENT_TAG";
							}
							else
								if (selectedIndex == Res.IdRes.v3_leftmenu_id_details)
								{
									setActionBarTitle(getString(Res.StringRes.v3_ab_details_fragment_title), false, true);
									currentFragmentTag = "DETAILS_FRAGMENT_TAG";
								}
								else
									if (selectedIndex == Res.IdRes.v3_leftmenu_id_reporting)
									{
										setActionBarTitle(getString(Res.StringRes.v3_ab_reporting_fragment_title), false, false);
										currentFragmentTag = "REPORTING_FRAGMENT_TAG";
									}
		// The list row comes from indexOfMenuId; an id not found checks row 0.
		drawerList.setItemChecked(indexOfMenuId(selectedIndex), true);
		supportInvalidateOptionsMenu();
		// Assigned after supportInvalidateOptionsMenu only schedules the menu rebuild, so
		// onCreateOptionsMenu still sees the new id.
		drawerModel.selectedIndex = selectedIndex;

	}

	private int indexOfMenuId(int menuID)
	{
		// Linear search of iconIds, which holds the menu ids given at construction. The first
		// match wins, and no match returns 0.
		int ret = 0;
		for (int i = 0; i < drawerModel.iconIds.length; i++)
		{
			if (menuID == drawerModel.iconIds[i])
			{
				ret = i;
				break;
			}
		}
		return ret;
	}

	@Override
	public void setTitle(CharSequence title)
	{
		getSupportActionBar().setTitle(title);
	}


	public void updateOverlayTitle()
	{
		// The text has the form "LABEL | localized name", for example label "ab" and name "Name"
		// giving "AB | Name". An UNKNOWN overlay only changes visibility and keeps the old text.
		currentOverlay = overlayManager.getCurrent();
		boolean actionbarIsImage = getResources().getBoolean(Res.BoolRes.actionbar_is_image);
		titleView.setVisibility(actionbarIsImage ? View.GONE : View.VISIBLE);
		if (currentOverlay != Carrier.UNKNOWN)
		{			
			titleView.setText(String.format("%s | %s", currentOverlay.label.toUpperCase(), currentOverlay.getLocalizedName(app)));
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Syncing after onPostCreate lets the toggle icon reflect a drawer state restored from
		// saved instance state.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Handles a notification extra or a deep link from the intent.
	 * @return true if a map deep link was handled
	 */
	private boolean handleIntent()
	{
		// Returns true only on the /map branch. A notification extra, a root "/" path or a
		// /speedtest path navigate and return false, as do a missing intent, data or path, or any
		// other path.
		boolean userArrivedFirstTime= true;
		
		if (getIntent() != null && getIntent().hasExtra("EXTRA_START_FRAGMENTID_FROM_NOTIFICATION"))
		{
			navigateTo(null, getIntent().getIntExtra("EXTRA_START_FRAGMENTID_FROM_NOTIFICATION", Res.IdRes.v3_leftmenu_id_home));
			userArrivedFirstTime= false;
		}
		else if(getIntent() == null || getIntent().getData()==null)
			userArrivedFirstTime= false;
		else // not from a notification
		{
			TestType testTypeFromUrl = TestType.COVERAGE;
			// Path prefixes are tested in order; for example "/speedtests" also starts with
			// "/speedtest" and goes to the speed test section.
			String template = getIntent().getData().getPath();

			if (template == null)
			{
				userArrivedFirstTime=false;
			}
			else if ("/".equals(template))
			{
				navigateTo(null, Res.IdRes.v3_leftmenu_id_home);
				userArrivedFirstTime=false;
			}
			else if(template.startsWith("/speedtest"))
			{
				navigateTo(null, Res.IdRes.v3_leftmenu_id_speedtest);
				userArrivedFirstTime=false;
			}
			else if(template.startsWith("/map"))
			{
				String fragment = getIntent().getData().getFragment();

				if (fragment != null)
				{
					// the test type follows a "|" in the fragment
					int typePosition = fragment.indexOf("|");
					if (typePosition != -1)
					{
						String type = fragment.substring(typePosition+1);
						if ("coverage".equals(type))
						{
							testTypeFromUrl = TestType.COVERAGE;
							AppPrefs.setNewsType(app,Res.IdRes.home_fragment_news_type_coverage);
						}
						else if ("speedtests,download".equals(type))
						{
							testTypeFromUrl = TestType.HTTP_DOWNLOAD_TEST;
							AppPrefs.setNewsType(app,Res.IdRes.home_fragment_news_type_download);
						}
						else if ("speedtests,upload".equals(type))
						{
							testTypeFromUrl = TestType.HTTP_UPLOAD_TEST;
							AppPrefs.setNewsType(app,Res.IdRes.home_fragment_news_type_upload);
						}
						fragment = fragment.substring(0, typePosition); //remove type
					}

					// the search query is the value after "="
					String[] split = fragment.split("=");
					// Only the second piece is taken, so "q=a=b" gives "a", and a fragment without
					// "=" leaves pendingQuery as it was.
					if (split != null && split.length > 1)
					{
						pendingQuery = split[1];
					}
				}


				// Example: path "/map/abc/xyz" tries "xyz" first and, if the registry does not
				// know it, falls back to "abc". The fallback is not checked again before use.
				String overlayId = getIntent().getData().getLastPathSegment();
				Carrier carrier = overlayManager.getById(overlayId);
				if( carrier  == null || carrier == Carrier.UNKNOWN)
				{
					// fall back to the path segment before the last one
					List<String> pathSegments = getIntent().getData().getPathSegments();
					if(pathSegments.size()>1)
						overlayId = pathSegments.get( pathSegments.size()-2 );
				}

				// Set before selecting so that selectOverlayByType's navigateTo to maps can run
				// even though the startup checks were skipped.
				startupChecksPassed = true;
				selectOverlayByType(testTypeFromUrl, overlayId, pendingQuery);
			}
			else
				userArrivedFirstTime= false;
		}
		
		return userArrivedFirstTime;
	}

	public void selectOverlay(Carrier overlayId, boolean center)
	{
		// The map is recentered only when the new overlay is in another country, centering is
		// asked for, and a V3HomeFragment is shown. Then the coverage radio button in the current
		// layout is reset, the overlay is selected and the right menu closed.
		if (!overlayId.countryCode.equals(overlayManager.getCurrent().countryCode) && center && currentFragment instanceof V3HomeFragment)
		{
			((V3HomeFragment) currentFragment).centerMapOnLatLng(overlayId.longitude, overlayId.latitude);
		}
		((RadioButton) findViewById(Res.IdRes.home_fragment_news_type_coverage)).toggle(); //reset the data type to coverage
		overlayManager.select(overlayId, app);
		closeRightMenu();
	}

	/**
	 * @param testTypeFromUrl : test type to switch to if needed
	 * @param overlayId : overlay id
	 * @param query : place to search (after switching)
	 */
	public void selectOverlayByType(TestType testTypeFromUrl, String overlayId, String query)
	{
		// The id is resolved, then swapped through getForTestType for the variant matching the
		// test type. The current country is captured before select changes it. select runs even
		// for a null or UNKNOWN result, but only a known carrier navigates to maps and stores the
		// pending state.
		Carrier carrier = overlayManager.getById(overlayId);
		if (testTypeFromUrl != null)
			carrier = overlayManager.getForTestType(carrier, testTypeFromUrl);
		String countryCode = overlayManager.getCurrent().countryCode;
		overlayManager.select(carrier, app);
		if (carrier != null && carrier != Carrier.UNKNOWN)
		{
			navigateTo(null, Res.IdRes.v3_leftmenu_id_maps);
			pendingOverlaySelection = true;
			if (query != null)
				pendingQuery = query;
			pendingOverlay = carrier;
			pendingCountryCode = countryCode;
		}
	}

	/**
	 * Once the map fragment is shown, applies the pending overlay and runs the pending search
	 */
	public void applyPendingOverlay()
	{
		// The flag is cleared first so a second call does nothing. Other components learn of the
		// overlay through a local broadcast carrying its key. After selecting, the title is
		// refreshed through onFragmentSelected, and a pending query opens the search field and
		// runs once.
		if (pendingOverlaySelection && pendingOverlay != null && pendingOverlay != Carrier.UNKNOWN)
		{
			pendingOverlaySelection = false;
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.brilevex.ACTION_OVERLAY_SELECTED").putExtra("_overlayid", pendingOverlay.key));
			// The cast requires the current fragment to be a V3HomeFragment. The map is
			// re-centered only when the country differs from the one selected before the overlay.
			if (!pendingOverlay.countryCode.equals(pendingCountryCode))
			{
				((V3HomeFragment) currentFragment).centerMapOnLatLng(pendingOverlay.longitude, pendingOverlay.latitude);
			}
			overlayManager.select(pendingOverlay, app);
			onFragmentSelected(currentFragment, drawerModel.selectedIndex);

			if (pendingQuery != null && !"".equals(pendingQuery))
			{
				showSearchField();
				runSearch(pendingQuery);
				pendingQuery = "";
			}

		}
	}


	private void setUpActionBarSearch()
	{
		// The inflated search view becomes the action bar's custom view. It holds the edit field,
		// titleView and both icons that the show, hide and title methods switch between.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View searchView = inflater.inflate(Res.LayoutRes.v3_actionbar_search, null);
		getSupportActionBar().setCustomView(searchView);
		searchEditText = (AutoCompleteTextView) searchView.findViewById(Res.IdRes.action_bar_search_edit_text);
		searchEditText.setTypeface(FontManager.fontSetBSecond);
		//Run the place search
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
			{
				// Only the IME search action runs a search and is consumed; any other editor
				// action returns false for default handling.
				boolean result = true;
				if (i == EditorInfo.IME_ACTION_SEARCH)
					runSearch(searchEditText.getText().toString());
				else
					result = false;
				return result;
			}
		});
		//When select a place we center the map
		searchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// An address with coordinates closes the search. If its country differs from the
				// scan state's, and that is not "ZZ", the right menu opens preset to that country
				// when overlays exist for it, or else a toast says there is none. The map is
				// centered only in the maps section. An address without coordinates becomes a new
				// query from its first line.
				Address address = (Address) parent.getItemAtPosition(position);

				if (address.hasLatitude() && address.hasLongitude())
				{
					hideSearchField();
					if (!app.getScanState().countryCode.equals(address.getCountryCode()) && !"ZZ".equals(app.getScanState().countryCode))
					{
						if (overlayManager.getCountryCodes().contains(address.getCountryCode()))
						{
							slideMenuFragment.setPendingCountry(address.getCountryCode());
							if (!slidingMenu.isMenuShowing())
								slidingMenu.showMenu();
						}
						else
							UiUtils.showSmallToast(V3HomeActivity.this, getString(Res.StringRes.v3_slidemenu_no_such_country_title),
								getString(Res.StringRes.v3_slidemenu_no_such_country_message), true, true);
					}
					if (drawerModel.selectedIndex == Res.IdRes.v3_leftmenu_id_maps)
						((V3HomeFragment) currentFragment).centerMapOnLatLng(address.getLongitude(), address.getLatitude());
				}
				else
				{
					searchEditText.setText(address.getAddressLine(0));
					runSearch(searchEditText.getText().toString());
				}
			}
		});
		titleView = (TextView) searchView.findViewById(Res.IdRes.action_bar_title);
		titleView.setTypeface(FontManager.fontSetBSecond);
		//Populate autocomplete
		setPlaceResults(AppPrefs.getSavedPlaces(this), false);
		//Default search action bar state
		searchIcon = (ImageView) searchView.findViewById(Res.IdRes.action_bar_search_icon);
		rightDrawerIcon = (ImageView) searchView.findViewById(Res.IdRes.action_bar_right_drawer_icon);
		// The search icon opens the field and shows the saved places at once as a dropdown.
		searchIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSearchField();
				setPlaceResults(AppPrefs.getSavedPlaces(V3HomeActivity.this), true);
			}
		});
		// The right icon toggles the sliding menu open or closed.
		rightDrawerIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!slidingMenu.isMenuShowing())
					slidingMenu.showMenu();
				else
					slidingMenu.showContent();
			}
		});
	}

	private void setPlaceResults(ArrayList<Address> places, boolean displayDropDownList)
	{
		// The list is replaced in place and a new adapter set. The dropdown height covers at most
		// five rows, plus padding when the list is non-empty. Example: 8 places, 48px rows and
		// 10px padding give 5×48+10 = 250; 0 places give 0.
		drawerModel.places.clear();
		drawerModel.places.addAll(places);
		placeAdapter = new PlaceSearchAdapter(this, drawerModel.places);
		searchEditText.setAdapter(placeAdapter);
		int expectedHeight = app.getResources().getDimensionPixelSize(Res.DimenRes.v3_search_place_item_height);
		int height = drawerModel.places.size() <= 5 ? drawerModel.places.size() : 5;
		int dropDownHeight = (expectedHeight * height) + (drawerModel.places.size() > 0 ? app.getResources().getDimensionPixelSize(Res.DimenRes.v3_search_place_item_padding) : 0);
		searchEditText.setDropDownHeight(dropDownHeight);
		if (displayDropDownList)
			searchEditText.showDropDown();
	}

	public void popBackStack2()
	{
		// Pops the support fragment manager's back stack, the one commitFragment adds to.
		getSupportFragmentManager().popBackStack();
	}

	//======================================================================================================== 
	// Inner classes, where executions & models reside
	//======================================================================================================== 

	private class DrawerModel extends TaskRunner
	{
		private ArrayList<String> titles;
		private int[] iconIds;
		private int[] menuIds;
		/**
		 * Holds a menu id, not a list position. It starts at -1 so that no section counts as
		 * selected until the first navigation.
		 */
		private int selectedIndex;
		private ArrayList<Address> places = new ArrayList<Address>();

		public DrawerModel(ArrayList<String> titles, int[] iconIds, int[] menuIds)
		{
			this.titles = titles;
			this.iconIds = iconIds;
			this.menuIds = menuIds;
			// selectFragment compares -1 with each menu id to decide whether to build a new
			// fragment.
			selectedIndex = -1;
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		private DrawerAdapter adapter;

		public DrawerItemClickListener(DrawerAdapter adapter)
		{
			this.adapter = adapter;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The row's id from the adapter is used as the menu id, so a drawer click takes the
			// same path as any other navigateTo.
			navigateTo(null, adapter.getIconResId(position));
		}
	}

	private class SearchResultCallback extends SuccessNotifier
	{

		@Override
		public void finish(Bundle data)
		{
			super.finish(data);
			// The spinner started by runSearch is hidden here and in onComplete.
			V3HomeActivity.this.setSupportProgressBarIndeterminateVisibility(false);
			// The geocode result is read as an Address list under "RESULT". A null result leaves
			// the previous suggestions; otherwise they are replaced and the dropdown opened.
			@SuppressWarnings("unchecked")
			ArrayList<Address> places = (ArrayList<Address>) data.getSerializable("RESULT");

			if (places != null)
			{
				setPlaceResults(places, true);
			}
		}

		@Override
		public void onComplete(Bundle extraParams)
		{
			super.onComplete(extraParams);
			V3HomeActivity.this.setSupportProgressBarIndeterminateVisibility(false);
		}

	}
}
