/*
 * Builds the application's settings screen on top of PreferenceActivity, backed by the
 * application's shared preferences rather than a named file. onCreate lets the subclass fill the
 * screen through initPreferences, then adds an identifier entry and a masked password entry for
 * each hotspot, fills in the version and phone id summaries, and seeds and labels the two seek bar
 * settings. A change listener keeps the hotspot summaries current, and onStart and onStop mark the
 * UI as running or not and start or stop a once-a-second status title refresh. Confirmation
 * dialogs 0 to 2 report the chosen action to the subclass and start NetworkMessagingService with a
 * message type.
 */
package com.brilevex.coverage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.widget.Toast;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.flattened.ListenerManagement;
import com.brilevex.ui.SeekBarPreference;
import telsavan.hotspot.HotspotIdentity;
import telsavan.battery.BatteryDrainageController;

import java.util.SortedSet;
import java.util.TreeSet;

public abstract class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected BrilevexApplication application;
    protected String versionName;
    protected String packageName;

    private PreferenceScreen preferenceScreen;
    private SharedPreferences prefs;
    private Preference statusPreference;
    private SharedPreferences sharedPrefs;

    /**
     * Subclasses return a string resource id for the per-hotspot identifier title; the default is
     * -1.
     */
    protected int getIdentifierTitle() {
        return -1;
    }
    
    protected int getPasswordTitle() {
        return -1;
    }
    
    /**
     * Hotspots to list, visited in the set's sort order; the default is empty, so no hotspot
     * categories are added.
     */
    protected SortedSet<HotspotIdentity> getHotspotEntries(Context context) {
        return new TreeSet<HotspotIdentity>();
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Clicking this entry, whose summary shows the phone id, opens a chooser to send a bug
        // report prefilled with that id; the click is still passed to super afterwards.
        if("sdklsbnekjefg".equals(preference.getKey())) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Bug report");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Phone id : " + CommonCONST.getAnonymousPhoneId(application) + "\n\nPLEASE EXPLAIN YOUR BUG HERE");                
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    "bugs@reports.example"
            });            
                startActivityForResult(Intent.createChooser(sharingIntent, "Email"), 0);
        }
        return super.onPreferenceTreeClick(preferenceScreen,preference); 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (BrilevexApplication)getApplication();
        
        TelephonyManager tm = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
        packageName = this.getPackageName();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "ERROR_GETTING_VERSION-" + e.getMessage();
        }
        
        // Registered here and unregistered in onDestroy, so summaries follow edits for the whole
        // life of the activity.
        prefs = application.getSharedPrefs();
        prefs.registerOnSharedPreferenceChangeListener(this);
        sharedPrefs = prefs;
        // Must build the screen before getPreferenceScreen below, since everything after it adds
        // entries to, or looks them up on, that screen.
        initPreferences();
        
        preferenceScreen = getPreferenceScreen();
        // Orders start at 5 and each hotspot takes two, so two hotspots get 5 and 6, then 7 and 8.
        int prefsLastUsedOrder = 5;
        for(HotspotIdentity n : getHotspotEntries(this)) {
            // no identifier/password pair for the DEBUG entry or empty entries
            if ((Environment2.DEBUG.getHotspotIdentity() == n) || (n == null)) continue;
            PreferenceCategory pc = new PreferenceCategory(this);
            pc.setTitle(n.getNetworkName());
            preferenceScreen.addPreference(pc);

            EditTextPreference etp = new EditTextPreference(this);            
            etp.setSummary(n.loadIdentifier(this));
            etp.getEditText().setEms(10);
            etp.setOrder(prefsLastUsedOrder++);
            // Keys carry the network name: a network named Home gives identifianthotspot_Home and
            // motdepasse_Home, which updateSummary recognises by prefix.
            etp.setKey("identifianthotspot_" + n.getNetworkName());
			etp.setTitle(getIdentifierTitle());
            pc.addPreference(etp);
            
            etp = new EditTextPreference(this);
            etp.setOrder(prefsLastUsedOrder++);
            etp.setKey("motdepasse_" + n.getNetworkName());
			etp.setTitle(getPasswordTitle());
            etp.getEditText().setEms(10);
            // Masks the password while it is typed.
            etp.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
            pc.addPreference(etp);
        }
        
        //Display app name/package and version
        Preference appVersPref =  preferenceScreen.findPreference("app_version");
        // Shows the package name and version on two lines.
        if(appVersPref != null)
        	appVersPref.setSummary(packageName   + "\n" + versionName);

        //display phone id
        Preference phoneIdPref =  preferenceScreen.findPreference("sdklsbnekjefg");
        if(phoneIdPref != null)
        	phoneIdPref.setSummary(CommonCONST.getAnonymousPhoneId(application));
        
        final SeekBarPreference maxBatteryDrainagePref = (SeekBarPreference)preferenceScreen.findPreference("max_drainage_combined");
        // The configured default is written when the key is absent, so the title here and
        // BatteryDrainageController in onStop read a stored value.
        if(!prefs.contains("max_drainage_combined")) {
            prefs.edit().putInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()).commit();
        }
        if(maxBatteryDrainagePref != null) {
            maxBatteryDrainagePref.setTitle(prefs.getInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()) + " %");
            // The title is refreshed from the stored value with " %" appended; returning true
            // accepts the change.
            maxBatteryDrainagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    int maxBatteryDrainage = getPrefs().getInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage());
                    maxBatteryDrainagePref.setTitle(maxBatteryDrainage + " %");
                    return true;
                }
            });
        }

        final SeekBarPreference autoScanPref = (SeekBarPreference)preferenceScreen.findPreference("auto_scan_period");
        if(!prefs.contains("auto_scan_period")) {
            prefs.edit().putInt("auto_scan_period", application.getConfigurationDefaults().confKeyCollectAllWakePeriod()).commit();
        }
        if(autoScanPref != null) {
            autoScanPref.setTitle(prefs.getInt("auto_scan_period", application.getConfigurationDefaults().confKeyCollectAllWakePeriod()) + " mns");
            autoScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {                    
                    int autoScanPeriod = getPrefs().getInt("auto_scan_period", application.getConfigurationDefaults().confKeyCollectAllWakePeriod());
                    // Stored periods below 5 are raised to 5 in prefs and on the slider with a
                    // toast, so 3 becomes 5 and the title reads "5 mns".
                    if(autoScanPeriod<5) {
                        prefs.edit().putInt("auto_scan_period", 5).commit();
                        Toast.makeText(PrefsActivity.this,"Min : "+5+" mns",Toast.LENGTH_SHORT).show();
                        autoScanPref.setValue(5);
                        autoScanPeriod = 5;
                    }
                    autoScanPref.setTitle(autoScanPeriod + " mns");
                    return true;
                }
            });
        }
        
        updateSummary("identifianthotspot");
        updateSummary("motdepasse");
    }
        
    @Override
    protected void onStop() {
    	// Stops the status title refresh before the rest of the teardown.
    	titleUpdateHandler.sendEmptyMessage(1);
        super.onStop();
        SeekBarPreference maxDrainagePref = (SeekBarPreference)preferenceScreen.findPreference("max_drainage");
        // Applies the stored combined drainage limit, or the configured default, through
        // BatteryDrainageController, then refreshes listener states.
        int maxDrainage = getPrefs().getInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage());
        BatteryDrainageController.setMaxDrainage(application, maxDrainage);
        ListenerManagement.updateListenerStates(application);
        application.uiIsNoLongerRunning(PrefsActivity.this);
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

	@Override
    protected void onStart() {
        // Paired with uiIsNoLongerRunning in onStop, so the application knows when this screen is
        // visible.
        application.uiIsRunning(PrefsActivity.this);
        super.onStart();
        Preference batteryPref = preferenceScreen.findPreference("sdklsbnekjefgDGDSGFDF");
        if(batteryPref != null) {
            BatteryDrainageController.getDrainagePercent(application);
            Integer currentBatteryLevel = BatteryDrainageController.getBatteryLevel(application, (Intent)null);
            // An unknown level gives an empty title, a battery at 100 shows "0 %", and any other
            // level shows the drainage percent from BatteryDrainageController.
            if(currentBatteryLevel == null) {
                batteryPref.setTitle("");
            } else if(currentBatteryLevel == 100) {
                batteryPref.setTitle("0 %"); 
            } else {
                if ((CommonCONST.getEnvironment(application) == CommonCONST.AppEnvironment.PROD) && (CommonCONST.getAnonymousPhoneId(application).startsWith("0000"))) {
                }
                batteryPref.setTitle(BatteryDrainageController.getDrainagePercent(application) + " %");
            }
        }
        // Looked up before the first tick is sent, since every tick writes its title.
        statusPreference = preferenceScreen.findPreference("jgrfelkejdDGF");
        titleUpdateHandler.sendEmptyMessage(0);
    }
    
    /**
     * Message 0 starts the refresh, 1 stops it and 2 is a tick. While running, each message
     * schedules another tick one second later and sets the status title to the sum of two static
     * fields of BrilevexApplication, or "--" when that sum is negative. After a 1 the pending tick
     * finds running false and schedules nothing, which ends the loop.
     */
    final Handler titleUpdateHandler = new Handler(new Handler.Callback() {
		private boolean running = false;
		private long total = 0;
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0)
				running = true;
			else if(msg.what == 1)
				running = false;
			if(running) {
				titleUpdateHandler.sendEmptyMessageDelayed(2, 1000);
				if(statusPreference != null){
				    total = BrilevexApplication.lastUpdateCheck + BrilevexApplication.lastReportTime;
					statusPreference.setTitle(total < 0 ? "--" : total+"");
				}
			}
			return true;
		}
	});
    
    /**
     * Subclasses add their preferences here; it runs from onCreate before the screen is read.
     */
    protected abstract void initPreferences();
    
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Any name or mode returns the application's prefs, so code asking this activity for a
        // named preferences file gets that same store.
        return prefs;
    }
    
    public SharedPreferences getPrefs() {
        return prefs;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change is passed on, but only hotspot identifier and password keys change anything
        // on screen.
        updateSummary(key);
    }

    /**
     * Receives "extract_confirm", "extract_do" or "extract_revert" from the dialogs, just before
     * the service is started.
     */
    protected abstract void onActionRequested(String action);
    
    private void updateSummary(String key) {
        // Identifier entries show their value or "--"; password entries show "--" when empty and
        // "(renseigne)" when set, never the password itself. The summary goes only onto a
        // preference with exactly this key.
        if(key.startsWith("identifianthotspot") || key.startsWith("motdepasse")) {
            String summary = normalizeValue(prefs.getString(key, null));
            if(key.startsWith("identifianthotspot")) {                
                if(summary == null) summary = "--";
            } else if(key.startsWith("motdepasse")) {                
                if(summary == null) summary = "--";
                else summary = "(renseigne)";
            } else {
                summary = null;
            }
            if(summary != null) {
                PreferenceScreen ps = getPreferenceScreen();
                if(ps != null) {
                    Preference p = ps.findPreference(key);
                    if(p != null) {
                        p.setSummary(summary);
                    }
                }
            }
        }
    }
    
    /**
     * Blank values count as unset: both null and "   " give null, so a password of spaces still
     * shows "--".
     */
    private String normalizeValue(String s) {
        if(s == null) return null;
        if(s.trim().length() == 0) return null;
        return s;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog's yes button calls onActionRequested and starts NetworkMessagingService with
        // the extra "&messageType=": dialog 0 sends -5, 1 sends -4 and 2 sends -6, while no
        // dismisses it. Any other id gives an empty dialog.
        switch(id) {
        case 0:
            // The message includes nms_max_id_last_extract, or -1 when it has never been stored.
            return new AlertDialog.Builder(this).setTitle("Demande de confirmation")
                    .setMessage("Les donn\u00E9es extraites vers la SD seront maintenant effac\u00E9es du t\u00E9l\u00E9phone, jusqu'\u00E0 id=" + getPrefs().getLong("nms_max_id_last_extract", -1) + "\nAVEZ VOUS VERIFIE QUE L'EXTRACTION A REUSSI?\n\nNe faites ceci que si Netmapper vous l'a demand\u00E9 ou vous risquez de perdre des donn\u00E9es collect\u00E9es")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {                                              
                            onActionRequested("extract_confirm");
                            PrefsActivity.this.startService(new Intent(PrefsActivity.this,NetworkMessagingService.class).putExtra("&messageType=", -5));
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {                            
                            dismissDialog(0);
                        }
                    }).create();
        case 1:
            return new AlertDialog.Builder(this).setTitle("Demande de confirmation")
                    .setMessage("Extraction des donn\u00E9es \u00E0 envoyer au serveur. Vous pourrez ensuite confirmer que l'extraction a r\u00E9ussi ou annuler.\n\nNe faites ceci que si Netmapper vous l'a demand\u00E9 ou vous risquez de perdre des donn\u00E9es collect\u00E9es.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onActionRequested("extract_do");
                            PrefsActivity.this.startService(new Intent(PrefsActivity.this,NetworkMessagingService.class).putExtra("&messageType=", -4));
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(1);
                        }
                    }).create();
        case 2:
            return new AlertDialog.Builder(this).setTitle("Demande de confirmation")
                    .setMessage("Annulation de l'extraction des donn\u00E9es vers la SD.\n\nNe faites ceci que si Netmapper vous l'a demand\u00E9 ou vous risquez de perdre des donn\u00E9es collect\u00E9es.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onActionRequested("extract_revert");
                            PrefsActivity.this.startService(new Intent(PrefsActivity.this,NetworkMessagingService.class).putExtra("&messageType=", -6));
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismissDialog(2);
                        }
                    }).create();
        default:
            return new AlertDialog.Builder(this).create();
        }
    }
}
