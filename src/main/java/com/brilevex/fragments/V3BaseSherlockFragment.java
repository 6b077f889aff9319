/*
 * Shared base for the app's fragments. It caches the application object in onAttach, tracks
 * whether the fragment is between onResume and onPause, and resolves dimensions and strings
 * through that cached application, so those helper methods work only after the fragment has been
 * attached.
 */
package com.brilevex.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.brilevex.ViewerApplication;

public class V3BaseSherlockFragment extends Fragment
{
	protected boolean released = false;
	protected boolean resumed;
	protected ViewerApplication viewerApp;
	
	protected void release()
	{
		// Only sets the flag; subclasses decide whether to check it.
		released = true;
	}
	
	public boolean isFragmentResumed()
	{
		return resumed;
	}
	
	@Override
    public void onAttach(Activity activity) 
    {
		this.viewerApp = (ViewerApplication) activity.getApplication();
	    super.onAttach(activity);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		resumed = true;
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		resumed = false;
	}
	
	protected float getDimen(int id)
	{
		return this.viewerApp.getResources().getDimension(id);
	}
	
	protected String getAppString(int id)
	{
		return this.viewerApp.getString(id);
	}
	
	protected String formatAppString(int id, Object... args)
	{
		return this.viewerApp.getString(id, args);
	}
}
