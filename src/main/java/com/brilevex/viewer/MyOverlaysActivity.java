/*
 * Reuses the inherited home-screen activity unchanged under this package's class name.
 */
package com.brilevex.viewer;

import com.brilevex.activities.V3HomeActivity;

public class MyOverlaysActivity extends V3HomeActivity {
}
