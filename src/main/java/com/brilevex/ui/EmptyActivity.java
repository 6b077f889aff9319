/*
 * Shows an empty layout under an action bar that has no title.
 */
package com.brilevex.ui;

import android.os.Bundle;

import com.brilevex.viewer.R;

public class EmptyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_empty);

        getActionBarHelper().setTitle(null, 0);
        getActionBarHelper().init();
    }
}
