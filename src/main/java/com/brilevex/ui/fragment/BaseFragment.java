package com.brilevex.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.ViewerApplication;
import com.brilevex.ui.fieldtest.HelpArrows;
import com.brilevex.util.ui.FontManager;
import com.brilevex.util.ui.ProgressContainerHelper;

import telsavan.log.AppLogger;
import telsavan.resources.R;

/**
 * Subclasses add their own content to the frame returned by onCreateView, where the progress
 * indicator is already the first child.
 */
public abstract class BaseFragment extends Fragment {
	protected View progressContainer;
	protected TextView progressText;
	protected TextView dataSlowText;
	protected RelativeLayout helpOverlay;
	
	protected boolean initialized = false;

	protected ViewerApplication app;

	private boolean stopped;
	private ProgressContainerHelper progressHelper;
	private boolean helpShown = false;
	private boolean helpInitialized = false;

	public void onStart() {
		super.onStart();
		stopped = false;
	}

	public void onStop() {
		stopped = true;
		super.onStop();
	}

	@Override
	public void onPause() {
		// Null until onCreateView has run; pairs with register in onResume.
		if (progressHelper != null) {
			progressHelper.unregister();
		}
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here, so the load helpers below only work while attached.
		app = (ViewerApplication) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout fragmentContainer = new FrameLayout(getActivity());
		fragmentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT));

		progressContainer = inflater.inflate(R.layout.progress_container, null);
		progressText = (TextView) progressContainer.findViewById(R.id.progress_indicator_text);
		progressText.setTypeface(FontManager.fontSetBSecond);
		dataSlowText = (TextView) progressContainer.findViewById(R.id.progress_indicator_dataslow_text);
		progressHelper = new ProgressContainerHelper(dataSlowText);
		fragmentContainer.addView(progressContainer);
		
		// Uses the container for layout params without attaching; subclasses add it themselves,
		// last, so it draws on top.
		helpOverlay = (RelativeLayout) inflater.inflate(R.layout.help_background, container, false);
		helpOverlay.setVisibility(View.INVISIBLE);
		// A newly inflated overlay starts hidden and without hints, so the flags must match it.
		helpShown = false;
		helpInitialized = false;
		// Consume all touches so they don't reach the views below the overlay.
		helpOverlay.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}});
		
		return fragmentContainer;
	}
	
	protected int loadColor(int colorId) {
		return app.getResources().getColor(colorId);
	}

	protected float loadDimension(int dimensionId) {
		return app.getResources().getDimension(dimensionId);
	}

	protected String loadString(int stringId) {
		return app.getString(stringId);
	}

	protected String loadFormattedString(int stringId, Object... args) {
		return app.getString(stringId, args);
	}

	public void onResume() {
		super.onResume();
		if (progressHelper != null) {
			progressHelper.register();
		}
	};

	public void showProgress(boolean animate) {
		if (progressContainer != null) {
			if (animate) {
				Animation a = AnimationUtils.loadAnimation(app, android.R.anim.fade_in);
				progressContainer.startAnimation(a);
			}
			progressContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgress(boolean animate) {
		if (progressContainer != null) {
			if (animate) {
				// A failing animation is logged and does not stop the indicator from being hidden.
				try {
					Animation a = AnimationUtils.loadAnimation(app, android.R.anim.fade_out);
					progressContainer.startAnimation(a);
				} catch (Throwable t) {
					AppLogger.getInstance().writeThrowable(this, t);
				}
			}

			try {
				progressContainer.setVisibility(View.GONE);
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Toggle visibility of the help overlay.
	 */
	public void toggleHelp() {
		// Does nothing before onCreateView has created the overlay.
		if (helpOverlay != null){
			if (helpShown) {
				if (helpOverlay != null){
					helpOverlay.setVisibility(View.INVISIBLE);
				}
				helpShown = false;
			} else {
				if (!helpInitialized) {
					if (helpOverlay != null){
						TextView helpText = (TextView) helpOverlay.findViewById(R.id.help_close_arrow_text);
						if (helpText != null)
							helpText.setTypeface(FontManager.handwritingFont);
					}
					
					try {
						setupHelp();
						// Set only after setupHelp succeeds, so a throwing setup is retried on the
						// next show; the overlay is shown either way.
						helpInitialized = true;
					} catch (Throwable e) {
						AppLogger.getInstance().writeThrowable(this, e);
					}
				}
				if (helpOverlay != null){
					helpOverlay.setVisibility(View.VISIBLE);
				}
				helpShown = true;
			}
		}
	}

	
	/**
	 * Puts the fragment, under the tag, in place of the container's content; with addToBackStack
	 * the back key brings the previous content back.
	 */
	protected void replaceFragment(int containerId, Fragment fragment, boolean addToBackStack, String tag) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(containerId, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}

	public boolean isHelpShown(){
		return this.helpShown;
	}
	
	/**
	 * Will be called before the help overlay is shown for the first time.
	 * Should be overridden to add any screen specific logic.
	 */
	protected void setupHelp() {
	};

	/**
	 * Adds to the help overlay a hint for the anchor: the arrow drawable at the anchor's edge and
	 * the text beside it, starting at column twelfths of the overlay's width, in at most rows lines.
	 * The hint goes below an anchor in the upper half of the overlay, above any other.
	 */
	protected void showHelpHint(View anchor, String text, int column, int rows, int arrowDrawable) {
		new HelpArrows().addArrow(getActivity(), helpOverlay, anchor, text, column, rows, arrowDrawable);
	}

}
