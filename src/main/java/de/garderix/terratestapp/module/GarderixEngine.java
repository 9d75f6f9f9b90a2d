/*
 * Drives a Bluetooth measuring device: subclasses supply the transport through the abstract send
 * methods and pass every received chunk to bluetoothMessageRead, which reads it according to
 * measurementState. In idle state a '!' byte triggers a calibration request, and the reply is
 * buffered and parsed into a Calibration. In connected state a battery byte is read. In the
 * measure and read-value states a curve frame is buffered and parsed into a Measurement. After
 * each measurement a delay passes before the device is told the engine is ready again; after six
 * measurements the run stops and the last three are put into the MeasurementData handed to the
 * interface. Handlers created on the calling thread schedule keep-alive pings, measurement pings
 * and the start and block delays, all sharing the single state field; photos are stored and loaded
 * as files under the app's files directory.
 */
package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.data.DeviceInfo;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.data.WeatherInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses must call bluetoothMessageRead with each received chunk; the state and request
 * constants below are what that method compares against.
 */
public abstract class GarderixEngine {
    private static final String TAG = "GarderixEngine";

    /**
     * States are plain ints compared with ==; MEASURE_BLOCK is set only by blockMeasurement, and
     * READ_VALUE is set when the first 'F' chunk of a measurement arrives.
     */
    public final static int MEASUREMENT_STATE_DISCONNECTED = 0;
    public final static int MEASUREMENT_STATE_CONNECTING = 1;
    public final static int MEASUREMENT_STATE_IDLE = 2;
    public final static int MEASUREMENT_STATE_CONNECTED = 3;
    public final static int MEASUREMENT_STATE_MEASURE = 4;
    public final static int MEASUREMENT_STATE_MEASURE_READ_VALUE = 5;
    public final static int MEASUREMENT_STATE_MEASURE_BLOCK = 6;

    /**
     * Within this class mRequest is only set to NONE by the constructor and otherwise compared in
     * bluetoothMessageRead, e.g. calibration bytes are buffered only while it equals M_REQUEST_k.
     */
    public final static int M_REQUEST_NONE = 0;
    public final static int M_REQUEST_W = 1;
    public final static int M_REQUEST_T5 = 2;
    public final static int M_REQUEST_F = 3;
    public final static int M_REQUEST_k = 4;
    public final static int M_REQUEST_1 = 5;
    public final static int M_REQUEST_2 = 6;

    /**
     * Marks that no battery byte has been received yet; it is replaced by data[0] of a
     * connected-state chunk while T5 is the pending request.
     */
    protected final static int BATTERY_VALUE_INVALID = -1;

    /**
     * Accumulation buffers for multi-chunk replies: kValue is allocated lazily at 128 bytes and
     * mValue at 2048, and the totals count how many bytes are filled; both are reset only when a
     * '!' chunk arrives in the matching state.
     */
    private int kValueTotalLen = 0;
    private int mValueTotalLen = 0;
    private byte[] kValue;
    private byte[] mValue;

    protected int measurementState;
    protected int mRequest;
    private Boolean isPrinter;
    protected int batteryValue;

    protected Calibration calibration;

    /**
     * Created by initMeasurementArrayList; the parsers add to it without a null check, so a run
     * must be started (which calls that method) before measurement frames arrive.
     */
    private ArrayList<Measurement> measurementArrayList;

    protected final Context context;
    protected GarderixEngineInterface garderixEngineInterface;

    /**
     * Six readings make up one run, but only list indices 3, 4 and 5 are copied into the
     * MeasurementData.
     */
    private static final int maxMeasurementCount = 6;


    protected SettingsEngine mSettingsEngine = null;
    private GarderixAppEngine garderixAppEngine = null;

    private MeasurementData measurementData;
    protected CalibrationOrder calibrationOrder;

    private LocationAndWeatherEngine lwEngine = null;

    private Locale myLocale;

    public abstract void startBluetooth();

    public abstract void stopBluetooth();
    public abstract boolean isBluetoothConnected();

    public abstract void connectBluetooth(BluetoothDevice bluetoothDevice);
    public abstract void disconnectBluetooth();
    public abstract boolean checkBluetooth();
    protected abstract void sendRequest1();
    protected abstract void sendRequest2();
    protected abstract void sendKeepAlive();
    protected abstract void sendRequestK();
    protected abstract void sendRequestT5();
    protected abstract void sendRequestf();
    protected abstract void sendRequestF();

    public Set<BluetoothDevice> getPairedBluetoothDevices() {
        return null;
    }
    public void discoveryBluetoothDevicesAsynchron() {
    }

    public void setIsPrinter(Boolean isPrinter) {
        this.isPrinter = isPrinter;
    }

    public boolean getIsPrinter() {
        return isPrinter;
    }

    public void setLocationAndWeatherEngine(LocationAndWeatherEngine lwEngine) {
        this.lwEngine = lwEngine;
    }

