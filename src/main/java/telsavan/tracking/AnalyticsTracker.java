package telsavan.tracking;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import telsavan.resources.R;

/**
 * Action bar of the older screens: a bar (layout actionbar_compat) laid above the activity's
 * content, with a title, a subtitle, the search and info buttons and the action buttons added by
 * the screen. The menu key opens the actions in a popup, and the options menu lists them too.
 */
public class AnalyticsTracker {

	private final Activity activity;
	private LinearLayout column;
	private View barView;
	private TextView titleView, subtitleView;
	private LinearLayout itemsView;
	private PopupMenu popup;
	private CharSequence title, subtitle;
	private int titleIcon;

	private AnalyticsTracker(Activity activity) {
		this.activity = activity;
	}

	public static AnalyticsTracker create(Activity activity) {
		return new AnalyticsTracker(activity);
	}

	/**
	 * Lays the bar above the content view set so far. Later calls keep the bar while it is still
	 * shown; a content view set since then gets a new one.
	 */
	public void init() {
		if (column != null && column.getParent() != null)
			return;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		barView = LayoutInflater.from(activity).inflate(R.layout.actionbar_compat, column, false);
		column.addView(barView);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeView(child);
			column.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}
		content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		titleView = (TextView) barView.findViewById(R.id.actionbar_compat_text);
		subtitleView = (TextView) barView.findViewById(R.id.actionbar_compat_subtitle);
		itemsView = (LinearLayout) barView.findViewById(R.id.actionbar_compat_items);
		showTitle();
	}

	/**
	 * Lays the bar if the screen has not done so, once its content view is complete.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		init();
	}

	public View getActionBarView() {
		return barView;
	}

	/**
	 * Shows the home button at the start of the bar; it closes this screen, back to the one that
	 * opened it.
	 */
	public void setHomeEnabled() {
		init();
		View home = barView.findViewById(R.id.actionbar_compat_home);
		home.setVisibility(View.VISIBLE);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * The helper of the actions popup (this one).
	 */
	public AnalyticsTracker getMenuHelper() {
		return this;
	}

	/**
	 * Whether the actions popup is open.
	 */
	public boolean isExpanded() {
		return popup != null;
	}

	/**
	 * The icon (a drawable id, 0 for none) is shown before the title.
	 */
	public void setTitle(CharSequence title, int icon) {
		this.title = title;
		this.titleIcon = icon;
		showTitle();
	}

	public void setSubtitle(CharSequence subtitle) {
		this.subtitle = subtitle;
		showTitle();
	}

	private void showTitle() {
		if (titleView == null)
			return;
		titleView.setText(title);
		titleView.setCompoundDrawablesWithIntrinsicBounds(titleIcon, 0, 0, 0);
		subtitleView.setText(subtitle);
		subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * Adds an image button with the drawable and, as its description, the text. With first set it
	 * goes before the other buttons, otherwise after them. Returns the button, or null before the
	 * bar is laid.
	 */
	public View addActionItem(int drawable, int text, View.OnClickListener listener, boolean first) {
		if (itemsView == null)
			return null;
		ImageButton button = new ImageButton(activity);
		button.setId(View.generateViewId());
		button.setImageResource(drawable);
		button.setContentDescription(activity.getString(text));
		button.setOnClickListener(listener);
		itemsView.addView(button, first ? 0 : itemsView.getChildCount());
		return button;
	}

	/**
	 * Lists the visible action buttons in the options menu, under their button ids. True when the
	 * bar has any.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		addItems(menu);
		return menu.size() > 0;
	}

	private void addItems(Menu menu) {
		if (itemsView == null)
			return;
		for (int i = 0; i < itemsView.getChildCount(); i++) {
			View button = itemsView.getChildAt(i);
			if (button.getVisibility() == View.VISIBLE && menu.findItem(button.getId()) == null)
				menu.add(Menu.NONE, button.getId(), i, button.getContentDescription());
		}
	}

	/**
	 * An item of an action button clicks that button.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		View button = itemsView == null ? null : itemsView.findViewById(item.getItemId());
		return button != null && button.performClick();
	}

	/**
	 * The menu key opens the action buttons in a popup under the bar.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_MENU || barView == null)
			return false;
		popup = new PopupMenu(activity, barView);
		addItems(popup.getMenu());
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				popup = null;
			}
		});
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		popup.show();
		return true;
	}

	/**
	 * Closes the popup, so it does not outlive the visible screen.
	 */
	public void onStop() {
		if (popup != null)
			popup.dismiss();
	}
}
