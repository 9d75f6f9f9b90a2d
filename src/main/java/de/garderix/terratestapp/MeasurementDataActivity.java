/*
 * Lists the measurement records of one measurement profile and acts on the rows the user selects:
 * it mails them as data files or as a generated PDF, deletes them, or prints each one on a
 * Bluetooth classic receipt printer. onCreate reads the profile id from the launching intent and
 * builds a cursor-backed multiple-choice list; the four action buttons all go through onClick,
 * which needs at least one selected row before it dispatches. Mail, PDF and delete work runs in
 * AsyncTasks whose onPostExecute re-enables the buttons. Printing first finds or creates the
 * application-wide Bluetooth engine and may show a device picker. invokePrint then staggers chart
 * rendering and printReading per record on timers, and the print helpers write through the
 * delegate engine, so delegate must be set before any of them runs.
 */
package de.garderix.terratestapp;

import am.util.printer.PrinterWriter;
import am.util.printer.PrinterWriter58mm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.hoinprinterlib.utils.DebugLog;
import com.example.hoinprinterlib.utils.LibUtil;

import de.garderix.terratestapp.afreechart.MeasurementDataChartView;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.module.BluetoothScannerIntf;
import de.garderix.terratestapp.module.SettingsEngine;
import de.garderix.terratestapp.module.GarderixClassicBTEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own list click listener and as the adapter's selection callback, so selecting a row
 * reveals the action buttons through measurementDataSelected.
 */
