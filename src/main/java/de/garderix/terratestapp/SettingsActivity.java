/*
 * Settings screen built from the preference_settings XML. onCreate sends clicks on chosen entries
 * to onPreferenceClick. onResume fills summaries from the default SharedPreferences and registers
 * for changes, which onPause undoes, and onSharedPreferenceChanged keeps the summaries and the app
 * engine in step with edits. The PREF_USB_NAME entry opens WifiSettingActivity with request code
 * 11, and onActivityResult stores the chosen network name back under that key. A language change
 * reloads the locale and restarts the activity so the screen is rebuilt in the new language.
 */
package de.garderix.terratestapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import de.garderix.terratestapp.data.UserProfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SettingsActivity extends PreferenceActivity  implements OnSharedPreferenceChangeListener,
																	Preference.OnPreferenceClickListener {
	private static final String TAG = "SettingsActivity";

	public WifiManager mWifiManager;
	/**
	 * Boolean extra that the debug reminder entry puts into the result intent before finishing, so
	 * the caller can tell why this screen closed.
	 */
	public static final String INTENT_DATA_CALIBRATION_REMINDER = "calibration_reminder";
	public static final String PREF_IMPRINT = "pref_imprint";
	public static final String PREF_OFFER = "pref_offer";
	public static final String PREF_APP_VERSION_INFO = "pref_app_version_info";
	public static final String PREF_BLUETOOTH_DEVICE_NAME = "pref_bluetooth_device_name";
	public static final String PREF_CALIBRATION_REMINDER = "pref_calibration_reminder";
	public static final String PREF_DEBUG_SIMULATE_MEASUREMENT = "pref_debug_simulate_measurement";
	public static final String PREF_DEBUG_CALIBRATION_REMINDER = "pref_debug_calibration_reminder";
	public static final String PREF_BLUETOOTH_DEVICE_ADDRESS = "pref_bluetooth_device_address";
	public static final String PREF_AUTO_CONNECTION = "pref_auto_connection";
	public static final String PREF_USER_PROFILE_SELECT = "pref_user_profile_select";
	public static final String PREF_CALIBRATION_ORDERS = "pref_calibration_orders";
	public static final String PREF_CALIBRATION_ORDER = "pref_calibration_order";
	public static final String PREF_LANGUAGE = "pref_language";
	public static final String PREF_USB_NAME = "pref_usb_select";

	/**
	 * PREF_LANGUAGE stores one of these numbers as a string. getLanguageByType turns it into a
	 * display label, and any other number falls back to English.
	 */
	public static final int LANGUAGE_ENGLISH = 0;
	public static final int LANGUAGE_GERMAN = 1;
	public static final int LANGUAGE_POLISH = 2;
	public static final int LANGUAGE_RUSSIAN = 3;

	ProgressDialog progress;
	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preference_settings);
	    
	    // findPreference returns null when the key is absent from the XML, which is why every
	    // lookup here is checked first.
	    Preference userProfilePref = findPreference(PREF_USER_PROFILE_SELECT);
	    if(userProfilePref != null) {
	    	userProfilePref.setOnPreferenceClickListener(this);
	    }

	    Preference usbNamePref = findPreference(PREF_USB_NAME);
	    if(usbNamePref != null) {
	    	usbNamePref.setOnPreferenceClickListener(this);
	    }

	    
	    Preference imprintPref = findPreference(PREF_IMPRINT);
	    if(imprintPref != null) {
	    	imprintPref.setOnPreferenceClickListener(this);
	    }
	    
	    Preference offerPref = findPreference(PREF_OFFER);
	    if(offerPref != null) {
	    	offerPref.setOnPreferenceClickListener(this);
	    }
	    
	    Preference debugCalibrationReminderPref = findPreference(PREF_DEBUG_CALIBRATION_REMINDER);
	    if(debugCalibrationReminderPref != null) {
	    	debugCalibrationReminderPref.setOnPreferenceClickListener(this);
	    }

	    Preference calibrationOrdersPref = findPreference(PREF_CALIBRATION_ORDERS);
	    if(calibrationOrdersPref != null) {
	    	calibrationOrdersPref.setOnPreferenceClickListener(this);
	    }
	    
	    
	    // Starts disabled and greyed out, and nothing in this class enables it again.
	    Preference calibrationOrderPref = findPreference(PREF_CALIBRATION_ORDER);
	    if(calibrationOrderPref != null) {
	    	calibrationOrderPref.setOnPreferenceClickListener(this);
	    	calibrationOrderPref.setEnabled(false);
	    	calibrationOrderPref.setShouldDisableView(true);
	    }

	    Preference wifiSelect = findPreference(PREF_USB_NAME);
	    if(wifiSelect != null) {
	    	wifiSelect.setOnPreferenceClickListener(this);
	    }

	}
	
    @SuppressLint("NewApi") 
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Reads the default shared preferences, which back the preference screen registered above.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		Preference p;
		p = findPreference(PREF_BLUETOOTH_DEVICE_NAME);
		if(p != null) {
			p.setSummary(pref.getString(PREF_BLUETOOTH_DEVICE_NAME, ""));				
		}
		p = findPreference(PREF_BLUETOOTH_DEVICE_ADDRESS);
		if(p != null) {
			p.setSummary(pref.getString(PREF_BLUETOOTH_DEVICE_ADDRESS, ""));
		}
		p = findPreference(PREF_LANGUAGE);
		if(p != null) {
			Log.v(TAG, "language: " + pref.getString(PREF_LANGUAGE, "0"));

			// The stored value is a string, so it is parsed before lookup: "2" gives the Polish
			// label, and a missing value falls back to "0", which gives English.
			p.setSummary(getLanguageByType(this, Integer.valueOf(pref.getString(PREF_LANGUAGE, "0"))));
		}
		
		p = findPreference(PREF_APP_VERSION_INFO);
		if(p != null) {
			PackageInfo pInfo;
			try {
				
				// With versionName "1.2" and versionCode 12, the title becomes the app_version
				// string followed by " 1.2 (12)".
				pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
				p.setTitle(getResources().getString(R.string.app_version) + " " + pInfo.versionName + " (" + pInfo.versionCode + ")");

				// build time is taken from the timestamp of classes.dex in the APK
				ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), 0);
				ZipFile zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry("classes.dex");
				long dexTime = ze.getTime();

				// The pattern keeps minute precision and uses the device's current configuration
				// locale.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", getResources().getConfiguration().locale);
				String time = formatter.format(new Date(dexTime));

				zf.close();
			    p.setSummary(time);
			    
			    
			} catch (Exception e) {
				// Any failure in the lookup or in reading the APK zip is only printed. The summary
				// stays unset, but a title set before the failure remains.
				e.printStackTrace();
			}
			
			
		}
		
		p = findPreference(PREF_CALIBRATION_ORDER);
		
		p = findPreference(PREF_USB_NAME);
		if(p != null) {
			// Shows the stored network name, or nothing if none has been chosen.
			p.setSummary(pref.getString(PREF_USB_NAME, ""));
		}

	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so change callbacks arrive only while the
		// screen is in the foreground.
		super.onPause();
		// Unregister the listener
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressLint("NewApi") 
	private void updateActionBar() {
		Log.v(TAG, "updateActionBar in version " + Build.VERSION.SDK_INT);
		getActionBar().setTitle(getResources().getString(R.string.settings));
	}
	
	private void showUserProfileActivity() {
		Log.v(TAG, "showUserProfileActivity");
		
		Intent intent = new Intent(this, UserProfileActivity.class);
		startActivity(intent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Dispatches on the changed key. The PREF_AUTO_CONNECTION, simulate-measurement and
		// language branches assume an app engine has already been set on GarderixApplication.
		// PREF_CALIBRATION_REMINDER is matched but triggers no action.
		Log.v(TAG, "onSharedPreferenceChanged " + key);
		
		if(key.equals(PREF_AUTO_CONNECTION)) {
			// the app's SettingsEngine keeps this value in memory, so it reads it again
			((GarderixApplication) getApplicationContext()).getGarderixAppEngine().getSettingsEngine().updateSettings();
		} 
		else if(key.equals(PREF_BLUETOOTH_DEVICE_NAME)) {
			// The two Bluetooth keys only mirror their new values into the summary, as onResume
			// does on entry.
			findPreference(key).setSummary(sharedPreferences.getString(key, ""));
		} 
		else if(key.equals(PREF_BLUETOOTH_DEVICE_ADDRESS)) {
			findPreference(key).setSummary(sharedPreferences.getString(key, ""));
		} 
		else if(key.equals(PREF_LANGUAGE)) {
			Preference p = findPreference(key);
			Log.v(TAG, "set language summary");
			p.setSummary(getLanguageByType(this, Integer.valueOf(sharedPreferences.getString(PREF_LANGUAGE, "0"))));
			
			((GarderixApplication) getApplicationContext()).getGarderixAppEngine().updateLocale();
			restartActivity();
		} 
		else if(key.equals(PREF_CALIBRATION_REMINDER)) {
			
		} 
		else if(key.equals(PREF_DEBUG_SIMULATE_MEASUREMENT)) {
			((GarderixApplication) getApplicationContext()).getGarderixAppEngine().getSettingsEngine().updateSettings();
		} 
		else if(key.equals(PREF_USB_NAME)) {
			// This default text appears only when the key has been removed rather than set.
			findPreference(key).setSummary(sharedPreferences.getString(PREF_USB_NAME, "SanDisk Connect ..."));
		}
	}
	
	/**
	 * Reuses the launching intent so the new instance gets the same extras. finish runs first, so
	 * the old instance leaves the back stack.
	 */
	private void restartActivity() {
		Intent intent = getIntent();
        finish();

        startActivity(intent);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Always returns false below, so the framework may still run the preference's own default
		// click handling after these branches.
		Log.v(TAG, "onPreferenceClick: " + preference.getKey());
		
		if(preference.getKey().equals(PREF_USER_PROFILE_SELECT)) {
			Log.v(TAG, "select user profile");
			showUserProfileActivity();
		
		} else if(preference.getKey().equals(PREF_CALIBRATION_ORDERS)) {
			Log.v(TAG, "select calibration orders");
			AbstractActivity.showCalibrationOrderListActivity(this);
			
		} else if(preference.getKey().equals(PREF_IMPRINT)) {
			Log.v(TAG, "select imprint");
			AbstractActivity.openAboutDialog(this);
			
		} else if(preference.getKey().equals(PREF_OFFER)) {
			Log.v(TAG, "select offer");
			
			// An invalid profile is replaced by null, so sendOfferEmail receives either a valid
			// profile or none.
			UserProfile userprofile = new UserProfile(this);
			if(!userprofile.isUserProfileValid()) {
				userprofile = null;
			}
			
			AbstractActivity.sendOfferEmail(this, userprofile);
		
		} else if(preference.getKey().equals(PREF_DEBUG_CALIBRATION_REMINDER)) {
			Log.v(TAG, "debug calibration reminder");
			
			// Sends the launching intent back with the reminder flag and RESULT_OK, then finishes,
			// so the calling activity sees the request in its result callback.
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putBoolean(INTENT_DATA_CALIBRATION_REMINDER, true);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);

			finish();			
		}
		else if(preference.getKey().equals(PREF_CALIBRATION_ORDER)) {
			// calibration order selection
			showCalibrationOrderDialog();
		}
        else if(preference.getKey().equals(PREF_USB_NAME)) {
            // When Wi-Fi is already on, the network picker opens at once. Otherwise the user is
            // asked first, and only "Yes" turns Wi-Fi on and opens the picker.
            WifiManager wifimgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if(!wifimgr.isWifiEnabled()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage("This action requires wifi \n Do you want to enable wifi?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WifiManager wifimgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

                        // Waits 5000 ms between requesting Wi-Fi on and opening the network
                        // picker, without holding up the main thread.
                        wifimgr.setWifiEnabled(true);
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                Intent i = new Intent(SettingsActivity.this, WifiSettingActivity.class);
                                startActivityForResult(i, 11);
                            }
                        }, 5000);
                    }
                });
                // A null listener on "No" simply dismisses the dialog and leaves Wi-Fi off.
                builder.setNegativeButton("No", null).show();
            } else {
                // start the intent:
                Intent i = new Intent(SettingsActivity.this, WifiSettingActivity.class);
                startActivityForResult(i, 11);
            }

        }
		
		return false;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // is called after the activity has closed!
        switch(requestCode) {
            // Only request code 11 from the Wi-Fi picker is handled. The name is stored only when
            // the result is RESULT_OK, data is non-null and the "selectedwifi" extra is present,
            // so a cancelled pick keeps the old value.
            case 11:
                if (resultCode == RESULT_OK) {
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(this);
                    String selectedWiFi;
                    if (data != null) {
                        selectedWiFi = data.getStringExtra("selectedwifi");
                        if (selectedWiFi != null) {
                            // The summary is set here directly, because the change listener is
                            // registered only in onResume.
                            findPreference(PREF_USB_NAME).setSummary(selectedWiFi);
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putString(PREF_USB_NAME, selectedWiFi);
                            // commit writes synchronously, so the following onResume reads the new
                            // name when it refreshes this summary.
                            edit.commit();
                        }
                    }
                }
                break;
            default:
                // nothing
                break;

        }
    }
	
	/**
	 * Static so it can be called with any Context. Unknown numbers, negative ones included, return
	 * the English label.
	 */
	public static String getLanguageByType(Context context, int type) {
		String languages = "";
		
		switch(type) {
			case LANGUAGE_ENGLISH:
				languages = context.getResources().getString(R.string.language_english);
				break;
			case LANGUAGE_GERMAN:
				languages = context.getResources().getString(R.string.language_german);
				break;
			case LANGUAGE_POLISH:
				languages = context.getResources().getString(R.string.language_polish);
				break;
			case LANGUAGE_RUSSIAN:
				languages = context.getResources().getString(R.string.language_russian);
				break;
			default:
				languages = context.getResources().getString(R.string.language_english);
				break;
		}
		
		return languages;
	}
	
	// only for calibration user via Preference
	private void showCalibrationOrderDialog() {
		// Both buttons dismiss the dialog, and only the OK button goes on to open
		// CalibrationOrderSelectActivity.
		Log.v(TAG, "showCalibrationOrderDialog");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.calibration_order));
		
		builder.setMessage(getResources().getString(R.string.calibration_order_dialog_text));
		builder.setCancelable(true)
			   .setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   dialog.cancel();
				   }
			   })         
			   .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) { 
					   dialog.cancel();
					   showCalibrationOrderSelectActivity();
				   }});
		
		AlertDialog calibrationOrderDialog = builder.create();
		calibrationOrderDialog.show();
	}

	protected void showCalibrationOrderSelectActivity() {
		Log.v(TAG, "showCalbirationOrderSelectActivity");
		Intent intent = new Intent(this, CalibrationOrderSelectActivity.class);
		// This request code has no case in onActivityResult, so the result is ignored here.
		startActivityForResult(intent, AbstractActivity.REQUEST_EMAIL_CALIBRATION_ORDER);
	}
}
