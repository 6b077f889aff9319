// Stand-in for android.viewbinding.ViewBinding from com.android.databinding:viewbinding 9.5.0
// (not served), which the served databinding library's ViewDataBinding implements.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
	View getRoot();
}
