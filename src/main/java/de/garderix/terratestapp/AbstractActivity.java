/*
 * Supplies the screen behaviour that the concrete activities extend. onCreate pulls the measuring,
 * settings, app and location/weather engines from the application, and initButtons paints the
 * Bluetooth, GPS and start buttons from their state. Pressing the Bluetooth button builds a BLE or
 * classic engine and stores it back in the application. It then scans for devices in a dialog and
 * connects to the chosen one after a delay. The engine reports back through the
 * GarderixEngineInterface callbacks, which close the progress dialog, offer a retry and repaint
 * the buttons. Helpers cover measurement-profile selection, calibration reminders, permission
 * prompts and e-mail intents for reports, offers and calibration orders.
 */
package de.garderix.terratestapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.data.WeatherInfo;
import de.garderix.terratestapp.module.BluetoothBLEScanner;
import de.garderix.terratestapp.module.BluetoothScannerIntf;
import de.garderix.terratestapp.module.LocationAndWeatherEngine;
import de.garderix.terratestapp.module.SettingsEngine;
import de.garderix.terratestapp.module.GarderixAppEngine;
import de.garderix.terratestapp.module.GarderixBLEEngine;
import de.garderix.terratestapp.module.GarderixClassicBTEngine;
import de.garderix.terratestapp.module.GarderixDefinition;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.GarderixEngineInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AbstractActivity extends AppCompatActivity implements GarderixEngineInterface, View.OnClickListener, MeasurementProfileAdapterInterface, CompoundButton.OnCheckedChangeListener
{
	private final static String TAG = "AbstractActivity";

	/**
	 * Intent extra key that carries a measurement profile id to MeasurementProfileActivity;
	 * showMeasurementProfileActivity puts -1 there when no profile is given.
	 */
	public final static String MEASUREMENT_PROFILE_ID = "measurementProfileId";

	public final static String CALIBRATION_ORDER_ID = "calibrationOrderId";

	/**
	 * Request code for the calibration-order screen and the calibration-order mail chooser;
	 * REQUEST_EDIT_MEASUREMENT_PROFILE has the same value 1, so onActivityResult receives code 1
	 * for all three.
	 */
	protected final static int REQUEST_EMAIL_CALIBRATION_ORDER = 1;

	/**
	 * Measuring-device engine, taken from the application in onCreate and replaced by a new BLE or
	 * classic instance each time bluetoothButtonPressed runs; checkBluetoothSetting,
	 * openInfoDialog, connectRunnable and the connection callbacks expect it to be set.
	 */
	protected GarderixEngine garderixEngine = null;
	protected SettingsEngine mSettingsEngine = null;
	protected GarderixAppEngine mAppEngine = null;
	/**
	 * Called directly by initButtons (when a GPS button exists), gpsButtonPressed and
	 * updateMenuIcon, so onCreate must have obtained it from the application.
	 */
	protected LocationAndWeatherEngine lwEngine = null;

	protected Menu abstractMenu = null;

	protected boolean sendMeasurementResultEvent = false;

	/**
	 * Set in onDestroy and checked by bluetoothDeviceConnectionResult, so a late engine answer
	 * shows no dialogs on a finished screen.
	 */
	private boolean isDestroyed = false;

	/**
	 * Devices already listed in the current selection dialog; it is recreated on each opening so
	 * addDiscoveredBluetoothDevice can reject repeats, and it is null until the first dialog
	 * opens.
	 */
	Set<BluetoothDevice> btDevices;
	/**
	 * Device picked in the dialog or announced by autoBluetoothConnect; connectRunnable, the retry
	 * dialog and showProgressDialog all read it.
	 */
	public BluetoothDevice connectBtDevice;
	public ArrayAdapter<BluetoothDevice> bluetoothDevicesArrayAdapter;

	/**
	 * Non-null while the profile picker should stay open; onResume uses it to rebuild the picker,
	 * and each close path sets it back to null.
	 */
	private AlertDialog selectMeasurementProfileAlertDialog = null;

	protected Button bluetoothButton;
	protected Button gpsButton;
	protected Button testButton;
	protected Button micButton;

	/**
	 * Kept so bluetoothDeviceConnectionResult can close the connecting dialog and any retry dialog
	 * when the engine answers.
	 */
	private ProgressDialog btConnectingProgressDialog = null;
	private AlertDialog btConnectionRetryAlertDialog = null;

	/**
	 * Sends the user to the system Bluetooth settings when the engine reports Bluetooth as off;
	 * needs garderixEngine set.
	 */
	protected void checkBluetoothSetting()
	{
			if (!garderixEngine.checkBluetooth())
			{
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
	}

	/**
	 * Looks the optional buttons up in the current layout, so it must run after the content view
	 * is set; a button missing from the layout is skipped. bluetoothDeviceConnectionResult reruns
	 * it to repaint the state.
	 */
	protected void initButtons()
	{
		Log.v(TAG, "initButtons");

		if (garderixEngine != null && garderixEngine.getCalibration() != null)
		{
			Log.v(TAG, "reset title");
		}

		bluetoothButton = (Button) findViewById(R.id.bluetoothButton);
		if (bluetoothButton != null)
		{
			Log.v(TAG, "init bluetoothButton");

			bluetoothButton.setOnClickListener(this);

			if(garderixEngine != null)
			{
				// Bluetooth shows as on only when the adapter is on and the engine has moved past
				// the disconnected and connecting states; without an engine it always shows off.
				if (garderixEngine.checkBluetooth() && (garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_DISCONNECTED && garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_CONNECTING))
				{
					bluetoothButton.setBackgroundResource(R.drawable.ico_blue_on);
				}
				else
				{
					bluetoothButton.setBackgroundResource(R.drawable.ico_blue_off);
				}
			}
			else
			{
				bluetoothButton.setBackgroundResource(R.drawable.ico_blue_off);
			}
		}


		gpsButton = (Button) findViewById(R.id.gpsButton);
		if (gpsButton != null)
		{
			Log.v(TAG, "init gpsButton");

			gpsButton.setOnClickListener(this);

			// GPS shows as on, and location updates start, when GPS is enabled and fine or coarse
			// location is granted; checkPermissions reads exactly these two entries.
			if (lwEngine.checkGPS() && checkPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}))
			{
				gpsButton.setBackgroundResource(R.drawable.ico_gps_on);
				lwEngine.startLocation();
			}
			else
			{
				gpsButton.setBackgroundResource(R.drawable.ico_gps_off);
			}
		}

		testButton = (Button) findViewById(R.id.testButton);
		if (testButton != null)
		{
			testButton.setOnClickListener(this);

			if(garderixEngine != null)
			{
				// Start is clickable only when the engine is also past the idle state; every
				// branch resets the label, so it always reads the upper-cased start text.
				if (
						garderixEngine.checkBluetooth() &&
						(garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_DISCONNECTED &&
								garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_CONNECTING &&
									garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_IDLE
						)
						)
				{
					testButton.setClickable(true);
					testButton.setBackgroundResource(R.drawable.bg_btn_green);
					testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_start)));
				}
				else
				{
					testButton.setClickable(false);
					testButton.setBackgroundResource(R.drawable.bg_btn_grey);
					testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_start)));
				}
			}
			else
			{
				testButton.setClickable(false);
				testButton.setBackgroundResource(R.drawable.bg_btn_grey);
				testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_start)));
			}
		}

		micButton = (Button) findViewById(R.id.micButton);
		if (micButton != null)
		{
			micButton.setOnClickListener(this);
		}

	}

	protected void onPause()
	{
		super.onPause();

		Log.v(TAG, "onPause");
	}

	/**
	 * Points the shared engine's callbacks back at this activity on every resume.
	 */
	protected void onResume()
	{
		super.onResume();

		Log.v(TAG, "onResume");

		if (garderixEngine != null)
		{
			garderixEngine.updateGarderixEngineInterface(this);
		}

		// A picker still marked open, for example one left open while the profile editor ran, is
		// closed and rebuilt so it lists the current profiles.
		if (selectMeasurementProfileAlertDialog != null)
		{
			selectMeasurementProfileAlertDialog.dismiss();
			selectMeasurementProfileAlertDialog = null;
			measurementProfileButtonPressed();
		}

	}

	protected void onDestroy()
	{
		super.onDestroy();

		Log.v(TAG, "onDestroy");

		isDestroyed = true;

		// Dismissed here so the dialog window is not left attached to the destroyed activity.
		if (selectMeasurementProfileAlertDialog != null)
		{
			selectMeasurementProfileAlertDialog.dismiss();
			selectMeasurementProfileAlertDialog = null;
		}
	}

	protected void onStop()
	{
		super.onStop();

		Log.v(TAG, "onStop");

	}

	/**
	 * Inflates the layout and appends it to bodyLinearLayout of the base layout that is already
	 * set, at full width and height; repeated calls stack views, and without that container
	 * nothing happens.
	 */
	public void setContentBodyView(int layoutResID)
	{
		Log.v(TAG, "setContentView");

		LinearLayout bodyLinearLayout = (LinearLayout) findViewById(R.id.bodyLinearLayout);
		if (bodyLinearLayout != null)
		{
			LayoutInflater layoutInflater = getLayoutInflater();
			View view = layoutInflater.inflate(layoutResID, null);
			view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			bodyLinearLayout.addView(view);
		}
	}

	/**
	 * Draws the source into a new ARGB_8888 bitmap of the same size through a LightingColorFilter.
	 * The filter multiplies each RGB channel by the matching channel of color divided by 255, then
	 * adds 1 to blue only, since the add colour is 0x000001. Example: pixel (200,100,50) with
	 * color 0x80FF00 becomes about (100,100,1). Alpha is kept.
	 */
	protected Bitmap changeBitmapColor(Bitmap sourceBitmap, int color)
	{
		Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		ColorFilter filter = new LightingColorFilter(color, 1);
		p.setColorFilter(filter);

		Canvas canvas = new Canvas(resultBitmap);
		canvas.drawBitmap(sourceBitmap, 0, 0, p);

		return resultBitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.v(TAG, "onCreateOptionsMenu");

		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.logo_tt));

		getMenuInflater().inflate(R.menu.option_menu, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_item_battery);

		if (menuItem != null)
		{
			if (garderixEngine != null)
			{
				// The battery item appears only when an engine exists and reports a value of 0 or
				// more; updateMenuIcon re-runs this method through supportInvalidateOptionsMenu,
				// which refreshes this choice.
				if (garderixEngine.getBatteryValue() >= 0)
				{
					menuItem.setVisible(true);
				}
				else
				{
					menuItem.setVisible(false);
				}
			}
			else
			{
				menuItem.setVisible(false);
			}
		}


		return true;
	}

	protected void updateMenuIcon()
	{
		// Both garderixEngine and lwEngine must be non-null here.
		Log.v(TAG, "bluetooth: " + garderixEngine.checkBluetooth());
		Log.v(TAG, "gps: " + lwEngine.checkGPS());

		// Invalidating makes the framework call onCreateOptionsMenu again, which is where battery
		// visibility is actually recomputed; the two log lines only record state.
		supportInvalidateOptionsMenu();
	}


	/**
	 * Shows the text as the action bar subtitle; the support action bar must be present.
	 */
	protected final void setStatus(int resId)
	{
		getSupportActionBar().setSubtitle(resId);
	}

	protected final void setStatus(CharSequence string)
	{
		getSupportActionBar().setSubtitle(string);
	}

	protected void ownSetTitle(int resId)
	{
		getSupportActionBar().setTitle(resId);
	}

	/**
	 * Clears the private sHasPermanentMenuKey flag of ViewConfiguration through reflection, so the
	 * action bar shows its overflow button even on devices with a hardware menu key; if the field
	 * is missing or inaccessible, the exception is printed and the device default stays.
	 */
	protected void getOverflowMenu()
	{
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before any content is set, so subclasses have to call
		// super.onCreate before setContentView; this feature backs the
		// setProgressBarIndeterminateVisibility call of the discovery button.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		getSupportActionBar().setHomeButtonEnabled(true);


		getOverflowMenu();


		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;

		// Every activity takes its engines from the single application object, so they share
		// instances; updateLocale runs on each creation before the other engines are fetched.
		GarderixApplication app = (GarderixApplication) getApplicationContext();

		if (app != null)
		{
			mAppEngine = app.getGarderixAppEngine();

			mAppEngine.updateLocale();

			garderixEngine = app.getGarderixBlEngine();

			mSettingsEngine = mAppEngine.getSettingsEngine();

			lwEngine = mAppEngine.getLocationAndWeatherEngine();

		}

		isDestroyed = false;

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.v(TAG, "onOptionsItemSelected");

		// Unknown items return false so the framework can route them elsewhere; the home arrow
		// acts as back.
		switch (item.getItemId())
		{
			case R.id.menu_item_battery:
				openInfoDialog();
				return true;

				case R.id.menu_item_hotline:
					showHotlineDialog();
					return true;

			case R.id.menu_item_settings:
				showSettingsActivity();
				return true;

			case android.R.id.home:
				onBackPressed();
				return true;

		}

		return false;
	}

	/**
	 * Toggles location updates when GPS is on and otherwise opens the location settings; it paints
	 * gpsButton, so initButtons must have found that button.
	 */
	protected void gpsButtonPressed()
	{
		Log.v(TAG, "gpsButtonPressed");

		if(lwEngine.checkGPS())
		{
			if (lwEngine.isLocationStarted())
			{
				gpsButton.setBackgroundResource(R.drawable.ico_gps_off);
				lwEngine.stopLocation();
			}
			else
			{
				gpsButton.setBackgroundResource(R.drawable.ico_gps_on);
				lwEngine.startLocation();
			}
		}
		else
		{
			Intent viewIntent = new Intent();
			viewIntent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(viewIntent);
		}

	}

	protected void bluetoothButtonPressed()
	{
		// output BT & MM protection:
		GarderixApplication app = (GarderixApplication) getApplicationContext();
		// A live connection to a device that is not a printer ends the method here, so the button
		// has no effect; a live printer connection is dropped and Bluetooth restarted before a
		// measuring device is searched.
		if(app != null)
		{
			if(app.getGarderixBlEngine() != null && app.getGarderixBlEngine().isBluetoothConnected())
			{

				if(!app.getGarderixBlEngine().getIsPrinter())
					return;
				else
				{
					// a connected printer is disconnected and restarted
					app.getGarderixBlEngine().disconnectBluetooth();
					app.getGarderixBlEngine().startBluetooth();
				}
			}
		}

		// init data
		SettingsEngine settingsEngine = mAppEngine.getSettingsEngine();

		// A new engine is built on every press from the chosen Bluetooth type: BLE gets a separate
		// scanner, while the classic engine serves as its own scanner. Storing it in the
		// application lets activities created later pick up this instance in onCreate.
		if(settingsEngine.getBTType() == SettingsEngine.BT_BLE)
		{
			garderixEngine = new GarderixBLEEngine(this, this, settingsEngine, mAppEngine);
			scannerIntf = new BluetoothBLEScanner(this);
		}
		else // classic BT
		{
			garderixEngine = new GarderixClassicBTEngine(this, this, settingsEngine, mAppEngine);
			scannerIntf = (BluetoothScannerIntf)garderixEngine;
		}

		app = (GarderixApplication) getApplicationContext();
		if(app != null)
		{
			app.setGarderixBlEngine(garderixEngine);
		}

		garderixEngine.setLocationAndWeatherEngine(mAppEngine.getLocationAndWeatherEngine());

		Log.v(TAG, "bluetoothButtonPressed");


		// With Bluetooth off the system settings open; with it on, an engine already past the
		// disconnected and connecting states only logs, and otherwise the device picker opens.
		if (!scannerIntf.checkBluetoothOn())
		{
			Intent viewIntent = new Intent();
			viewIntent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(viewIntent);
		}
		else
		{
			if (garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_DISCONNECTED && garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_CONNECTING)
			{
				Log.v(TAG, "disconnect bluetooth");
			}
			else
			{
				openSelectBluetoothDeviceDialog();
			}
		}
	}

	// own calibration info section <BEGIN>
	/**
	 * Opens an alert dialog showing the battery status, the calibration values and the app version.
	 */
	private void openInfoDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.device_info_dialog_title));

		List<Map<String, String>> calibrationList = new ArrayList<Map<String, String>>();
		// Needs an engine with a calibration; each row is a map whose line1 and line2 entries fill
		// the two text views of the platform two-line list item.
		Calibration calibration = garderixEngine.getCalibration();

		Map<String, String> item;

		item = new HashMap<String, String>();

		item.put("line1", getResources().getString(R.string.battery_status));
		// The battery row shows the raw engine value plus a percent sign, so 85 becomes "85 %".
		item.put("line2", garderixEngine.getBatteryValue() + " %");
		calibrationList.add(item);

		item = new HashMap<String, String>();
		item.put("line1", getResources().getString(R.string.calibration_serial_number));
		item.put("line2", calibration.getSerialNumber());
		calibrationList.add(item);

		item = new HashMap<String, String>();
		item.put("line1", getResources().getString(R.string.calibration_software_version));
		item.put("line2", calibration.getSoftwareRelease());
		calibrationList.add(item);

		item = new HashMap<String, String>();
		item.put("line1", getResources().getString(R.string.app_version));

		PackageManager manager = this.getPackageManager();
		PackageInfo info;

		// A failed package lookup leaves the version row blank instead of aborting the dialog.
		try
		{
			info = manager.getPackageInfo(this.getPackageName(), 0);
			item.put("line2", info.versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			item.put("line2", "");
		}

		calibrationList.add(item);

		item = new HashMap<String, String>();
		item.put("line1", getResources().getString(R.string.calibration_date));
		item.put("line2", calibration.getCalibrationDateInString(getResources().getConfiguration().locale));
		calibrationList.add(item);

		item = new HashMap<String, String>();
		item.put("line1", getResources().getString(R.string.calibration_factor));

		String valueString = "10 kg: " + calibration.getCalibrationFactor10KG() + ", 15kg: " + calibration.getCalibrationFactor15KG();
		item.put("line2", valueString);

		calibrationList.add(item);

		item = new HashMap<String, String>();
		item.put("line1", getResources().getString(R.string.calibration_measurement_number));
		// The count is boxed to Long only to turn it into text.
		item.put("line2", ((Long)calibration.getmCount()).toString());
		calibrationList.add(item);

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, calibrationList, android.R.layout.two_line_list_item, new String[]
		{"line1",
				"line2"},
				new int[]
						{android.R.id.text1, android.R.id.text2});

		builder.setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		// The list gets no click listener, so tapping a row does nothing and only Close ends the
		// dialog.
		builder.setAdapter(simpleAdapter, null);


		AlertDialog infoDialog = builder.create();
		// The list view exists only after create(), so the 50-pixel side padding is set between
		// create() and show().
		infoDialog.getListView().setPadding(50, 0, 50, 0);
		infoDialog.show();

	}

	private void showHotlineDialog()
	{
		Log.v(TAG, "showHotlineDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.hotline_dialog_title));
		// The message ends with the hotline number in parentheses, and OK dials that same number
		// through makeCall.
		String hotlineText = getResources().getString(R.string.hotline_dialog_message) + "(" + getResources().getString(R.string.hotline_number) + ")";
		builder.setMessage(hotlineText).setCancelable(true).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				makeCall(getResources().getString(R.string.hotline_number));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void makeCall(String hotline)
	{
		Log.v(TAG, "makeCall: " + hotline);

		// With CALL_PHONE granted, a non-empty number is dialled directly with ACTION_CALL; a null
		// or empty number does nothing.
		if(checkPermission(Manifest.permission.CALL_PHONE))
		{
			if(hotline != null && hotline.length() > 0)
			{
				Uri number = Uri.parse("tel:" + hotline);
				startActivity(new Intent(Intent.ACTION_CALL, number));
			}
		}
		else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE))
		{
			// Reached when the permission is missing and the system reports that no rationale is
			// due, which is the case before the first request and after the user chose not to be
			// asked again; the explanation dialog then leads to the app settings.
			showPermissionExplanation(R.string.call_permission_explanation);
		}
		else
		{
			// The system permission dialog opens with request code 0; this class does not override
			// onRequestPermissionsResult, so after granting, the user has to press OK again to
			// place the call.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
		}
	}
	// own calibration info section <END>

	public static void openAboutDialog(Context context)
	{
		// Static so other screens can show it with their own activity context; the message appends
		// the PDF library licence note after a blank line.
		Log.v(TAG, "openAboutDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.about_dialog_title));
		String aboutText = context.getResources().getString(R.string.about_dialog_message);
		aboutText += "\n\n" + context.getResources().getString(R.string.license_pdfjet_info);
		builder.setMessage(aboutText).setCancelable(true).setNegativeButton(context.getResources().getString(R.string.button_close), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Scanner for the current engine; it is set only in bluetoothButtonPressed, which must run
	 * before openSelectBluetoothDeviceDialog uses it.
	 */
	protected BluetoothScannerIntf scannerIntf;

	// add from BLE or from classic Bluetooth discovery
	public boolean addDiscoveredBluetoothDevice(BluetoothDevice newDevice)
	{
		// Called for each device found; the set rejects a device already listed, so the adapter
		// gets each device once per dialog, and the result tells the caller whether it was new.
		// btDevices and the adapter exist only after the device dialog has opened.
		boolean isAdded = btDevices.add(newDevice);

		if (isAdded)
		{
			bluetoothDevicesArrayAdapter.add(newDevice);
			bluetoothDevicesArrayAdapter.notifyDataSetChanged();
		}

		return isAdded;
	}

	// open the Select BT devices dialog
	private void openSelectBluetoothDeviceDialog()
	{
		// Each opening starts a fresh duplicate filter and empties the reused adapter, so devices
		// from an earlier scan do not reappear.
		if (btDevices != null)
			btDevices = null;

		btDevices = new HashSet<BluetoothDevice>();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The title states which Bluetooth type the settings selected.
		if(mAppEngine.getSettingsEngine().getBTType() == SettingsEngine.BT_BLE)
			builder.setTitle(getResources().getString(R.string.bluetooth_select_device_dialog_title) + "\nType : BLE");
		else
			builder.setTitle(getResources().getString(R.string.bluetooth_select_device_dialog_title) + "\nType : Classic BT");

		if (bluetoothDevicesArrayAdapter == null)
			bluetoothDevicesArrayAdapter = new BluetoothListAdapter(this, android.R.layout.select_dialog_singlechoice);
		else
			bluetoothDevicesArrayAdapter.clear();

		//---------------------------//
		// start scanner for devices //
		//---------------------------//

		scannerIntf.startBluetoothScan();

		// Cancel empties the list and stops the scan before closing the dialog.
		builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// delete list
				bluetoothDevicesArrayAdapter.clear();
				// stop scanner
				scannerIntf.stopBluetoothScan();

				dialog.dismiss();
			}
		});

		// The builder needs a listener to create the Discovery button at all; this empty one is
		// replaced on the real button after show().
		builder.setPositiveButton(getResources().getString(R.string.button_discovery), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});

		builder.setAdapter(bluetoothDevicesArrayAdapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (btDevices != null)
				{
					// Tapping a device stores it, shows the connecting dialog and stops the scan,
					// then posts connectRunnable with a 6000 ms delay on a Handler bound to the
					// current thread's looper; the list dialog closes itself after the tap.
					connectBtDevice = bluetoothDevicesArrayAdapter.getItem(which);

					showProgressDialog();
					scannerIntf.stopBluetoothScan();

					Handler connectHandler = new Handler();
					connectHandler.postDelayed(connectRunnable, 6000);
				}
				else
				{
					Log.e(TAG, "btDevices invalid");
				}
			}
		});

		// the discovery button scans for more devices without closing the dialog
		final AlertDialog bluetoothDeviceAlertDialog = builder.show();
		// The button exists only once the dialog is shown, which is why it is fetched from the
		// result of builder.show().
		final Button discoveryButton = bluetoothDeviceAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		discoveryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Log.v(TAG, "onClick discoveryButton override");

				// Shows the title-bar spinner that FEATURE_INDETERMINATE_PROGRESS in onCreate
				// makes available.
				setProgressBarIndeterminateVisibility(true);

				scannerIntf.scanMoreDevices();
			}
		});
	}

	protected void showProgressDialog()
	{
		Log.v(TAG, "showProgressDialog");

		// Closing first keeps at most one connecting dialog tracked in btConnectingProgressDialog.
		closeProgressDialog();

		String deviceName = getResources().getString(R.string.text_unknown_device);
		if(connectBtDevice != null)
		{
			if (connectBtDevice.getName() != null)
				deviceName = connectBtDevice.getName();
		}

		// The message is the device name, the unknown-device text when the device has no name, or
		// a generic connecting message when no device is set; the dialog is indeterminate.
		btConnectingProgressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_bluetooth_connection_title), connectBtDevice == null ? getResources().getString(R.string.progress_dialog_bluetooth_connection_message) : deviceName, true);
	}


	protected void closeProgressDialog()
	{
		Log.v(TAG, "closeProgressDialog");

		if (btConnectingProgressDialog != null)
		{
			btConnectingProgressDialog.dismiss();
			btConnectingProgressDialog = null;
		}
	}

	protected void showInfoActivity()
	{
		Log.d(TAG, "showInfoActivity");

		Intent infoViewIntent = new Intent(this, InfoActivity.class);
		startActivity(infoViewIntent);
	}

	protected void showSettingsActivity()
	{
		Log.d(TAG, "showSettingsActivity");

		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		// Started for a result under REQUEST_SETTINGS, so onActivityResult can show the debug
		// calibration reminder.
		startActivityForResult(settingsIntent, REQUEST_SETTINGS);
	}

	protected void showReportsActivity()
	{
		Log.d(TAG, "showResultsActivity");

		Intent reportsIntent = new Intent(this, MeasurementDataListActivity.class);
		startActivity(reportsIntent);
	}

	/**
	 * Weather results are ignored at this level.
	 */
	@Override
	public void getWeatherInfo(WeatherInfo weatherInfo)
	{

	}

	/**
	 * Request code 0 for the settings screen; makeCall's permission request also uses 0, but
	 * permission results arrive through a different callback.
	 */
	private static final int REQUEST_SETTINGS = 0;


	/**
	 * Reads garderixEngine and connectBtDevice when it runs, not when posted, so a change made
	 * during the 6 s delay is what gets used.
	 */
	final Runnable connectRunnable =  new Runnable()
	{
		@Override
		public void run()
		{
			Log.v(TAG, "connectRunnable");
			garderixEngine.connectBluetooth(connectBtDevice);
		}
	};

	@Override
	public void bluetoothDeviceConnectionResult(int connectionResult)
	{
		Log.v(TAG, "bluetoothDeviceConnectionResult: " + connectionResult);

		// Ignored after onDestroy, so no dialog is shown on a finished screen.
		if (!isDestroyed)
		{
			// Any answer ends the connecting dialog and removes an open retry dialog, so at most
			// one retry dialog is shown at a time.
			closeProgressDialog();
			if (btConnectionRetryAlertDialog != null)
			{
				Log.v(TAG, "remove btConnectionRetryAlertDialog");
				btConnectionRetryAlertDialog.cancel();
				btConnectionRetryAlertDialog.dismiss();
				btConnectionRetryAlertDialog = null;
			}

			// 0 is success. -1, logged as a connection error, offers a retry directly. -2, logged
			// as a disconnect, stops measuring and Bluetooth, then repaints and offers a retry on
			// the UI thread. Any other code only repaints.
			if(connectionResult != 0)
			{
				if (connectionResult == -1)
				{
					Log.e(TAG, "bluetooth connection error");

					openBluetoothConnectionRetryDialog();
				}
				else if (connectionResult == -2)
				{
					Log.e(TAG, "bluetooth disconnected");

					garderixEngine.stopMeasurement();
					garderixEngine.stopBluetooth();

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Log.v(TAG, "run on UI thread");

							// set bluetooth and GPS buttons
							updateMenuIcon();
							// disable start button
							initButtons();
							// Bluetooth disconnection occurred
							openBluetoothConnectionRetryDialog();
						}
					});
				}
			}
			// Buttons are repainted for every result, success included.
			initButtons();
		}
	}

	private void openBluetoothConnectionRetryDialog()
	{
		Log.v(TAG, "openBluetoothConnectionRetryDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.bluetooth_connection_failed_dialog_title));
		String messageText = getResources().getString(R.string.bluetooth_connection_failed_dialog_message);
		// Not cancelable, so the user must choose Retry or No. Retry reconnects at once, without
		// the 6-second delay of the first attempt, to the remembered device, and reopens the
		// device picker when none is remembered.
		builder.setMessage(messageText).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_retry), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Try to reconnect to bluetooth device
				if (connectBtDevice != null)
				{
					showProgressDialog();
					garderixEngine.connectBluetooth(connectBtDevice);
					dialog.cancel();
				}
				else
				{
					Log.e(TAG, "connectBtDevice invalid");

					dialog.dismiss();
					openSelectBluetoothDeviceDialog();
				}
			}
		}).setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		// Stored so that the next connection result can close it.
		btConnectionRetryAlertDialog = builder.create();
		btConnectionRetryAlertDialog.show();
	}

	@Override
	public void measurementValue(Measurement measurement)
	{
		// Measurement callbacks only log at this level.
		Log.v(TAG, "measurementValue " + (measurement != null ? measurement.toString() : "null"));
	}

	@Override
	public void measurementDone(MeasurementData measurementData)
	{
		Log.v(TAG, "measurementDone");
	}

	@Override
	public void measurementReady()
	{
		Log.v(TAG, "measurementReady");
	}

	@Override
	public void calibrationValue(Calibration calibration)
	{
		Log.v(TAG, "calibrationValue " + (calibration != null ? calibration.toString() : "null"));

		// A new calibration refreshes the option menu, which also re-evaluates battery visibility.
		updateMenuIcon();
		if (garderixEngine.getCalibration() != null)
		{
			Log.v(TAG, "reset title");
		}
	}

	@Override
	public void batteryValue(int batteryValue)
	{
		Log.v(TAG, "batteryValue: " + batteryValue);
		// The menu rebuild makes the battery item appear once a value of 0 or more arrives.
		updateMenuIcon();
	}

	@Override public void saveMeasurementDataAsyncDone()
	{
		Log.v(TAG, "saveMeasurementDataAsyncDone");
	}

	protected void displayLocationSetting()
	{
		Log.v(TAG, "displayLocationSetting");

		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}


	@Override
	public void autoBluetoothConnect(BluetoothDevice bluetoothDevice)
	{
		Log.v(TAG, "autoBluetoothConnect");

		// Only records the device and shows the connecting dialog; no connect call is made here,
		// and bluetoothDeviceConnectionResult closes the dialog when the engine answers. A null
		// device is stored, but no dialog appears.
		connectBtDevice = bluetoothDevice;

		if (connectBtDevice != null)
		{
			showProgressDialog();
		}
	}


	@Override public void onClick(View view)
	{
		// Only logs the id of the clicked view.
		Log.v(TAG, "onClick " + view.getId());
	}


	protected String getNameInUpperCase(String title)
	{
		// Upper-cases char by char with Character.toUpperCase, which ignores locale and keeps one
		// char per char, so "ß" stays "ß" rather than becoming "SS" as with String.toUpperCase; a
		// null title throws.
		char[] res = title.toCharArray();
		if (res != null)
		{
			for (int i = 0; i < res.length; ++i)
			{
				res[i] = Character.toUpperCase(res[i]);
			}

			title = new String(res);
		}

		return title;
	}

	protected void measurementProfileButtonPressed()
	{
		Log.v(TAG, "measurementProfileButtonPressed");

		ArrayList<MeasurementProfile> measurementProfiles = mAppEngine.getMeasurementProfiles();
		// With at least one stored profile the picker opens with Cancel and New buttons; with a
		// null or empty list the editor opens directly with id -1.
		if (measurementProfiles != null && measurementProfiles.size() > 0)
		{
			selectMeasurementProfileDialog(measurementProfiles, REQUEST_EDIT_MEASUREMENT_PROFILE, true);
		}
		else
		{
			showMeasurementProfileActivity(null, REQUEST_EDIT_MEASUREMENT_PROFILE);
		}
	}

	/**
	 * Hook run after selectMeasurementProfile stores a new profile id; empty here.
	 */
	protected void updateMeasurementProfile()
	{

	}

	protected void selectMeasurementProfileDialog(ArrayList<MeasurementProfile> measurementProfiles, int requestEditMeasurementProfile, boolean withButtons)
	{
		Log.v(TAG, "selectMeasurementProfile");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ico_measure_place);
		builder.setTitle(getResources().getString(R.string.select_measurement_profile_title));

		// The adapter gets this activity twice: as the context and as the
		// MeasurementProfileAdapterInterface, whose methods here are editMeasurementProfile and
		// selectMeasurementProfile.
		final MeasurementProfileAdapter measurementProfileAdapter = new MeasurementProfileAdapter(this, this, measurementProfiles);

		// When withButtons is false, the dialog has no Cancel or New button.
		if (withButtons)
		{
			builder.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					Log.v(TAG, "cancel button clicked");

					// Clearing the field keeps onResume from reopening a picker the user
					// cancelled.
					selectMeasurementProfileAlertDialog = null;

					dialog.dismiss();
				}
			});

			final int requestEditMP = requestEditMeasurementProfile;
			builder.setPositiveButton(getResources().getString(R.string.button_new), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					showMeasurementProfileActivity(null, requestEditMP);
				}
			});
		}

		builder.setAdapter(measurementProfileAdapter, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.v(TAG, "onClick DialogInterface: " + which);
				MeasurementProfile newMeasurementProfile = (MeasurementProfile) measurementProfileAdapter.getItem(which);
				// The chosen id is saved in settings; unlike selectMeasurementProfile, this path
				// does not check that the id is above 0 and does not call
				// updateMeasurementProfile.
				if (newMeasurementProfile != null)
				{
					Log.v(TAG, "selectedMeasurementProfile: " + which);
					mAppEngine.getSettingsEngine().setSelectedMeasurementProfileId(newMeasurementProfile.getId());
				}
				// The dialog closes itself after this choice, so onResume must not reopen it.
				selectMeasurementProfileAlertDialog = null;
			}
		});

		selectMeasurementProfileAlertDialog = builder.show();
		// Returning true consumes every key the dialog receives; only back on release clears the
		// field and closes the dialog, which replaces the default cancel-on-back.
		selectMeasurementProfileAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				Log.v(TAG, "onKey dialog");
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					selectMeasurementProfileAlertDialog = null;
					dialog.dismiss();
				}
				return true;
			}
		});

		// Replacing the positive button's listener after show() keeps the dialog open when New is
		// pressed. The builder's listener, and with it the requestEditMeasurementProfile argument,
		// is never reached, so REQUEST_EDIT_MEASUREMENT_PROFILE is always used. Because the dialog
		// stays open and the field stays set, onResume rebuilds it with the fresh profile list on
		// return.
		final Button newButton = selectMeasurementProfileAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		newButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.v(TAG, "onClick newButton override");

				showMeasurementProfileActivity(null, REQUEST_EDIT_MEASUREMENT_PROFILE);
			}
		});
	}

	private void showMeasurementProfileActivity(MeasurementProfile measurementProfile, int requestCode)
	{
		Log.v(TAG, "showMeasurementProfileActivity");

		Intent profileViewIntent = new Intent(this, MeasurementProfileActivity.class);

		Bundle bundle = new Bundle();
		// A null profile is passed as id -1, otherwise the profile's own id.
		bundle.putInt(MEASUREMENT_PROFILE_ID, measurementProfile != null ? measurementProfile.getId() : -1);
		profileViewIntent.putExtras(bundle);

		startActivityForResult(profileViewIntent, requestCode);

	}

	@Override
	public void editMeasurementProfile(MeasurementProfile measurementProfile)
	{
		Log.v(TAG, "editMeasurementProfile");

		showMeasurementProfileActivity(measurementProfile, REQUEST_EDIT_MEASUREMENT_PROFILE);
	}

	@Override
	public void selectMeasurementProfile(MeasurementProfile measurementProfile)
	{
		// Only ids above 0 are stored; in every case the picker is closed and its field cleared.
		if (measurementProfile != null && measurementProfile.getId() > 0)
		{
			Log.v(TAG, "selectMeasurementProfile: " + measurementProfile.getId());

			mAppEngine.getSettingsEngine().setSelectedMeasurementProfileId(measurementProfile.getId());
			updateMeasurementProfile();
		}
		else
		{
			Log.e(TAG, "selectMeasurementProfile invalid oder profile not exists");
		}

		if (selectMeasurementProfileAlertDialog != null)
		{
			selectMeasurementProfileAlertDialog.dismiss();
			selectMeasurementProfileAlertDialog = null;
		}
	}

	private void showCalibrationReminderDialog(int reminderType, long calibrationDateInDays)
	{
		Log.v(TAG, "showCalibrationReminderDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.calibration_reminder));

		// Later only closes the dialog; Yes closes it and opens the calibration order screen.
		builder.setCancelable(true).setNegativeButton(getResources().getString(R.string.button_later), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		}).setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showCalibrationOrderSelectActivity();
			}
		});
		LayoutInflater inflater = LayoutInflater.from(this);

		View reminderView = inflater.inflate(R.layout.layout_dialog_calibration_reminder, null);
		// Before Honeycomb the inflated view gets an explicit white background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			// background color
			Log.v(TAG, "set background color white");
			reminderView.setBackgroundColor(getResources().getColor(R.color.white));
		}

		CheckBox checkBox = (CheckBox) reminderView.findViewById(R.id.calibrationReminderCheckBox);
		if (checkBox != null)
		{
			// Ticking the box reaches onCheckedChanged, which only logs here.
			checkBox.setOnCheckedChangeListener(this);
		}

		TextView warningText = (TextView) reminderView.findViewById(R.id.calibrationReminderWarningText1TextView);
		if (warningText != null)
		{
			// For the zero-day reminder type the deadline-reached text is shown; any other type
			// formats the day count into the deadline text with the current locale, for example 10
			// from the debug path in onActivityResult.
			warningText.setText((reminderType != GarderixDefinition.CALIBRATION_REMINDER_0_DAY) ? String.format(getResources().getConfiguration().locale, getResources().getString(R.string.calibration_deadline), calibrationDateInDays) : getResources().getString(R.string.calibration_deadline_end));
		}

		builder.setView(reminderView);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private static final int REQUEST_EDIT_MEASUREMENT_PROFILE = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.v(TAG, "onActivityResult " + requestCode + " result: " + resultCode);
		if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK)
		{
			// An OK result from settings is expected to carry data; its calibration_reminder extra
			// set to true shows the reminder as type 1 with 10 days.
			boolean isDebugCalibrationReminder = data.getBooleanExtra("calibration_reminder", false);
			Log.v(TAG, "debug_calibration_reminder " + isDebugCalibrationReminder);
			if (isDebugCalibrationReminder)
			{
				showCalibrationReminderDialog(1, 10);
			}
		}


		// super runs last so that fragments still receive their results.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		Log.v(TAG, "onCheckedChanged " + isChecked);
	}

	protected void sendEmailWithAttachmentFileName(String subject, String text, String attachmentFileName)
	{
		Log.v(TAG, "sendEmailWithAttachmentFileName: " + attachmentFileName);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		// The recipient list holds one empty address, so the user picks the recipient in the mail
		// app.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);

		File attachment = new File(attachmentFileName);
		// The mail chooser opens only for an existing, readable file; otherwise a short toast
		// appears and nothing is sent.
		if(attachment.exists() && attachment.canRead())
		{
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachment));

			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_send_info)));
		}
		else
		{
			Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
		}
	}

	protected void sendEmailWithAttachmentsWithFileName(String subject, String text, String[] attachmentFileNames, String emailTo)
	{
		Log.v(TAG, "sendEmailWithAttachmentsWithFileName " + emailTo);

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailTo});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);

		ArrayList<Uri> uriArrayList = new ArrayList<Uri>();

		// Null names are skipped silently and each unreadable file shows a toast, but the mail is
		// still offered with the attachments that remain, even none.
		for(String attachmentFileName : attachmentFileNames)
		{
			Log.v(TAG, "fileName: " + attachmentFileName);
			if(attachmentFileName != null)
			{
				File attachment = new File(attachmentFileName);
				if (attachment.exists() && attachment.canRead())
				{
					Uri uri = Uri.parse("file://" + attachment);
					Log.v(TAG, "uri: " + uri.toString());
					uriArrayList.add(uri);
				}
				else
				{
					Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
				}
			}
		}

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList);

		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.mail_send_info)));

	}

	protected void openAttachmentWithExternalApp(String attachmentFileName)
	{
		Log.v(TAG, "openAttachmentWithExternalApp " + attachmentFileName);
		// Opens the file as a PDF in any app that handles it; FLAG_ACTIVITY_NO_HISTORY keeps the
		// viewer off the back stack once the user leaves it, and with no matching app
		// startActivity throws ActivityNotFoundException.
		File file = new File(attachmentFileName);
		Intent target=new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(Uri.fromFile(file),"application/pdf");
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(target);
	}

	protected void showCalibrationOrderSelectActivity()
	{
		Log.v(TAG, "showCalbirationOrderSelectActivity");

		// Started under REQUEST_EMAIL_CALIBRATION_ORDER with an empty extras bundle.
		Intent coViewIntent = new Intent(this, CalibrationOrderSelectActivity.class);

		Bundle bundle = new Bundle();
		coViewIntent.putExtras(bundle);

		startActivityForResult(coViewIntent, REQUEST_EMAIL_CALIBRATION_ORDER);

	}

	protected static String getContactInfoInString(Context context, UserProfile user)
	{
		// Fills the contact template with company, first name, last name, address, postcode, city
		// and telephone in that order, so the template's placeholders must follow it; a null user
		// gives an empty string.
		return  user != null ? String.format(context.getResources().getConfiguration().locale,
				context.getResources().getString(R.string.mail_contact_formel),
				user.getCompany(),
				user.getFirstName(),
				user.getLastName(),
				user.getAddress(),
				user.getPostcode(),
				user.getCity(),
				user.getTelephone()
		) : "";
	}


	public static void sendOfferEmail(Context context, UserProfile userProfile)
	{
		Log.v(TAG, "sendOfferEmail");

		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		// Addressed to the configured offer address; the body is the offer text followed directly
		// by the contact block, which is empty without a user profile.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.mail_offer_email_to)});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.mail_offer_subject));

		String contactInfo = getContactInfoInString(context, userProfile);

		String mailText = context.getResources().getString(R.string.mail_offer_text) + contactInfo;

		Log.v(TAG, "mail text: " + mailText);

		emailIntent.putExtra(Intent.EXTRA_TEXT, mailText);
		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.mail_send_info)));
	}

	public static void showCalibrationOrderListActivity(Context context)
	{
		Log.v(TAG, "showCalibrationOrderListActivity");

		Intent coViewIntent = new Intent(context, CalibrationOrderListActivity.class);

		context.startActivity(coViewIntent);

	}

	public void sendCalibrationOrderMail(CalibrationOrder calibrationOrder)
	{
		Log.v(TAG, "sendCalibrationOrderMail");
		// A null order does nothing.
		if(calibrationOrder != null)
		{
			Intent moIntent = new Intent(Intent.ACTION_SEND);

			moIntent.setType("text/plain");
			moIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.mail_offer_email_to)});
			moIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_co_subject));

			String type = "";

			// Order type 0 and 1 map to the two calibration texts; any other code leaves the text
			// empty.
			if(calibrationOrder.getCalibrationOrderType() == 0)
				type = getResources().getString(R.string.calibration_order_10KG);
			else if(calibrationOrder.getCalibrationOrderType() == 1)
				type = getResources().getString(R.string.calibration_order_10_15KG);

			Log.v(TAG, "type: " + type);

			String packaging = "";

			// Packaging codes 0, 1 and 2 map to none, one or two packages; other codes give an
			// empty text.
			if(calibrationOrder.getPackagingType() == 0)
				packaging = getResources().getString(R.string.calibration_order_shipment_without_packaging);
			else if(calibrationOrder.getPackagingType() == 1)
				packaging = getResources().getString(R.string.calibration_order_shipment_with_one_packaging);
			else if(calibrationOrder.getPackagingType() == 2)
				packaging = getResources().getString(R.string.calibration_order_shipment_with_two_packaging);

			Log.v(TAG, "packaging: " + packaging);

			String pickUp = "";

			// Shipment code 1 means the customer ships the device and 0 means pick-up; other codes
			// give an empty text.
			if(calibrationOrder.getShipmentType() == 1)
				pickUp = getResources().getString(R.string.calibration_order_self_shipment);
			else if(calibrationOrder.getShipmentType() == 0)
				pickUp = getResources().getString(R.string.calibration_order_pick_up);

			Log.v(TAG, "shipment: " + pickUp);

			// The sixteen arguments must match the placeholder order of mail_co_text: order
			// number, type, packaging, shipment, sum, VAT, total, notice and repair-cost option,
			// then seven contact fields that are empty without a user profile.
			String calibrationOrderText = String.format(getResources().getConfiguration().locale, getResources().getString(R.string.mail_co_text),

					calibrationOrder.getOrderNumber(),

					type,
					packaging,
					pickUp,
					calibrationOrder.getSumWithCurrency(getResources().getConfiguration().locale),
					calibrationOrder.getVATWithCurrency(getResources().getConfiguration().locale),
					calibrationOrder.getTotalSumWithCurrency(getResources().getConfiguration().locale),
					calibrationOrder.getNotice(),

					calibrationOrder.isRepairCostLimit() ? getResources().getString(R.string.calibration_order_reparation_cost_offer_option) : "",

					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getCompany() : "",
					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getFirstName() : "",
					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getLastName() : "",
					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getAddress() : "",
					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getPostcode() : "",
					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getCity() : "",
					calibrationOrder.getUserProfile() != null ? calibrationOrder.getUserProfile().getTelephone() : ""
			);

			Log.v(TAG, "mail message text: " + calibrationOrderText);

			moIntent.putExtra(Intent.EXTRA_TEXT, calibrationOrderText);

			// Started for a result under REQUEST_EMAIL_CALIBRATION_ORDER, so the sending screen is
			// told when the chooser returns.
			startActivityForResult(Intent.createChooser(moIntent, getResources().getString(R.string.mail_send_info)), REQUEST_EMAIL_CALIBRATION_ORDER);
		}
	}

	@Override public Intent getSupportParentActivityIntent()
	{
		return super.getSupportParentActivityIntent();
	}

	@Override public Intent getParentActivityIntent()
	{
		return super.getParentActivityIntent();
	}

	protected String getCostValueInString(double value)
	{
		Log.v(TAG, "getCostValueInString: " + value);

		// Always two decimals in the display locale plus a euro sign: 1234.5 gives "1,234.50 €" in
		// English and "1.234,50 €" in German.
		NumberFormat formatter = NumberFormat.getInstance(getResources().getConfiguration().locale);
		formatter.setMaximumFractionDigits(2);
		formatter.setMinimumFractionDigits(2);
		String formattedValueString = formatter.format(value);

		formattedValueString += " \u20ac";
		return formattedValueString;
	}


	protected boolean checkPermissions(String[] permissions)
	{
		// True when the first or the second permission is granted; the array needs at least two
		// entries, and later entries are ignored.
		return ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED;
	}

	protected boolean checkPermission(String permission)
	{
		return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	protected void showPermissionExplanation(int explanationResId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(explanationResId);
		// Enable opens this app's system details page, where permissions can be granted by hand;
		// Close only dismisses.
		builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}
}