    /**
     * The constructor reads mSettingsEngine for logging straight away, so it must be non-null;
     * measurementState keeps its default 0, i.e. DISCONNECTED.
     */
    public GarderixEngine(Context context, GarderixEngineInterface garderixEngineInterface, SettingsEngine mSettingsEngine, GarderixAppEngine garderixAppEngine) {
        this.context = context;
        updateGarderixEngineInterface(garderixEngineInterface);
        mRequest = M_REQUEST_NONE;
        isPrinter = false;
        batteryValue = BATTERY_VALUE_INVALID;
        this.mSettingsEngine = mSettingsEngine;
        this.garderixAppEngine = garderixAppEngine;
        Log.v(TAG, "settingEngine autoBtConnection: " + this.mSettingsEngine.isAutoBluetoothConnect());

    }

    public void updateGarderixEngineInterface(GarderixEngineInterface garderixEngineInterface) {
        Log.v(TAG, "updateGarderixEngineInterface");
        this.garderixEngineInterface = garderixEngineInterface;
    }

    /**
     * len is the number of valid bytes in data; each copy below is limited by both len and
     * data.length and by the room left in the target buffer, so an oversized chunk is truncated
     * rather than overflowing. Chunks arriving in BLOCK, CONNECTING or DISCONNECTED state reach
     * the final else and are only logged.
     */
    protected void bluetoothMessageRead(byte[] data, int len) {
        int i;
        if(measurementState == MEASUREMENT_STATE_IDLE) {
            Log.v(TAG, "in idle state: "+data[0]);
            // A '!' in idle state discards any partial calibration reply before asking the device
            // for a new one.
            if(data[0] == '!') {
                kValue = null;
                kValueTotalLen = 0;
                sendRequestK();
            } else{
                if(mRequest == M_REQUEST_k) {
                    Log.v(TAG, "kalibrierung: " + data[0]+ " length "+len);

                    if(kValue == null) {
                        kValue = new byte[128];
                    }
                    // Example: with the 128-byte buffer holding 60 bytes, a 20-byte chunk gives
                    // kCount = min(20, 68) = 20 and a total of 80; holding 120, the same chunk
                    // copies only 8.
                    int kCount = boundedCopyLength(Math.min(len, data.length), kValue.length - kValueTotalLen);
                    for( i= kValueTotalLen ; i < kValueTotalLen+kCount; i++) {
                        kValue[i] = data[i - kValueTotalLen];
                    }
                    kValueTotalLen += kCount;
                    Log.v(TAG, "kValue "+ kValue);
                    Log.v(TAG, "kValueTotalLen: "+ kValueTotalLen);
                    // parserCalibrationValue switches the state to CONNECTED, so chunks after the
                    // first one that reaches 61 bytes no longer land in this branch.
                    if(kValueTotalLen >= 61){
                        Log.v(TAG, "FULL:  ");
                        parserCalibrationValue(kValue,kValueTotalLen);
                    }
                }else {
                    Log.e(TAG,"unhandled 1");
                }
            }
        }else if(measurementState == MEASUREMENT_STATE_CONNECTED) {
            Log.v(TAG, "in connected state: "+data[0]);
            if(data[0] == '!') {
                if(mRequest == M_REQUEST_W) {
                    sendRequestT5();
                } else{
                    Log.e(TAG,"nothing to do" + data[0] + "length "+len);
                }
            } else {
                if (mRequest == M_REQUEST_T5) {
                    Log.v(TAG, "battery level: " + data[0]);
                    // data[0] is a signed byte, so a raw value above 127 is stored as a negative
                    // number.
                    batteryValue = data[0];
                    garderixEngineInterface.batteryValue(batteryValue);
                } else {
                    Log.e(TAG,"Unhandled 2");
                }
            }
        }else if(measurementState == MEASUREMENT_STATE_MEASURE) {
            Log.v(TAG, "in metering state: "+data[0]);
            // '!' during a measurement restarts the measurement buffer and requests the value with
            // sendRequestf.
            if(data[0] == '!') {
                mValue = null;
                mValueTotalLen = 0;
                Log.v(TAG, "send f");
                sendRequestf();
            }else if(data[0] == 'Q' || data[0] == '0') {
                if(measurementState == MEASUREMENT_STATE_MEASURE_BLOCK) {
                    Log.v(TAG,"MEASUREMENT_STATE_MEASURE_READ_VALUE, no ping");
                } else {
                    // Each 'Q' or '0' chunk restarts the one-shot measurement ping timer rather
                    // than adding another one.
                    startSendPingForMeasurement();
                }
            }
            else if(data[0] == 'F') {
                Log.v(TAG, "meter done");
                // Switching to READ_VALUE routes the following chunks of this frame into the
                // raw-copy branch below.
                measurementState = MEASUREMENT_STATE_MEASURE_READ_VALUE;
                if(mValue == null) {
                    mValue = new byte[2048];
                }
                if(len > 1) {
                    // Example: a 20-byte 'F' chunk into an empty buffer copies data[1..19] to
                    // mValue[0..18], giving a total of 19.
                    int fCount = boundedCopyLength(Math.min(len, data.length) - 1, mValue.length - mValueTotalLen); // -1 because status code is included
                    for (i = mValueTotalLen; i < mValueTotalLen + fCount; i++) {
                        mValue[i] = data[i - mValueTotalLen + 1]; // +1 because status code is included
                    }
                    mValueTotalLen += fCount;

                    // 1019 is the same minimum length that parserMeasurementValueWithCurve
                    // requires, so the parser is called only once the frame is complete.
                    if (mValueTotalLen >= 1019) {
                       parserMeasurementValueWithCurve(mValue, mValueTotalLen);
                    }
                }
            } else {
                Log.e(TAG,"unhandled 3");
            }
        }else if(measurementState == MEASUREMENT_STATE_MEASURE_READ_VALUE) {
            Log.v(TAG,"read in MEASUREMENT_STATE_MEASURE_READ_VALUE");
            if(len > 0){
                Log.v(TAG, "total len: "+mValueTotalLen);
                if(mValue == null) {
                    mValue = new byte[2048];
                }
                int rCount = boundedCopyLength(Math.min(len, data.length), mValue.length - mValueTotalLen);
                for(i= mValueTotalLen ; i < mValueTotalLen+rCount; i++) {
                    mValue[i] = data[i - mValueTotalLen];
                }
                mValueTotalLen += rCount;
                if(mValueTotalLen >= 1019) {
                    // Logs all 2048 buffer bytes, including the unused tail, as concatenated
                    // decimal values.
                    String s = "BLE Buffer in Parse ";
                    for (byte b : mValue) {
                        s += Byte.toString(b);
                    }

                    Log.v(TAG, s);
                    Log.v(TAG, "measurement read done");
                    parserMeasurementValueWithCurve(mValue, mValueTotalLen);
                }
            }else {
                Log.e(TAG,"unhandled 4");
            }
        }else {
            Log.e(TAG," data received without state "+String.valueOf(len));
        }
    }

