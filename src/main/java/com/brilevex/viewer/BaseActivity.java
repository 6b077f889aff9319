package com.brilevex.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilevex.viewer.more.SettingsActivity;

/**
 * Base of the screens that need the SDK. When the process was restarted on such a screen, the
 * splash screen is run first and brings the user back through the screen's fragment key
 * ("name|extra:type:value").
 */
public abstract class BaseActivity extends AppCompatActivity {

    static final String TARGET_PATH = "com.brilevex.viewer.BaseActivity.TargetPath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String target = getIntent() != null ? getIntent().getStringExtra(TARGET_PATH) : null;
        if (target != null && target.startsWith("settings|")) {
            getIntent().removeExtra(TARGET_PATH);
            Intent intent = new Intent(this, SettingsActivity.class);
            String[] extra = target.substring("settings|".length()).split(":");
            if (extra.length == 3 && "int".equals(extra[1])) {
                intent.putExtra(extra[0], Integer.parseInt(extra[2]));
            }
            startActivity(intent);
        }
    }

    /**
     * False, after sending the user to the splash screen, when the SDK is not set up yet.
     */
    protected boolean checkSetup() {
        if (((Brilevex) getApplication()).isSdkReady()) {
            return true;
        }
        Intent intent = new Intent(this, SplashActivity.class)
                .putExtra("com.brilevex.viewer.SplashActivity.Path", getFragmentKey() != null ? getFragmentKey() : "");
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtra("notificationType", getIntent().getExtras().getString("notificationType", ""));
        }
        startActivity(intent);
        finish();
        return false;
    }

    protected boolean checkRequirements() {
        return checkSetup();
    }

    protected String getFragmentKey() {
        return null;
    }

    protected String getScreenName() {
        return getClass().getSimpleName();
    }
}