public class MeasurementDataActivity extends AbstractActivity
        implements MeasurementDataAdapterInterface, AdapterView.OnItemClickListener {
    private static final String TAG = "MeasurementDataActivity";
    private boolean mIsConnected = false;
    /**
     * Printing progress dialog; closePrintingProgressDialog nulls it after dismissing, so a second
     * close does nothing.
     */
    ProgressDialog printerConnectingDialog;
    /**
     * Engine through which the print helpers send text and raw bytes. sendPrintAsync assigns it
     * when an already connected printer passes its test, and setupBluetoothPrinter assigns it when
     * a new engine is made. While it is null, sendPrintAsync resets the printer link instead of
     * only opening the picker.
     */
    private GarderixClassicBTEngine delegate;
    /**
     * Classic engine taken from the application; sendPrintAsync and printReading call its printer
     * test writes.
     */
    private GarderixClassicBTEngine classicBtEngine;
    /**
     * Device name shown as the printing dialog's message; it keeps the last name shown from one
     * print to the next.
     */
    private String devicename = "";
    /**
     * Profile whose records are listed; -1 when the launching intent carries no id, and every
     * query in the activity uses this value.
     */
    private int measurementProfileId;
    private ListView measurementDataByProfileListView;
    private MeasurementDataAdapter measurementDataAdapter;
    private ImageButton sendOffenImageButton;
    private ImageButton sendPDFImageButton;
    private ImageButton sendPrintImageButton;
    private ImageButton deleteMeasurementDataImageButton;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement_data);
        Intent intent = getIntent();
        measurementProfileId = intent.getIntExtra("measurementProfileId", -1);
        Log.v(TAG, "measurementProfileId: " + measurementProfileId);
        // The list and the place label are built after setContentView, because
        // updateMeasurementData looks up their views.
        updateMeasurementData();
        //Buttons
        sendOffenImageButton = (ImageButton) findViewById(R.id.sendOffenImageButton);
        if (sendOffenImageButton != null)
            sendOffenImageButton.setOnClickListener(this);
        sendPDFImageButton = (ImageButton) findViewById(R.id.sendPDFImageButton);
        if (sendPDFImageButton != null) sendPDFImageButton.setOnClickListener(this);
        sendPrintImageButton = (ImageButton) findViewById(R.id.sendPrintImageButton);
        if (sendPrintImageButton != null) sendPrintImageButton.setOnClickListener(this);
        deleteMeasurementDataImageButton =
                (ImageButton) findViewById(R.id.deleteMeasurementDataImageButton);
        if (deleteMeasurementDataImageButton != null)
            deleteMeasurementDataImageButton.setOnClickListener(this);
        hideButtons();
        mContext = getApplicationContext();
    }

    /**
     * Called when the adapter reports a selection; each button is touched only if findViewById
     * found it.
     */
    private void showButtons() {
        if (sendOffenImageButton != null) sendOffenImageButton.setVisibility(View.VISIBLE);
        if (sendPDFImageButton != null) sendPDFImageButton.setVisibility(View.VISIBLE);
        if (sendPrintImageButton != null) sendPrintImageButton.setVisibility(View.VISIBLE);
        if (deleteMeasurementDataImageButton != null)
            deleteMeasurementDataImageButton.setVisibility(View.VISIBLE);
    }

    private void hideButtons() {
    }

    /**
     * Disables all four actions while a task or print flow runs, so a second tap can't start
     * another; task onPostExecute methods and the ends of the print flow turn them back on.
     */
    private void enableButtons(boolean enable) {
        if (sendOffenImageButton != null) sendOffenImageButton.setEnabled(enable);
        if (sendPDFImageButton != null) sendPDFImageButton.setEnabled(enable);
        if (sendPrintImageButton != null) sendPrintImageButton.setEnabled(enable);
        if (deleteMeasurementDataImageButton != null) deleteMeasurementDataImageButton.setEnabled(enable);
    }

    /**
     * Both navigation-up overrides only log and defer to the base class.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Log.v(TAG, "getSupportParentActivityIntent");
        return super.getSupportParentActivityIntent();
    }

    @Override
    public void onCreateSupportNavigateUpTaskStack(TaskStackBuilder taskStackBuilder) {
        Log.v(TAG, "onCreateSupportNavigateUpTaskStack");
        super.onCreateSupportNavigateUpTaskStack(taskStackBuilder);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the cursor from the adapter when the screen is destroyed.
        if (measurementDataAdapter != null) measurementDataAdapter.changeCursor(null);
    }

    /**
     * Rebuilds the list from the database: it sets the place label, queries a fresh cursor for
     * measurementProfileId, replaces the adapter and attaches it to the list. onCreate and the
     * delete task both call it, so the list reflects the rows left after a delete.
     */
    private void updateMeasurementData() {
        Log.v(TAG, "updateMeasurementData");
        TextView measurementProfilePlaceTextView =
                (TextView) findViewById(R.id.measurementProfilePlaceTextView);
        if (measurementProfilePlaceTextView != null) {
            // The label stays unchanged when the id matches no profile.
            MeasurementProfile p = mAppEngine.getMeasurementProfileById(measurementProfileId);
            if (p != null) measurementProfilePlaceTextView.setText(p.getPlace());
        }
        Cursor measurementDataCursor =
                mAppEngine.getMeasurementDataByMeasurementProfileIdCursor(measurementProfileId);
        // The old adapter gives up its cursor before a new adapter is built around the new one.
        if (measurementDataAdapter != null) measurementDataAdapter.changeCursor(null);
        measurementDataAdapter =
                new MeasurementDataAdapter(this, measurementDataCursor, this,
                        null);
        measurementDataByProfileListView =
                (ListView) findViewById(R.id.measurementDataByProfileListView);
        if (measurementDataByProfileListView != null) {
            Log.v(TAG, "measurementDataByProfileListView valid");
            measurementDataByProfileListView.setAdapter(measurementDataAdapter);
            // Multiple choice lets several records be selected for one mail, PDF, print or delete.
            measurementDataByProfileListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            measurementDataByProfileListView.setOnItemClickListener(this);
        }
        hideButtons();
    }

    /**
     * Opens the detail screen for one record; the id travels in the extras bundle under
     * MEASUREMENT_DATA_ID.
     */
    private void showMeasurementDataDetailActivity(int rowid) {
        Log.v(TAG, "showMeasurementDataDetailActivity " + rowid);
        Intent intent = new Intent(this, MeasurementDataDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("MEASUREMENT_DATA_ID", rowid);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        Log.v(TAG, "onItemClick " + view + " " + index);
        MeasurementDataAdapter adapter = measurementDataAdapter;
        if (adapter != null)
            showMeasurementDataDetailActivity(adapter.getMeasurementDataIdByPosition(
                    index));
        else
            Log.e(TAG, "measurementDataAdapter invalid");
    }

    /**
     * Asks for confirmation; only the positive button starts deletion, and cancelling or backing
     * out leaves the data untouched.
     */
    private void showDeleteDialog() {
        Log.v(TAG, "showDeleteDialog");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_delete_measurement_data_title));
        alertDialogBuilder.setMessage(
                getResources().getString(R.string.dialog_delete_measurement_data_message))
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.button_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                deleteMeasurementDataAsync();
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Hands the adapter to the task, which reads the selection in the background; the list is
     * rebuilt in onPostExecute.
     */
    private void deleteMeasurementDataAsync() {
        Log.v(TAG, "deleteMeasurementDataAsync");
        (new DeleteMeasurementDataAsyncTask()).execute(measurementDataAdapter);
    }

    /**
     * Offers to mail an already created PDF; the positive listener captures fileName and passes it
     * to sendPDFMail.
     */
    private void showSendPDFDialog(final String fileName) {
        Log.v(TAG, "showDeleteDialog " + fileName);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PDF created");
        alertDialogBuilder
                .setMessage("you can preview the pdf before send it per email, or of course directly send it")
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(getResources().getString(R.string.button_send),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                sendPDFMail(fileName);
                            }
                        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shown by SendPDFAsyncTask when PDF creation returns no path.
     */
    private void showPDFFailureDialog() {
        Log.v(TAG, "showPDFFailureDialog ");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("PDF Creation");
        alertDialogBuilder
                .setMessage("Failed to create PDF, check storage space on device")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Builds the PDF mail: the body is the PDF mail text resource plus the user's contact info,
     * and the subject is the subject resource, prefixed with the profile place and a space when a
     * place exists. Both go with the file path to the attachment sender. Example: place "Site A"
     * gives a subject beginning "Site A ".
     */
    private void sendPDFMail(String pdfPath) {
        UserProfile userProfile = new UserProfile(this);
        String contactString = AbstractActivity.getContactInfoInString(this, userProfile);
        final String text =
                getResources().getString(R.string.mail_pdf_text) + contactString;
        MeasurementProfile measurementProfile =
                mAppEngine.getMeasurementProfileById(measurementProfileId);
        String titlePrefix = "";
        // A missing profile or a null place leaves the prefix empty, so the subject is the
        // resource text alone.
        if (measurementProfile != null && measurementProfile.getPlace() != null) {
            Log.v(TAG, "measurementProfile: " + measurementProfile.getPlace());
            titlePrefix = measurementProfile.getPlace() + " ";
        }
        final String subject =
                titlePrefix + getResources().getString(R.string.mail_pdf_subject);
        sendEmailWithAttachmentFileName(subject, text, pdfPath);
    }

    /**
     * Disables the buttons and shows the spinner before the background PDF build;
     * SendPDFAsyncTask.onPostExecute undoes both.
     */
    private void sendPDFAsync() {
        Log.v(TAG, "sendPDFAsync");
        setProgressBarIndeterminateVisibility(true);
        enableButtons(false);
        (new SendPDFAsyncTask()).execute(measurementDataAdapter);
    }

    /**
     * Device picker for Bluetooth classic printers. The device set is replaced; here it is only
     * checked for null in the item listener. The list adapter is created once and cleared on later
     * calls. A scan starts before the dialog appears, so found devices fill the list while it is
     * open.
     */
    private void showBlueToothPrinterDialog() {
        if (btDevices != null) {
            btDevices = null;
        }
        btDevices = new HashSet<BluetoothDevice>();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.bluetooth_select_device_dialog_title) + "\nType : Classic BT");
        if (bluetoothDevicesArrayAdapter == null) {
            bluetoothDevicesArrayAdapter =
                    new BluetoothListAdapter(this, android.R.layout.select_dialog_singlechoice);

        } else {
            bluetoothDevicesArrayAdapter.clear();
        }
        scannerIntf.startBluetoothScan();
        // Cancel empties the list, stops the scan and gives the buttons back, since no print
        // follows.
        builder.setNegativeButton(getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        bluetoothDevicesArrayAdapter.clear();
                        scannerIntf.stopBluetoothScan();
                        dialog.dismiss();
                        enableButtons(true);
                    }
                });

        builder.setPositiveButton(getResources().getString(R.string.button_discovery),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // Choosing a device stores it in connectBtDevice, shows the connecting progress and stops
        // scanning, then waits 6000 ms before connecting.
        builder.setAdapter(bluetoothDevicesArrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (btDevices != null) {
                    BluetoothDevice item = bluetoothDevicesArrayAdapter.getItem(
                            which);
                    connectBtDevice = item;
                    showProgressDialog();
                    scannerIntf.stopBluetoothScan();

                    // Give some time to the ProgressDialog to get shown
                    Handler h = new Handler();
                    Runnable connectRunnable = new Runnable() {

                        @Override
                        public void run() {
                            Log.v(TAG, "Printer: connectRunnable");
                            // Starts the connection, then checks its state once a second through a
                            // handler on the same thread.
                            garderixEngine.connectBluetooth(connectBtDevice);
                            final Handler checkStatusHandler = new Handler();
                            final Runnable checkStatusRunnable = new Runnable() {

                                private long time = 0;

                                @Override
                                public void run() {
                                    // Keeps polling while the engine reports not connected but
                                    // still connecting. time only grows by 1000 per round for the
                                    // log, so the third round logs 3000. Polling stops once the
                                    // engine is connected or no longer connecting.
                                    if (!garderixEngine.isBluetoothConnected() &&
                                            ((GarderixClassicBTEngine) garderixEngine).isBluetoothConnecting()) {
                                        time += 1000;
                                        System.out.println("Waiting for connection... " + time);
                                        checkStatusHandler.postDelayed(this, 1000);
                                    } else {
                                        // Only an established connection clears the list, stops
                                        // scanning, closes the connecting dialog and prints; the
                                        // buttons are re-enabled whether or not it connected.
                                        if (garderixEngine.isBluetoothConnected()) {
                                            bluetoothDevicesArrayAdapter.clear();
                                            scannerIntf.stopBluetoothScan();
                                            closeProgressDialog();
                                            invokePrint();
                                        }
                                        enableButtons(true);
                                    }
                                }
                            };
                            checkStatusHandler.postDelayed(checkStatusRunnable, 1000);
                        }
                    };
                    h.postDelayed(connectRunnable, 6000);

                } else {
                    Log.e(TAG, "btDevices invalid");
                }
            }
        });
        AlertDialog alert = builder.show();
        // Override the Discovery button action to keep the dialog open
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.v(TAG, "onClick discoveryButton override");
                        setProgressBarIndeterminateVisibility(true);
                        // Scan for more devices
                        scannerIntf.scanMoreDevices();
                    }
                });
    }

    /**
     * Picks the name for the printing dialog. A chosen device's name is used when it has one. The
     * name stored in settings is used when no device was chosen. Otherwise the earlier name stays,
     * or for the first print, the unknown-device text.
     */
    private void showPrintingProgressDialog() {
        Log.v(TAG, "showPrintingProgressDialog");
        String unknownDeviceName = getResources().getString(R.string.text_unknown_device);
        if (devicename == "") {
            devicename = unknownDeviceName;
        }
        if (connectBtDevice != null) {
            if(connectBtDevice.getName()!=null)
            {
                devicename = connectBtDevice.getName();

            }
        }
        else {
            devicename = garderixEngine.getSettingsEngine().getBluetoothDeviceName();

        }
        // Indeterminate dialog that stays up until invokePrint's closing timer fires.
        printerConnectingDialog =
                ProgressDialog.show(this, "Printing measurement on...", devicename, true);

    }

    private void closePrintingProgressDialog() {
        Log.v(TAG, "closePrintingProgressDialog");
        if (printerConnectingDialog != null) {
            printerConnectingDialog.dismiss();
            printerConnectingDialog = null;
        }
    }

    /**
     * Works out how to reach a printer and records what it found in flags. btOff is set when the
     * system adapter or the engine reports Bluetooth off. isPrinter is set when the engine is
     * already connected to a printer, and resetPrinter when that printer fails a test write.
     * warnDisconnect is set when the connected device is not a printer, or the engine is not a
     * classic one.
     */
    private void sendPrintAsync() {
        Log.v(TAG, "sendPrintAsync");
        setProgressBarIndeterminateVisibility(true);
        boolean isPrinter = false;
        boolean resetPrinter = false;
        boolean btOff = false;
        boolean warnDisconnect = false;
        enableButtons(false);
        // The application holds one Bluetooth engine shared across screens; one is created here if
        // none exists yet.
        GarderixApplication application = (GarderixApplication) getApplicationContext();

        //Bluetooth Item
        garderixEngine = application.getGarderixBlEngine();
        if (garderixEngine == null) {
            setupBluetoothPrinter(application);
        }
        System.out.println("Classic:" + (garderixEngine instanceof GarderixClassicBTEngine));
        // The system adapter is checked first; the engine's own checkBluetoothOn is asked only for
        // a classic engine.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            //Bluetooth Classic specific start
            if (garderixEngine instanceof GarderixClassicBTEngine) {
                scannerIntf = (BluetoothScannerIntf) garderixEngine;
                if (scannerIntf.checkBluetoothOn() == true) {
                    // Not connected leaves every flag false, so the branch below resets the link
                    // or opens the picker.
                    if (application.getGarderixBlEngine().isBluetoothConnected()) {
                        classicBtEngine = (GarderixClassicBTEngine) application.getGarderixBlEngine();
                        System.out.println("Blue:true printer:" + classicBtEngine.getIsPrinter());
                        if (classicBtEngine.getIsPrinter()) {
                            isPrinter = true;
                            try {
                                // Test write to the connected printer; an IOException marks the
                                // link as unusable, and the printer is rebuilt instead of printed
                                // to.
                                classicBtEngine.testPrinterConnection("                                ");
                            } catch (IOException e) {
                                resetPrinter = true;
                            }
                        } else {
                            warnDisconnect = true;
                        }
                    }
                } else {
                    btOff = true;
                }
            } else {
                warnDisconnect = true;
            }
        } else {
            btOff = true;
        }

        System.out.println("Flags:" + (isPrinter || warnDisconnect) + ":" + isPrinter + ":" + warnDisconnect);
        // Bluetooth off: opens the system Bluetooth settings and gives the buttons back; nothing
        // prints on this tap.
        if (btOff) {
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction("android.settings.BLUETOOTH_SETTINGS");
            startActivity(intentOpenBluetoothSettings);
            enableButtons(true);
        } else {
            if (isPrinter) {
                if (!resetPrinter) {
                    // A printer that passed the test becomes the delegate, and the selection
                    // prints at once.
                    delegate = classicBtEngine;
                    invokePrint();
                    enableButtons(true);
                } else {
                    resetBluetoothPrinter(application);
                }
            } else if (warnDisconnect) {

                // Connected to something that is not a printer: asks before dropping that link. OK
                // resets the engine and opens the picker; Cancel keeps the link and re-enables the
                // buttons.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(
                        getResources().getString(R.string.print_disconnect_device_title));
                alertDialogBuilder.setMessage(
                        getResources().getString(R.string.print_disconnect_device_msg))
                        .setCancelable(true)
                        .setNegativeButton(getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        enableButtons(true);
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        resetBluetoothPrinter(application);
                                    }
                                });
                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            } else if (delegate == null) {
                // the engine of another screen: it lists the devices found there, and this screen
                // has no printer link of its own
                resetBluetoothPrinter(application);
            } else {
                // An engine and a delegate exist but nothing is connected, so only the picker is
                // needed.
                showBlueToothPrinterDialog();
            }
        }
    }

    /**
     * Order matters: the old engine is torn down first and a new one is registered. Only then does
     * the picker start scanning through the new scannerIntf.
     */
    private void resetBluetoothPrinter(GarderixApplication application) {
        cleanBluetoothPrinter();
        setupBluetoothPrinter(application);
        showBlueToothPrinterDialog();
    }

    /**
     * Stops measurement, stops Bluetooth and disconnects before dropping the engine, both here and
     * in the application, so the next print request builds a fresh one. Does nothing when no
     * engine is held.
     */
    private void cleanBluetoothPrinter() {
        if (garderixEngine == null) return;
        garderixEngine.stopMeasurement();
        garderixEngine.stopBluetooth();
        garderixEngine.disconnectBluetooth();
        garderixEngine = null;
        GarderixApplication application = (GarderixApplication) getApplicationContext();
        if (application != null)
            application.setGarderixBlEngine(null);
    }

    /**
     * Turns automatic Bluetooth connect off in the settings before creating the engine. It then
     * publishes the engine to the application and points scannerIntf, classicBtEngine and delegate
     * at it, so the picker and the print helpers use the same object.
     */
    private void setupBluetoothPrinter(GarderixApplication application) {
        SettingsEngine mSettingsEngine = mAppEngine.getSettingsEngine();
        mSettingsEngine.setAutoBluetoothConnect(false);

        //Bluetooth Logic
        garderixEngine = new GarderixClassicBTEngine(this, this, mSettingsEngine, mAppEngine,
                Boolean.valueOf(true));
        scannerIntf = (BluetoothScannerIntf) garderixEngine;
        application.setGarderixBlEngine(garderixEngine);
        classicBtEngine = (GarderixClassicBTEngine) application.getGarderixBlEngine();
        delegate = classicBtEngine;
    }

    /**
     * Prints every selected record with staggered timing. For the record at index i, a handler
     * waits 4000 ms and renders the chart, whose JPEG is written 3000 ms later. A Timer then fires
     * printReading after i*10000+5000 ms. Example: two records have their charts saved at about 7
     * s and print at about 9 s and 19 s. The progress dialog closes at sel.size()*10000, here
     * 20000 ms.
     */
    private void invokePrint() {
        showPrintingProgressDialog();

        ArrayList<Integer> sel = measurementDataAdapter.getSelectedMeasurementData();
        if (sel != null) {
            for (int i = 0; i < sel.size(); i++) {
                Log.v(TAG, "selectedMeasurementData id: " + sel.get(i));
                final MeasurementData m = mAppEngine.getMeasurementDataById(sel.get(i));
                if (m != null) {
                    final int index = i;
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveChartBitmap(m);
                            // Each record gets its own Timer thread, cancelled after its single
                            // run, so printReading runs off the UI thread.
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {

                                @Override
                                public void run() {
                                    Log.v(TAG, "Sending data to print...");
                                    printReading(m);
                                    timer.cancel();

                                }
                            };
                            // The delay grows by 10 s per record so receipts go to the printer one
                            // after another; the 5 s base leaves room for the chart's 3 s save
                            // delay before printReading looks for the file.
                            timer.schedule(task, index * 10 * 1000 + 5000);
                        }
                    }, 4000);


                } else {
                    Log.e(TAG, "m invalid");
                }
            }

            // Closes the progress dialog once the printing window of 10 s per record has passed; a
            // null selection schedules neither prints nor this close.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "Done printing, closing dialog");
                    closePrintingProgressDialog();

                }
            }, sel.size() * 10000);
        }
    }

    /**
     * Pads toward a 28-position line. totalBytes counts the content plus two for the hex code, and
     * one "32" is appended per missing position, then one more. Example: 10 characters give
     * totalBytes 12, so 16 padding appends plus the final one.
     */
    public void printContentAddRaw(String content, String hexCode) {
        int contentLength = content.length();

        printRAW(new byte[] { });

        content += hexToDecimal(hexCode);

        //Pad with space if its less than 28 byte
        int totalBytes = contentLength + 2;//Adding hex code to total bytes.
        if (totalBytes < 28) {
            int padSize = 28 - totalBytes;
            for (int i = 0; i < padSize; i++) {
                //Adding space as a hex value. ASCII Value of Space is 32 (Decimal)
                content += "32";
            }
        }

        content += "32";

        //Print the content
        printText(content);

        printRAW(new byte[] { });
    }

    /**
     * Both bold helpers send a style command and then the text without resetting; printReading
     * follows them with resetFont.
     */
    public void printBoldBig(String s) {
        delegate.sendRawDataToPrinter(new byte[] { });
        printText(s);
    }

    public void printBoldMedium(String s) {
        delegate.sendRawDataToPrinter(new byte[] { });
        printText(s);
    }

    /**
     * Prints a title in the medium bold style, followed by extra raw bytes only when they are
     * non-null and non-empty, then restores the normal font.
     */
    public void printBoldMediumContent(String title, byte[] additionalData) {
        printRAW(new byte[] { });
        printBoldMedium(title);
        if (additionalData != null && additionalData.length > 0)
            printRAW(additionalData);
        resetFont();
    }

    /**
     * Does what printBoldMediumContent does, then fills the line with 26 minus floor(1.5 × title
     * length) spaces. Example: a 6-character title counts 9 and gets 17 spaces, and a 5-character
     * one counts floor(7.5)=7 and gets 19. Titles of 18 or more characters get no spaces.
     */
    public void printEVDContent(String title, byte[] additionalData) {
        printRAW(new byte[] { });
        printBoldMedium(title);
        if (additionalData != null && additionalData.length > 0)
            printRAW(additionalData);
        resetFont();
        int charLength = title.length();
        double numberOfSpaceDouble = ((1.0 * charLength * 1.5));
        numberOfSpaceDouble = 26 - Math.floor(numberOfSpaceDouble);
        int numberOfSpace = (int) numberOfSpaceDouble;
        String spacing = "";
        for (int i = 0; i < numberOfSpace; i++) {
            spacing += " ";
        }
        printNormal(spacing);
        printRAW(new byte[] { });
    }

    /**
     * setZeroLineSpacing and resetLineSpacing are called as a pair around printImage in
     * printReading.
     */
    public void setZeroLineSpacing() {
        delegate.sendRawDataToPrinter(new byte[] { });
    }

    public void resetLineSpacing() {
        delegate.sendRawDataToPrinter(new byte[] { });
    }

    public void printNextLine() {
        printText("\n\r");
    }

    /**
     * Prints body text in the language chosen in preferences. The stored string is parsed as an
     * int and defaults to "0". German and Polish switch the printer's character set, print, and
     * switch back to English, so later calls start from English. A value matching none of the
     * three languages prints nothing, and a non-numeric value makes Integer.valueOf throw.
     */
    public void printNormal(String s) {
        int language = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "0"));
        System.out.println("Language:" + language);
        if (language == SettingsActivity.LANGUAGE_ENGLISH) {
            printText(s);
        } else if (language == SettingsActivity.LANGUAGE_GERMAN) {
            setCharacterSet(new byte[] { 19 });
            printNormalGerman(s);
            setCharacterSetToEnglish();
        } else if (language == SettingsActivity.LANGUAGE_POLISH) {
            setCharacterSet(new byte[] { 18 });
            printNormalPolish(s);
            setCharacterSetToEnglish();

        }
    }

    public void printNormalGerman(String s) {
        printRAW(s.getBytes(Charset.forName("")));
    }

    public void printNormalPolish(String s) {
        printRAW(s.getBytes(Charset.forName("")));
    }

    public void resetFont() {
        delegate.sendRawDataToPrinter(new byte[] { });
    }

    public void resetPrinter() {
        delegate.sendRawDataToPrinter(new byte[] { });
    }

    /**
     * Wraps the text in raw commands before and after; the text itself goes unchanged through
     * sendDataToPrinter.
     */
    public void printContentBold(String s) {
        delegate.sendRawDataToPrinter(new byte[] { });
        delegate.sendRawDataToPrinter(new byte[] { });
        delegate.sendRawDataToPrinter(new byte[] { });
        delegate.sendDataToPrinter(s);
        delegate.sendRawDataToPrinter(new byte[] { });
        delegate.sendRawDataToPrinter(new byte[] { });
    }

    /**
     * Builds a boxed row as text: left border, "32" and the space string come first. For s shorter
     * than 27 characters, s follows with (27 − length) filler positions added two at a time, plus
     * one "32" when that count is even. Example: length 20 gives 7, four rounds; length 21 gives
     * 6, three rounds and the extra "32". Strings of 27 or more characters are left out entirely.
     */
    public String formatDataInBox(String s, String space, String leftBorder, String rightBorder) {
        System.out.print("Format String:::::::: " + s);
        int charLength = s.length();
        //Borders
        String ss = leftBorder + "32";
        ss += space;

        if (charLength < 27) {
            int numberOfSpace = (28 - charLength) - 1;
            ss += s;
            for (int i = 0; i < numberOfSpace; i = i + 2) {
                ss += "32";
                ss += space;
            }
            if (numberOfSpace % 2 == 0) {
                ss += "32";
            }
        }
        //Borders
        ss += rightBorder;

        System.out.println("Format String:" + ss);
        return ss;
    }

    /**
     * Prints a header, two blank content rows and a footer, giving an empty box under the header
     * text.
     */
    public void createEmptyBox(String headerText) {
        printHeader(headerText);
        printNextLine();
        printContent(" ");
        printNextLine();
        printContent(" ");
        printNextLine();
        printFooter();
    }

    /**
     * Prints the header text and fills out to 26 positions with pairs of 0xc4 and 32, plus a
     * trailing 32 when the gap is odd. Example: 20 characters leave 6, three pairs; 19 leave 7,
     * three pairs and a final 32. Text longer than 26 characters makes remainingSpace negative,
     * and the array allocation throws.
     */
    public void printHeader(String headerText) {
        printRAW(new byte[] { });

        printNormal(headerText);

        int charCount = headerText.length();
        int totalCharLength = 26;
        int remainingSpace = totalCharLength - charCount;
        byte[] spacingArray = new byte[remainingSpace];
        int index = 0;
        for (int i = 0; i < remainingSpace / 2; i++) {
            spacingArray[index] = (byte) 0xc4;
            spacingArray[index + 1] = (byte) 32;
            index += 2;
        }

        if (remainingSpace % 2 == 1) {
            spacingArray[index] = (byte) 32;
        }
        printRAW(spacingArray);
        printRAW(new byte[] { });
    }

    /**
     * Pads s with spaces to 28 characters before printing it in the chosen language; "abc" gains
     * 25 spaces, and text of 28 or more characters is printed unpadded.
     */
    public void printContent(String s) {
        printRAW(new byte[] { });

        int totalSpace = 28;

        int charLength = s.length();
        int remainingSpace = totalSpace - charLength;

        String spacer = "";
        for (int i = 0; i < remainingSpace; i++) {
            spacer += " ";
        }

        s += spacer;

        printNormal(s);
        printRAW(new byte[] { });
    }

    /**
     * Splits contents into two rows so that it can be displayed in GPS Text formats
     */
    public void printGPSContent(String latOrLongValue) {
        // Pads to 28 characters like printContent, then prints the first two elements of the
        // split, each followed by raw bytes.
        printRAW(new byte[] { });

        int totalSpace = 28;

        int charLength = latOrLongValue.length();
        int remainingSpace = totalSpace - charLength;

        String spacer = "";
        for (int i = 0; i < remainingSpace; i++) {
            spacer += " ";
        }

        latOrLongValue += spacer;

        String[] words = latOrLongValue.split("", 0);
        printNormal(words[0]);
        printRAW(new byte[] { });
        printNormal(words[1]);
        printRAW(new byte[] { });
    }

    /**
     * Closes a box; printReading pairs each printHeader(text) with one printFooter.
     */
    public void printFooter() {
        printRAW(new byte[] { });
    }

    public void print12Characters() {
        printRAW(new byte[] { });
    }

    public void printLines() {
        printRAW(new byte[] { });
    }

    public void printHeader() {
        printRAW(new byte[] { });
    }

    /**
     * Text goes through sendDataToPrinter and byte arrays through sendRawDataToPrinter, both on
     * delegate, so delegate must be set first.
     */
    private void printText(String s) {
        delegate.sendDataToPrinter(s);
    }

    private void printRAW(byte[] data) {
        delegate.sendRawDataToPrinter(data);
    }

    private void setupPrintMode() {
        delegate.sendRawDataToPrinter(new byte[] { });
        setCharacterSet(new byte[] { 1 });
    }

    /**
     * Sends a three-byte command whose first two bytes are fixed and whose last is ch[0]; further
     * elements are ignored, and an empty array throws.
     */
    private void setCharacterSet(byte[] ch) {
        byte[] ab = new byte[3];
        ab[0] = 27;
        ab[1] = 116;
        ab[2] = ch[0];
        delegate.sendRawDataToPrinter(ab);
    }

    private void setCharacterSetToEnglish() {
        delegate.sendRawDataToPrinter(new byte[] { });
    }

    /**
     * Builds the same three-byte command as setCharacterSet.
     */
    private void setCharacterSetToDefault(byte[] ch) {
        byte[] ab = new byte[3];
        ab[0] = 27;
        ab[1] = 116;
        ab[2] = ch[0];
        delegate.sendRawDataToPrinter(ab);
    }

    /**
     * Prints an image file: decodes it, shrinks any bitmap wider than 384 pixels to width 384 and
     * height bmpHeight*384/bmpWidth, converts it to printer bytes and sends each chunk in order.
     * Example: the 1080×1080 chart becomes 384×384, and a 1200×600 image 384×192. An empty path
     * only logs.
     */
    public void printImage(String imgPath, boolean bCenter) {
        if (TextUtils.isEmpty(imgPath)) {
            DebugLog.LogD("imgpath is empty.");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        if (bmpWidth > 384) { //58mm
            bitmap = LibUtil.setImgSize(bitmap, 384,  // 58mm
                    bmpHeight * 384 / bmpWidth, bmpWidth, bmpHeight);
        }

        try {
            PrinterWriter printerWriter = new PrinterWriter58mm(384, 384); // 58mm
            if (bCenter) {
                printerWriter.setAlignCenter();
            }
            ArrayList<byte[]> datas = printerWriter.getImageByte(bitmap);
            try {
                // The writer's closing bytes are appended after the image chunks; a
                // NullPointerException there is printed, and the image chunks are still sent.
                datas.add(printerWriter.getDataAndClose());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (datas == null) {
                DebugLog.LogD("imgpath is empty, datas is null, maybe is TFCard");
                return;
            }

            for (byte[] bt : datas) {
                delegate.sendRawDataToPrinter(bt);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the record's date as day.month.year with 24-hour time and seconds, in the default
     * locale.
     */
    public String getDate(MeasurementData m) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dateFormat.format(m.getDate());
    }

    /**
     * Picks two description strings: the MFG pair for the 15 kg head type and the LFG pair
     * otherwise. They are joined with | and split on a literal |, so a | inside either resource
     * would yield more lines.
     */
    public String[] getDescription(MeasurementData measurementData) {
        String text;
        if (measurementData.getHeadType() == SettingsEngine.HEAD_TYPE_15KG) {
            text = getResources().getString(R.string.description_MFG1) + "|" + getResources().getString(R.string.description_MFG4);
        } else {
            text = getResources().getString(R.string.description_LFG1) + "|" + getResources().getString(R.string.description_LFG4);
        }
        return text.split("\\|");
    }

    /**
     * Renders the record's chart once into external storage as GardeRix/<date millis>.jpg, the
     * file printReading looks for. If the file already exists, nothing is drawn. The chart is laid
     * out in a white layout and drawn into a 1080×1080 bitmap on the calling thread; a Timer
     * writes the JPEG 3000 ms later.
     */
    public void saveChartBitmap(MeasurementData m) {

        String root = Environment.getExternalStorageDirectory().getPath() + "/GardeRix";
        final File folder = new File(root);
        final String imageFileName = m.getDateMilliString() + ".jpg";
        System.out.println("Image File Name: " + imageFileName);
        final File file = new File(folder, imageFileName);
        if (file.exists()) {
            return;
        }
        final MeasurementDataChartView chartView = new MeasurementDataChartView(this, m, true);
        chartView.setForPrint(true);
        chartView.setMinimumHeight(1080);
        chartView.setMinimumWidth(1080);
        chartView.setDrawingCacheEnabled(true);
        //Creating a bitmap
        Bitmap bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final LinearLayout chartLayout = new LinearLayout(this);
        chartLayout.setBackgroundColor(Color.WHITE);
        chartLayout.addView(chartView);
        chartLayout.measure(canvas.getWidth(), canvas.getHeight());
        chartLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());

        //Rendering the Graph in layout
        chartLayout.draw(canvas);
        //save
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                String root = Environment.getExternalStorageDirectory().getPath() + "/GardeRix";
                Bitmap resizeBitmap;
                File folder = new File(root);
                folder.mkdirs();
                final String imageFileName = m.getDateMilliString() + ".jpg";
                final File file = new File(folder, imageFileName);
                Log.v(TAG, "Saved File Path:" + file.getAbsolutePath());
                FileOutputStream out;

                //Scaling it
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    int newWidth = (int) Math.abs((1080 * ((float) bitmap.getWidth() / (float) bitmap.getHeight())));
                    resizeBitmap =
                            Bitmap.createScaledBitmap(bitmap, 1080, newWidth, true);
                } else {
                    int newWidth = (int) Math.abs((1080 * ((float) bitmap.getWidth() / (float) bitmap.getHeight())));
                    resizeBitmap =
                            Bitmap.createScaledBitmap(bitmap, newWidth, 1080, true);

                }

                try {
                    out = new FileOutputStream(file);

                    // JPEG at quality 100. A FileNotFoundException is only printed and leaves no
                    // file, so printReading then prints without the chart.
                    resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                            out);
                    //Flushing the content
                    out.flush();
                    out.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Releases the view's drawing cache and ends the one-shot timer thread after the
                // write.
                chartView.setDrawingCacheEnabled(false);
                chartView.destroyDrawingCache();
                timer.cancel();
            }
        };
        //schedule(task, delay)
        timer.schedule(task, 3000);
    }

    /**
     * Maps a device number to a model name. Null or fewer than 4 characters gives an empty name.
     * Otherwise the first two characters are dropped and the rest is parsed as an int, so
     * non-digits there make parseInt throw. Only values above 2511 give the non-empty name:
     * "AB2600" gives 2600 and that name, while "AB2000" gives "".
     */
    private String getDeviceModelName(String deviceId) {
        String deviceModel = "";
        if (deviceId == null || deviceId.length() < 4) {
            return deviceModel;
        }
        deviceId = deviceId.substring(2);
        int deviceIdInInt = Integer.parseInt(deviceId);
        if (deviceIdInInt > 2511) {
            deviceModel = "4000 STREAM"; // device model name based on device Serial number
        } else if (deviceIdInInt > 2513 || deviceIdInInt < 1714) {
            deviceModel = ""; // device model name based on device Serial number
        } else {
            deviceModel = "";
        }
        return deviceModel;
    }

    /**
     * Prints one record as a full receipt. All fields are gathered first. The order is: device
     * header, head type and descriptions, date, place title, a GPS box when either coordinate is
     * set, the EVD box, then the chart with its max value when the JPEG exists. Then come the
     * three readings with speeds, averages and SV, and boxes for input, weather, project, soil,
     * layer and measurer. It runs on a Timer thread started by invokePrint.
     */
    private void printReading(MeasurementData measurementData) {
        MeasurementProfile measurementProfile = measurementData.getMeasurementProfile();
        UserProfile userProfile = new UserProfile(this);
        Locale locale = new Locale("");
        Context context = getBaseContext();
        String soilTypeName = measurementProfile.getSoilTypeInString(context);
        String layerName = measurementProfile.getLayerInString(context);
        String weather = measurementData.getWeather();
        String date = getDate(measurementData);
        String gpsLat = measurementData.getGpsLatitudeInPDFString(locale);
        // A coordinate of exactly 0.0 counts as no GPS fix and is blanked, which also decides
        // whether the GPS box prints.
        if (measurementData.getGpsLatitude() == 0.0) {
            gpsLat = "";
        }
        String gpsLong = measurementData.getGpsLongitudeInPDFString(locale);
        if (measurementData.getGpsLongitude() == 0.0) {
            gpsLong = "";
        }
        String evdResult = "" + measurementData.getEvdResultToPrint(locale);
        String vdm = measurementData.getVDMString(measurementData);
        String customer = measurementProfile.getCustomer();
        System.out.println("Customer Name" + customer);
        // An undefined customer blanks customer, layer and soil type together; place is checked on
        // its own below.
        if (customer.equalsIgnoreCase("undefined")) {
            customer = "";
            layerName = "";
            soilTypeName = "";
        }
        String place = measurementProfile.getPlace();
        if (place.equalsIgnoreCase("undefined")) {
            place = "";
        }
        String deviceId = measurementData.getDeviceId();
        // Keeps the last six characters of the device id, so shorter ids throw
        // StringIndexOutOfBoundsException; getDeviceModelName then reads the last four of these.
        String deviceNumber = "" + deviceId.substring(deviceId.length() - 6); //returns device number
        String measurementMadeBy =
                userProfile.getTitle() + " " + userProfile.getFirstName() + " " + userProfile.getLastName();
        String avgDepressionValue = measurementData.getAverageDepressionValueInString(
                getResources().getConfiguration().locale);
        String avgSpeedValue = measurementData.getAverageSpeedValueInString(
                getResources().getConfiguration().locale);

        String headType = measurementData.getLFGorMFG(measurementData);
        // The record must hold at least three measurements; the three reading rows below print
        // get(0), get(1) and get(2).
        String readingOne =
                measurementData.getMeasurements().get(0).getmValueInString(getResources().getConfiguration().locale);
        String readingTwo =
                measurementData.getMeasurements().get(1).getmValueInString(getResources().getConfiguration().locale);
        String readingThree =
                measurementData.getMeasurements().get(2).getmValueInString(getResources().getConfiguration().locale);
        // The maximum depression is divided by 11.0 and shown with 2 to 3 fraction digits: a
        // maximum of 5.5 prints as 0.50, and one of 1.358 (0.12345…) as 0.123.
        Double maxValueInDouble = measurementData.getMaxDepressionValue() / 11.0;
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setMinimumFractionDigits(2);
        String maxValue = numberFormat.format(maxValueInDouble);
        String sv = measurementData.getSVValueInString(getResources().getConfiguration().locale);
        String speed1 =
                measurementData.getMeasurements().get(0).getSpeedInString(getResources().getConfiguration().locale);
        String speed2 =
                measurementData.getMeasurements().get(1).getSpeedInString(getResources().getConfiguration().locale);
        String speed3 =
                measurementData.getMeasurements().get(2).getSpeedInString(getResources().getConfiguration().locale);

        String[] descriptions = getDescription(measurementData);
        String root = Environment.getExternalStorageDirectory().getPath() + "/GardeRix";
        File folder = new File(root);
        final String imageFileName = measurementData.getDateMilliString() + ".jpg";
        final File file = new File(folder, imageFileName);

        byte[] test = new byte[] { };
        // Printer state, character set and font are set before the first line, so each receipt
        // starts from the same state regardless of the previous one.
        resetPrinter();
        byte[] japneseCharSet = new byte[] { 0x00 };
        setCharacterSet(japneseCharSet);
        resetFont();

        String deviceName = getDeviceModelName(deviceNumber); //returns device model name according to serial number
        printBoldBig("GARDERIX");
        printNextLine();
        printBoldBig(deviceName);
        printNextLine();
        resetFont();
        printNormal(deviceNumber);
        printNextLine();
        printNormal(headType);
        printNextLine();
        printNextLine();
        for (int i = 0; i < descriptions.length; i++) {
            printNormal(descriptions[i]);
            printNextLine();
        }
        printNextLine();
        printNormal(getResources().getString(R.string.pdf_measurement_date));
        printNextLine();
        printNormal(date);
        printNextLine();
        printNextLine();
        printNormal(getResources().getString(R.string.print_profile_place));
        if (!gpsLat.equalsIgnoreCase("") || !gpsLong.equalsIgnoreCase("")) {
            printNextLine();
            printHeader(getResources().getString(R.string.gps_position));
            printNextLine();
            printGPSContent(gpsLat);
            printNextLine();
            printGPSContent(gpsLong);
            printNextLine();
            printFooter();
        }
        printNextLine();
        printNextLine();
        printHeader("");
        printNextLine();
        // The EVD result is printed in the medium bold style with one extra raw byte, then padded
        // with the spaces printEVDContent computes.
        printEVDContent(evdResult, new byte[] { (byte) 0xfd });
        printNextLine();
        printContent("  " + vdm);
        printNextLine();
        printFooter();
        printNextLine();

        printNextLine();
        // The chart is printed only if saveChartBitmap has written its JPEG by now; line spacing
        // is zeroed around the image and restored after it.
        if (file.exists()) {
            setZeroLineSpacing();
            printImage(file.getAbsolutePath(), true);
            resetLineSpacing();
            resetFont();
            printNextLine();
            printNormal("" + maxValue + "");
            printNextLine();
            printNextLine();
        }
        printLines();
        printNextLine();
        printNormal("");
        printNextLine();
        printNormal("  4:       " + readingOne + "        " + speed1);
        printNextLine();
        printNormal("  5:       " + readingTwo + "        " + speed2);
        printNextLine();
        printNormal("  6:       " + readingThree + "        " + speed3);
        printNextLine();
        printLines();
        printNextLine();

        String averagesLine = "        " + avgDepressionValue + "        " + avgSpeedValue;
        printNormal("  ");
        printRAW(test);
        printNormal(averagesLine);
        printNextLine();
        printNormal("" + sv + "");
        printNextLine();

        printNextLine();

        createEmptyBox(context.getResources().getString(R.string.print_input));
        printNextLine();
        printNextLine();
        printHeader(context.getResources().getString(R.string.pdf_weather));
        printNextLine();
        printContent(weather);
        printNextLine();
        printContent(" ");
        printNextLine();
        printFooter();
        printNextLine();

        printNextLine();
        printHeader(context.getResources().getString(R.string.pdf_building_project));
        printNextLine();
        printContent(customer);
        printNextLine();
        if ("" != "") {
            printContent("");
            printNextLine();
        }
        printContent(place);
        printNextLine();
        printFooter();
        printNextLine();

        printNextLine();
        printHeader(context.getResources().getString(R.string.pref_measurement_profile_soil_type));
        printNextLine();
        printContent(soilTypeName);
        printNextLine();
        printContent(" ");
        printNextLine();
        printFooter();

        printNextLine();
        printNextLine();
        printHeader(context.getResources().getString(R.string.pref_measurement_profile_layer));
        printNextLine();
        printContent(layerName);
        printNextLine();
        printContent(" ");
        printNextLine();
        printFooter();
        printNextLine();
        printNextLine();
        printHeader(context.getResources().getString(R.string.pdf_measurement_by_name));
        printNextLine();
        printContent(measurementMadeBy);
        printNextLine();
        printContent(" ");
        printNextLine();
        printFooter();
        printNextLine();
        printNextLine();
        printNextLine();
        printNextLine();

        // A final test write after the receipt checks the link. On failure the user is told and
        // the engine is torn down, so the next print request builds a new one.
        try {
            classicBtEngine.testPrinterConnection("");
        } catch (IOException e) {
            // Printing runs on a timer thread, the toast has to be shown on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MeasurementDataActivity.this, getResources().getString(
                            R.string.bluetooth_connection_failed_dialog_title), Toast.LENGTH_SHORT).show();
                }
            });
            cleanBluetoothPrinter();
        }
    }

    /**
     * Disables the buttons and shows the spinner; SendOffenAsyncTask.onPostExecute restores both
     * once the mail is prepared.
     */
    private void sendOffenAsync() {
        Log.v(TAG, "sendOffenAsync");
        enableButtons(false);
        setProgressBarIndeterminateVisibility(true);
        (new SendOffenAsyncTask()).execute(measurementDataAdapter);
    }

    /**
     * Adapter callback when a row becomes selected; reveals the action buttons.
     */
    @Override
    public void measurementDataSelected() {
        Log.v(TAG, "measurementDataSelected");
        showButtons();
    }

    @Override
    public void measurementDataUnselected() {
        Log.v(TAG, "measurementDataUnselected");
        hideButtons();
    }

    /**
     * Shared handler for all four buttons. With nothing selected it only shows a toast; otherwise
     * it dispatches on the view id. super.onClick runs in both cases.
     */
    @Override
    public void onClick(View view) {
        Log.v(TAG, "onClick");
        ArrayList<Integer> sel = measurementDataAdapter.getSelectedMeasurementData();
        if (sel != null && sel.size() > 0) {
            if (view.getId() == R.id.sendOffenImageButton) {
                sendOffenAsync();
            } else if (view.getId() == R.id.sendPDFImageButton) {
                sendPDFAsync();
            } else if (view.getId() == R.id.sendPrintImageButton) {
                sendPrintAsync();
            } else if (view.getId() == R.id.deleteMeasurementDataImageButton) {
                showDeleteDialog();
            }
        } else {
            Toast.makeText(this,
                    getResources().getString(R.string.toast_choose_measurement_data),
                    Toast.LENGTH_SHORT).show();
        }
        super.onClick(view);
    }

    private byte[] hexToDecimal(String hexCode) {
        return new byte[] { (byte) 0 };
    }

    /**
     * Collects the selected records in the background, skipping ids that no longer load, and has
     * the engine write them out; the returned file names become attachments in onPostExecute.
     */
    private class SendOffenAsyncTask extends AsyncTask<MeasurementDataAdapter, Void, String[]> {

        @Override
        protected String[] doInBackground(MeasurementDataAdapter... adapter) {
            Log.v(TAG, "doInBackground");
            ArrayList<MeasurementData> measurementDatas = new ArrayList<MeasurementData>();
            // adapter[0] is the adapter passed to execute; the selection is read when the task
            // runs, not when it was started.
            ArrayList<Integer> sel = adapter[0].getSelectedMeasurementData();
            if (sel != null) {
                for (int i = 0; i < sel.size(); i++) {
                    Log.v(TAG, "selectedMeasurementData id: " + sel.get(i));
                    MeasurementData m = mAppEngine.getMeasurementDataById(sel.get(i));
                    if (m != null) {
                        measurementDatas.add(m);
                    } else {
                        Log.e(TAG, "m invalid");
                    }
                }
            }
            // sendOffen runs on the background thread with the activity as context; its result
            // must be non-null, since both loops read its length.
            String[] fileName = mAppEngine.sendOffen(MeasurementDataActivity.this,
                    measurementDatas);
            for (int i = 0; i < fileName.length; i++) {
                Log.v(TAG, "fileName: " + fileName[i]);
            }
            return fileName;
        }

        /**
         * Builds and opens the data mail on the UI thread. The body is the data mail resource plus
         * contact info, and the subject is prefixed by the place. The recipient is the user's own
         * address. The busy state then ends.
         */
        @Override
        protected void onPostExecute(String[] fileName) {
            Log.v(TAG, "onPostExecute ");
            for (int i = 0; i < fileName.length; i++) {
                Log.v(TAG, "fileName: " + fileName[i]);
            }
            UserProfile userProfile = new UserProfile(MeasurementDataActivity.this);
            String contactString =
                    AbstractActivity.getContactInfoInString(MeasurementDataActivity.this,
                            userProfile);
            final String text = getResources().getString(R.string.mail_ttd_text)
                    + contactString;
            MeasurementProfile measurementProfile =
                    mAppEngine.getMeasurementProfileById(measurementProfileId);
            String titlePrefix = "";
            if (measurementProfile != null && measurementProfile.getPlace() != null) {
                Log.v(TAG, "measurementProfile: " + measurementProfile.getPlace());
                titlePrefix = measurementProfile.getPlace() + " ";
            }
            final String subject =
                    titlePrefix + getResources().getString(R.string.mail_ttd_subject);


            sendEmailWithAttachmentsWithFileName(subject, text, fileName,
                    userProfile.getEmail());
            setProgressBarIndeterminateVisibility(false);
            enableButtons(true);

        }
    }


    /**
     * Collects records as the data mail does; createAndSendPDF returns null on failure, which
     * onPostExecute turns into the failure dialog instead of a mail.
     */
    private class SendPDFAsyncTask extends AsyncTask<MeasurementDataAdapter, Void, String> {
        @Override
        protected String doInBackground(MeasurementDataAdapter... adapter) {
            Log.v(TAG, "doInBackground");
            ArrayList<MeasurementData> measurementDatas = new ArrayList<MeasurementData>();
            ArrayList<Integer> sel = adapter[0].getSelectedMeasurementData();
            if (sel != null) {
                for (int i = 0; i < sel.size(); i++) {
                    Log.v(TAG, "selectedMeasurementData id: " + sel.get(i));
                    MeasurementData m = mAppEngine.getMeasurementDataById(sel.get(i));
                    if (m != null) {
                        measurementDatas.add(m);
                    } else {
                        Log.e(TAG, "m invalid");
                    }
                }
            }
            return mAppEngine.createAndSendPDF(measurementDatas);
        }

        @Override
        protected void onPostExecute(String pdfPath) {
            Log.v(TAG, "onPostExecute " + pdfPath);
            setProgressBarIndeterminateVisibility(false);
            if (pdfPath != null) {
                sendPDFMail(pdfPath);
            } else {
                showPDFFailureDialog();
                Log.e(TAG, "create PDF error");
            }
            enableButtons(true);
        }
    }

    /**
     * Deletes each selected id in the background, then rebuilds the list on the UI thread so the
     * removed rows disappear.
     */
    private class DeleteMeasurementDataAsyncTask
            extends AsyncTask<MeasurementDataAdapter, Void, Void> {
        @Override
        protected Void doInBackground(MeasurementDataAdapter... adapter) {
            Log.v(TAG, "doInBackground");
            ArrayList<Integer> sel = adapter[0].getSelectedMeasurementData();
            if (sel != null) {
                for (int i = 0; i < sel.size(); i++) {
                    Log.v(TAG, "selectedMeasurementData id: " + sel.get(i));
                    mAppEngine.deleteMeasurementDataById(sel.get(i));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void parameter) {
            Log.v(TAG, "onPostExecute ");
            updateMeasurementData();
            setProgressBarIndeterminateVisibility(false);
            enableButtons(true);
        }
    }
}