    /**
     * Clamps the copy count to zero when either side is negative, e.g. available 5 and remaining
     * -3 give 0, so the copy loops simply do not run.
     */
    private static int boundedCopyLength(int available, int remaining) {
        return Math.max(0, Math.min(available, remaining));
    }

    private Handler pingHandler;
    private Handler measurementPingHandler;

    /**
     * One-shot: it sends request 1 once and is not reposted; the next 'Q' or '0' chunk schedules
     * it again.
     */
    private final Runnable measurementPingRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG,"runnable");
            sendRequest1();
        }
    };

    private void startSendPingForMeasurement() {
        Log.v(TAG, "startSendPingForMeasurement");
        // Cancelling first keeps at most one pending measurement ping; the new Handler is bound to
        // the calling thread's Looper.
        stopSendPingForMeasurement();
        measurementPingHandler = new Handler();
        measurementPingHandler.postDelayed(measurementPingRunnable, GarderixDefinition.MEASUREMENT_PING_INTERVAL_IN_MILLISECOND);
    }

    private void stopSendPingForMeasurement() {
        Log.v(TAG, "stopSendPingForMeasurement");
        if (measurementPingHandler != null) {
            measurementPingHandler.removeCallbacks(measurementPingRunnable);
            measurementPingHandler = null;
        }
    }

    /**
     * Reads fixed byte offsets from the calibration reply. For a 64-byte BLE reply, bytes 27 to 29
     * are dropped first so the later offsets line up; newData keeps length 64, so its last three
     * bytes stay zero. Replies of any other length are read from the 128-byte buffer unchanged.
     */
    private void parserCalibrationValue(byte[] data, int len) {
        int bluetoothType = mSettingsEngine.getBTType();
        byte[] newData = new byte[len];
        if (bluetoothType == SettingsEngine.BT_BLE && len == 64) {
            int b,counter = 0;
            boolean skip;

            for (b = 0; b < len; b++) {
                boolean m27 = (b != 27) ? false : true;
                boolean m28 = (b != 28) ? false : true;
                boolean m29 = (b != 29) ? false : true;
                skip = m27 | m28 | m29; // remove byte 27,28,29
                if (skip == false) {
                    newData[counter] = data[b];
                    counter++;
                }
            }
            data = newData;
        }

        Log.v(TAG, "parserCalibrationValue: len"+data.length);

        if(calibration != null) {
            calibration = null;
        }
        calibration = new Calibration();

        // Builds the date text from bytes 26, 25 and 24 in that order as signed decimal values; if
        // parsing fails, only the stack trace is printed and the calibration keeps no date.
        String s = String.valueOf((int)data[26])+ "-"+String.valueOf((int)data[25])+"-"+String.valueOf((int)data[24]);
        Log.v(TAG, "string: "+s);

        DateFormat format = new SimpleDateFormat(GarderixDefinition.GARDERIX_DEVICE_CALIBRATION_DATE_FORMAT, Locale.ENGLISH);
        try {
            Date myDate = format.parse(s);
            Calendar cal = Calendar.getInstance();
            cal.setTime(myDate);
            Log.v(TAG, "date: " + cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH) + "-" + cal.get(Calendar.DAY_OF_MONTH));
            calibration.setCalibrationDate(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Both factors are unsigned big-endian 16-bit values scaled by 1/1000, e.g. bytes 0x04,
        // 0x50 give 1104 and a factor of 1.104.
        int cFactor10KG = convert2BytesToInteger(data[27], data[28]);
        calibration.setCalibrationFactor10KG((double)cFactor10KG / 1000.0);

        int cFactor15KG = convert2BytesToInteger(data[29], data[30]);
        calibration.setCalibrationFactor15KG((double)cFactor15KG / 1000.0);

        // A head byte other than the three listed leaves the head type unset.
        if(data[31] == 0x10) {
            calibration.setHeadType(DeviceInfo.HEAD_TYPE_10KG);
        }else if(data[31] == 0x15) {
            calibration.setHeadType(DeviceInfo.HEAD_TYPE_15KG);
        }else if(data[31] == 0x20) {
            calibration.setHeadType(DeviceInfo.HEAD_TYPE_15KG_MGF);
        }

        String sn = "";
        // The serial number is the 12 bytes 32 to 43, each cast directly to a char.
        for(int i=32; i < 44; i++) {
            sn += (char)data[i];
        }
        Log.v(TAG, "sn: "+sn);
        calibration.setSerialNumber(sn);

        // Bytes 44 to 47 form an unsigned big-endian 32-bit count.
        long cVal = convert4BytesToLong(data[44], data[45], data[46], data[47]);
        Log.v(TAG, "cVal: "+cVal);
        calibration.setmCount(cVal);


        String devID = "";
        // The device ID is the 11 bytes 48 to 58.
        for(int i=48; i < 59; i++) {
            devID += (char)data[i];
        }
        Log.v(TAG, "device ID: "+devID);

        convert4BytesToLong(data[57], data[56], data[58], data[59]);
        Log.v(TAG, "cVal: "+cVal);
        calibration.setDeviceId(devID);
        // The state must be CONNECTED before the listeners are notified, so that later chunks are
        // read as battery or measurement data; result 0 is what is passed to
        // bluetoothDeviceConnectionResult here.
        measurementState = MEASUREMENT_STATE_CONNECTED;

        garderixEngineInterface.calibrationValue(calibration);
        garderixEngineInterface.bluetoothDeviceConnectionResult(0);
        sendKeepAlive();
    }

    private final Runnable blockRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG,"blockRunnable");
            continueMeasurement();
        }
    };

    /**
     * Returning to MEASURE re-enables frame handling after a block; the keep-alive and
     * measurementReady callback prompt the next reading.
     */
    private void continueMeasurement() {
        Log.v(TAG, "continueMeasurement mCount: "+measurementArrayList.size());
        measurementState = MEASUREMENT_STATE_MEASURE;
        sendKeepAlive();
        garderixEngineInterface.measurementReady();
    }

    /**
     * Keeps only the low 16 bits, high byte first, e.g. 1104 gives 0x04, 0x50, and 70000 gives
     * 0x11, 0x70 because bit 16 is dropped.
     */
    public static byte[] convertInteger2Bytes(long l) {
        byte[] bytes = {
                (byte)(l >> 8),
                (byte)l
        };

        convert2BytesToInteger(bytes[0], bytes[1]);

        Log.v(TAG, "convertInteger2Bytes: "+l+ " result: "+String.format("%x-%x",bytes[0],bytes[1]));
        return bytes;
    }


    /**
     * The frame layout is: bytes 0-1 speed times 10, bytes 2-3 value times 1000, byte 4 head type,
     * bytes 5-16 serial number, bytes 17-20 count, then 120 curve samples. Frames shorter than
     * 1019 bytes are ignored.
     */
    private void parserMeasurementValueWithCurve(byte[] data, int len) {
        Log.v(TAG, "parserMeasurementValue");

        if(data == null || len < 1019) {
            return;
        }

        Measurement measurement = new Measurement();
        int i;

        double d = convert2BytesToInteger(data[0], data[1]);
        d = d * 0.1; // device is sending a value multiply with 10, so value has to be divide with 10
        Log.v(TAG, "metering value: "+d); // speed
        measurement.setSpeed(d);

        d = (double)convert2BytesToInteger(data[2], data[3]) / 1000.0;
        Log.v(TAG, "metering value: "+d);
        measurement.setmValue(d);

        if (data[4] == 0x10) {
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_10KG);
        } else if (data[4] == 0x15) {
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_15KG);
        } else if (data[4] == 0x20) {
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_15KG_MGF);
        }

        String sn = "";
        for (i = 5; i < 17; i++) {
            sn += (char) data[i];
        }
        Log.v(TAG, "sn: " + sn);
        measurement.setSerialNumber(sn);

        long cVal = convert4BytesToLong(data[17], data[18], data[19], data[20]);

        measurement.setmCount(cVal);

        float chartValues[] = new float[120];

        // chart values are stored every 8 bytes starting at offset 21
        for (i = 0; i < 120; i++) {
            // Example: sample i = 2 reads bytes 37 and 38; only the first two of every eight bytes
            // are used, and the last sample reads bytes 973 and 974.
            int pos = i * 8 + 21;

            int chartVal = convert2BytesToInteger(data[pos], data[pos + 1]);
            chartValues[i] = (float) chartVal / 1000.0f;
        }

        measurement.setChartValues(chartValues);
        measurementArrayList.add(measurement);

        garderixEngineInterface.measurementValue(measurement);
        Log.v(TAG, "measurementArrayList count: " + measurementArrayList.size());

        // Below six readings the engine pauses for the block delay and then continues. On the
        // sixth, the state is READ_VALUE, so stopMeasurement sends request 2, restarts the
        // keep-alive ping and returns to CONNECTED. mValue and mValueTotalLen are not cleared
        // here; only a '!' in measure state clears them.
        if (measurementArrayList.size() < maxMeasurementCount) {
            blockMeasurement(GarderixDefinition.BLOCK_MEASUREMENT_TIME_IN_MILLISECOND);
        } else {
            Log.v(TAG, "measurementArrayList has max element");
            stopMeasurement();

            if (measurementArrayList != null && measurementArrayList.size() == maxMeasurementCount) {
                if (measurementData != null) {
                    // use last 3 values
                    measurementData.addMeasurement(measurementArrayList.get(3));
                    measurementData.addMeasurement(measurementArrayList.get(4));
                    measurementData.addMeasurement(measurementArrayList.get(5));
                } else {
                    Log.e(TAG, "measurementData invalid");
                }
            } else {
                Log.e(TAG, "measurementArrayList invalid");
            }
            garderixEngineInterface.measurementDone(measurementData);
        }
    }

    /**
     * Parses the shorter 23-byte layout that has the same first 21 fields but no curve, and also
     * copies the count into the current calibration; the six-reading run handling is the same as
     * in the curve parser.
     */
    private void parserMeasurementValue(byte[] data, int len) {
        Log.v(TAG, "parserMeasurementValue");

        if(data == null || len < 23) {
            return;
        }

        Measurement measurement = new Measurement();

        double d = convert2BytesToInteger(data[0], data[1]);
        d = d * 0.1; // device is sending a value multiply with 10, so value has to be divide with 10
        Log.v(TAG, "metering value: "+d); // speed
        measurement.setSpeed(d);

        d = (double)convert2BytesToInteger(data[2], data[3]) / 1000.0;
        Log.v(TAG, "metering value: "+d);
        measurement.setmValue(d);

        if(data[4] == 0x10) {
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_10KG);
        }else if(data[4] == 0x15) {
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_15KG);
        }else if(data[4] == 0x20) {
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_15KG_MGF);
        }

        String sn = "";
        for(int i=5; i < 17; i++) {
            sn += (char)data[i];
        }
        Log.v(TAG, "sn: "+sn);
        measurement.setSerialNumber(sn);

        long cVal = convert4BytesToLong(data[17], data[18], data[19], data[20]);
        measurement.setmCount(cVal);
        if(calibration != null) { // update mCount of the calibration as well
            calibration.setmCount(cVal);
        }

        measurementArrayList.add(measurement);

        garderixEngineInterface.measurementValue(measurement);
        Log.v(TAG, "measurementArrayList count: "+measurementArrayList.size());

        if(measurementArrayList.size() < maxMeasurementCount) {
            blockMeasurement(GarderixDefinition.BLOCK_MEASUREMENT_TIME_IN_MILLISECOND);
        } else {
            Log.v(TAG, "measurementArrayList has max element");
            stopMeasurement();

            if(measurementArrayList != null && measurementArrayList.size() == maxMeasurementCount) {
                if(measurementData != null) {
                    // use last 3 values
                    measurementData.addMeasurement(measurementArrayList.get(3));
                    measurementData.addMeasurement(measurementArrayList.get(4));
                    measurementData.addMeasurement(measurementArrayList.get(5));
                }else{
                    Log.e(TAG, "measurementData invalid");
                }

            } else{
                Log.e(TAG, "measurementArrayList invalid");
            }
            garderixEngineInterface.measurementDone(measurementData);
        }
    }

    public ArrayList<Measurement> getMeasurementArrayList() {
        return measurementArrayList;
    }

    private Handler blockHandler;

    /**
     * While in BLOCK, incoming chunks match no branch of bluetoothMessageRead and are dropped. The
     * block handler is created once and reused, while the measurement ping is cancelled so it
     * cannot fire during the pause.
     */
    protected void blockMeasurement(int delay) {
        Log.v(TAG, "blockMeasurement " + delay);

        measurementState = MEASUREMENT_STATE_MEASURE_BLOCK;
        if(blockHandler == null){
            blockHandler = new Handler();
        }
        stopSendPingForMeasurement();
        blockHandler.postDelayed(blockRunnable, delay);
    }

    /**
     * The existing list is cleared rather than replaced, so a list obtained earlier from
     * getMeasurementArrayList is emptied as well.
     */
    public void initMeasurementArrayList() {
        Log.v(TAG, "initMeasurementArrayList");
        if(measurementArrayList == null) {
            measurementArrayList = new ArrayList<Measurement>();
        }else {
            measurementArrayList.clear();
        }
    }

    private Handler startHandler;

    /**
     * The state becomes MEASURE immediately, so frames arriving during the delay are already
     * parsed; a second call while in MEASURE returns without resetting data or posting again.
     */
    public void startMeasurementInDelay(int delay) {
        Log.v(TAG, "blockMeasurement " + delay);
        Log.v(TAG, "startMeasurement 1");

        if(measurementState == MEASUREMENT_STATE_MEASURE) {
            return;
        }
        measurementState = MEASUREMENT_STATE_MEASURE;
        initStartMeasurementData();
        if (startHandler == null) {
            startHandler = new Handler();
        }
        startHandler.postDelayed(startRunnable, delay);
    }

    /**
     * Stops the periodic keep-alive, sends one keep-alive and only then tells the interface that a
     * measurement can be taken.
     */
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "startRunnable");

            stopSendPing();
            sendKeepAlive();
            garderixEngineInterface.measurementReady();
        }
    };

    /**
     * Creates a fresh MeasurementData from the current settings and calibration, adds weather and
     * GPS only when a location engine was set and has data, and clears the measurement list.
     */
    private void initStartMeasurementData() {
        Log.v(TAG, "initStartMeasurementData");
        if (measurementData != null) {
            measurementData = null;
        }
        measurementData = new MeasurementData();

        measurementData.setDate(mSettingsEngine.getDate());
        measurementData.setHeadType(mSettingsEngine.getHeadType());
        measurementData.setCalibrationInfo(calibration);
        if (lwEngine != null) {
            WeatherInfo weatherInfo = lwEngine.getWeatherInfo();
            if(weatherInfo != null) {
                measurementData.setWeather(weatherInfo.getWeatherInfo(getMyLocale()));
            }else {
                Log.e(TAG, "weatherInfo invalid");
            }

            Location location = lwEngine.getLocation();
            if (location != null) {
                measurementData.setGpsLatitude(location.getLatitude());
                measurementData.setGpsLongitude(location.getLongitude());
            }
        }

        measurementData.setMeasurementProfile(garderixAppEngine.getMeasurementProfileById(mSettingsEngine.getSelectedMeasurementProfileId()));
        initMeasurementArrayList();
    }

    /**
     * Same start steps as the delayed version, without the delay and without the measurementReady
     * callback.
     */
    public void startMeasurement() {
        Log.v(TAG, "startMeasurement 1");
        if(measurementState == MEASUREMENT_STATE_MEASURE) {
            return;
        }
        measurementState = MEASUREMENT_STATE_MEASURE;
        initStartMeasurementData();
        stopSendPing();
        sendKeepAlive();
    }

    /**
     * Pending start and block callbacks are always cancelled. The device-side stop runs only from
     * MEASURE or READ_VALUE, so a call during BLOCK cancels the pause but leaves the state at
     * BLOCK.
     */
    public void stopMeasurement() {
        Log.v(TAG, "stopMeasurement");

        if (startHandler != null) {
            Log.v(TAG, "removeCallbacks startRunnable");
            startHandler.removeCallbacks(startRunnable);
            startHandler = null;
        }

        if (blockHandler != null) {
            Log.v(TAG, "removeCallbacks blockRunnable");
            blockHandler.removeCallbacks(blockRunnable);
            blockHandler = null;
        }
        if(measurementState == MEASUREMENT_STATE_MEASURE || measurementState == MEASUREMENT_STATE_MEASURE_READ_VALUE) {
            stopSendPingForMeasurement();
            sendRequest2();
            startSendPing();
            measurementState = MEASUREMENT_STATE_CONNECTED;
        }
    }

    public SettingsEngine getSettingsEngine() {
        return mSettingsEngine;
    }

    protected void startSendPing() {
        Log.w(TAG, "startSendPing");
        if(pingHandler == null) {
            pingHandler = new Handler();
        }
        // Runs the first ping at once; the runnable then reposts itself every keep-alive interval.
        pingRunnable.run();
    }

    protected void stopSendPing() {
        Log.v(TAG, "stopSendPing");
        if(pingHandler != null){
            pingHandler.removeCallbacks(pingRunnable);
            pingHandler = null;
        }
    }

    private final Runnable pingRunnable = new Runnable() {
        public void run() {
            // The runnable reads pingHandler when it runs, and stopSendPing removes the pending
            // callback before clearing that field.
            sendKeepAlive();
            pingHandler.postDelayed(this, GarderixDefinition.KEEP_ALIVE_PING_INTERVAL_IN_MILLISECOND);
        }
    };

    public int getMeasurementState() {
        return measurementState;
    }

    public void setMeasurementState(int measurementState) {
        this.measurementState = measurementState;
    }

    public Calibration getCalibration() {
        return calibration;
    }

    public int getBatteryValue() {
        return batteryValue;
    }

    /**
     * Refreshes date, head type, calibration, weather and profile from the current settings before
     * saving, stores the photo as a file whose name is empty if writing failed, and hands the data
     * to the app engine.
     */
    public void saveMeasurement(Bitmap bitmap) {
        Log.v(TAG,"saveMeasurement");
        if (measurementData != null) {
            measurementData.setDate(mSettingsEngine.getDate());
            measurementData.setHeadType(mSettingsEngine.getHeadType());
            if (calibration != null) {
                measurementData.setCalibrationInfo(calibration);
                measurementData.setSoftwareVersion(calibration.getSoftwareRelease());
            }

            WeatherInfo weatherInfo = lwEngine.getWeatherInfo();
            if(weatherInfo != null) {
                measurementData.setWeather(weatherInfo.getWeatherInfo(getMyLocale()));
            }else {
                Log.e(TAG, "weatherInfo invalid");
            }
            measurementData.setMeasurementProfile(garderixAppEngine.getMeasurementProfileById(mSettingsEngine.getSelectedMeasurementProfileId()));

            if (bitmap != null) {
                measurementData.setPhoto(bitmap);
                measurementData.setPhotoName(storeMeasurementDataBitmap(measurementData.getPhoto()));
            }else {
                Log.e(TAG, "bitmap invalid");
            }
            garderixAppEngine.addMeasurementData(measurementData);
        }else {
            Log.e(TAG, "measurementData invalid");
        }
    }

    /**
     * saveMeasurement runs on the AsyncTask worker thread, and the completion callback is
     * delivered in onPostExecute on the main thread.
     */
    public void saveMeasurementAsync(Bitmap bitmap) {
        Log.v(TAG,"saveMeasurementAsync");

        new SaveMeasurementDataAsyncTask().execute(bitmap);
    }

    public String getLocaleInString() {
        if(myLocale != null) {
         return myLocale.toString();
        }
        return Locale.getDefault().toString();
    }

    /**
     * Falls back to the device default locale whenever myLocale is null.
     */
    public Locale getMyLocale() {
        if(myLocale != null) {
            return myLocale;
        }
        return Locale.getDefault();
    }

    private class SaveMeasurementDataAsyncTask extends AsyncTask<Bitmap,Void,Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {
            Log.v(TAG, "doInBackground");
            saveMeasurement(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.v(TAG, "onPostExecute");
            garderixEngineInterface.saveMeasurementDataAsyncDone();
        }
    }

    /**
     * FileOutputStream does not create parent directories, so images must already exist. Returns
     * false when the file could not be written; PNG ignores the quality argument.
     */
    private boolean storeBitmap(String filename, Bitmap bitmap) {
        Log.v(TAG, "storeBitmap: "+filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            // The boolean returned by compress is not checked, so a true result only means no
            // exception was thrown.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Images wider than 1000 pixels are scaled to width 1000 keeping the aspect ratio, e.g.
     * 2000x1500 becomes 1000x750; the input is recycled in that case, so callers must use only the
     * returned bitmap. A null input returns null.
     */
    public static Bitmap scaleBitmap(Bitmap iconBitmap) {
        Bitmap newBitmap = null;

        if(iconBitmap != null) {
            if (iconBitmap.getWidth() > 1000) { // scale down large bitmap
                double scaleRate = 1000 * 1.0 / iconBitmap.getWidth();
                Log.v(TAG, "scale rate: "+scaleRate);
                int newSize = (int) (scaleRate * iconBitmap.getHeight());
                Log.v(TAG, "newSize 1000- "+newSize);
                newBitmap = Bitmap.createScaledBitmap(iconBitmap, 1000, newSize, true);
                iconBitmap.recycle();
            }else {
                newBitmap = iconBitmap;
            }
        }
        return newBitmap;
    }
    private String getMeasurementDataBitmapFullPath(String name) {
        // Builds the same path as getMeasurementDataBitmapPath: the files directory, the image
        // subdirectory, then the name plus the extension.
        String filename = context.getFilesDir().getAbsolutePath() + File.separator + GarderixDefinition.IMAGE_STORE_DIRECTORY + File.separator + name + GarderixDefinition.IMAGE_EXTENSION_NAME;
        Log.v(TAG,"filename: "+filename);
        return filename;
    }

    /**
     * Returns an empty name when there is no bitmap or it could not be stored.
     */
    public String storeMeasurementDataBitmap(Bitmap iconBitmap) {
        Log.v(TAG, "storeMeasurementDataBitmap");
        String name = "";
        if(iconBitmap != null) {
            // Generate uuid file name
            name = UUID.randomUUID().toString();
            Log.v(TAG, "uuid " + name);

            String filename = getMeasurementDataBitmapFullPath(name);
            if (!storeBitmap(filename, iconBitmap)) {
                name = "";
            }
        }else {
            Log.e(TAG, "iconBitmap invalid");
        }
        return name;
    }

    /**
     * Returns null when the file cannot be opened or decoded; try-with-resources closes the stream
     * in either case.
     */
    private static Bitmap getBitmap(String filePath) {
        Log.v(TAG,"getBitmap: "+filePath);
        Bitmap bm =null;
        try (FileInputStream in = new FileInputStream(filePath)) {
            bm = BitmapFactory.decodeStream(in);
        }catch(IOException e) {
            e.printStackTrace();
        }
        return bm;
    }

    public static Bitmap getUserProfileIconBitmap(Context context) {
        Log.v(TAG,"getUserProfileIconBitmap");
        String filename = UserProfile.getLogoFileNameInstance(context);

        return getBitmap(filename);
    }

    public MeasurementData getMeasurementData() {
        return measurementData;
    }

    public static String getMeasurementDataBitmapPath(Context context, String name) {
        Log.v(TAG, "getMeasurementDataBitmap "+name);
        String filename = context.getFilesDir().getAbsolutePath() + File.separator + GarderixDefinition.IMAGE_STORE_DIRECTORY + File.separator + name + GarderixDefinition.IMAGE_EXTENSION_NAME;
        Log.v(TAG, "filename: " + filename);
        return filename;
    }

    public static Bitmap getMeasurementDataBitmap(Context context, String name) {
        Log.v(TAG, "getMeasurementDataBitmap "+name);

        // A null or empty name returns null without touching the file system.
        if(name == null || name.length() <=0 ) {
            Log.e(TAG, "photoName invalid");
            return null;
        }
        return getBitmap(getMeasurementDataBitmapPath(context, name));
    }

    /**
     * Builds a six-reading run without a device: only readings 3 to 5 get a value, a default
     * calibration is created only if none exists, and each reading and the final result go through
     * the same interface callbacks as real data.
     */
    public void doSimulateMeasurement() {
        Log.v(TAG,"doSimulateMeasurement");

        measurementData = new MeasurementData();
        initMeasurementArrayList();

        if(calibration == null) {
            calibration = new Calibration();
            calibration.setCalibrationFactor10KG(1.104);
            calibration.setCalibrationFactor15KG(0.4);
            calibration.setHeadType(DeviceInfo.HEAD_TYPE_10KG);
            calibration.setCalibrationDate(Calendar.getInstance().getTime());
        }
        Measurement measurement;
        for(int i=0; i < maxMeasurementCount; i++) {
            measurement = new Measurement();

            if(i == 3) {
                measurement.setmValue(12.098);
            }else if(i == 4) {
                measurement.setmValue(10.3331);
            }else if(i == 5) {
                measurement.setmValue(11.967);
            }
            measurement.setSpeed(107.1);
            measurement.setHeadType(DeviceInfo.HEAD_TYPE_10KG);
            measurement.setDeviceId("111");
            measurement.setSerialNumber("123");
            measurement.setmCount(100 + i);
            measurementArrayList.add(measurement);
            garderixEngineInterface.measurementValue(measurement);
        }

        if(measurementData != null) {
            // use last 3 values
            measurementData.addMeasurement(measurementArrayList.get(3));
            measurementData.addMeasurement(measurementArrayList.get(4));
            measurementData.addMeasurement(measurementArrayList.get(5));
            Log.v(TAG, "head type: "+mSettingsEngine.getHeadType());
            measurementData.setHeadType(mSettingsEngine.getHeadType());
            measurementData.setCalibrationFactor(1.104);
        }
        measurementData.setMeasurementProfile(garderixAppEngine.getMeasurementProfileById(mSettingsEngine.getSelectedMeasurementProfileId()));
        garderixEngineInterface.measurementDone(measurementData);
    }

    public CalibrationOrder getCalibrationOrder() {
        // Created lazily, so the getter never returns null.
        if(calibrationOrder == null) {
            calibrationOrder = new CalibrationOrder();
        }
        return calibrationOrder;
    }

    public void setCalibrationOrder(CalibrationOrder calibrationOrder) {
        this.calibrationOrder = calibrationOrder;
    }

    /**
     * JPEG quality comes from a constant; NO_WRAP produces a single line with no line breaks, and
     * a null bitmap yields an empty string.
     */
    public static String convertBitmapToBase64(Bitmap bitmap) {
        String base64 = "";

        if(bitmap != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, GarderixDefinition.GARDERIX_PHOTO_JPEG_QUALITY, bao);
            base64 = Base64.encodeToString(bao.toByteArray(), Base64.NO_WRAP);
        }
        return base64;
    }

    public void setMeasurementResultMessage(String resultMessage) {
        // Requires measurementData to exist, i.e. a run was started or simulated first; otherwise
        // this throws a NullPointerException.
        measurementData.setResultMessage(resultMessage);
    }
    public static int convert2BytesToInteger(byte highByte, byte lowByte) {
        byte[] bytes = new byte[2];
        bytes[0] = highByte;
        bytes[1] = lowByte;
        // Masking with 0xFF treats both bytes as unsigned, giving a big-endian value from 0 to
        // 65535, e.g. 0xFF, 0x01 gives 65281.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    private long convert4BytesToLong(byte b3, byte b2, byte b1, byte b0) {
        long l = 0;

        // Masked bytes are shifted in big-endian order into a long, so the result is an unsigned
        // 32-bit value, e.g. 0, 0, 1, 2 gives 258 and four 0xFF bytes give 4294967295.
        l |= (b3 & 0xFF);
        l <<= 8;
        l |= (b2 & 0xFF);
        l <<= 8;
        l |= (b1 & 0xFF);
        l <<= 8;
        l |= (b0 & 0xFF);

        return l;
    }
}
