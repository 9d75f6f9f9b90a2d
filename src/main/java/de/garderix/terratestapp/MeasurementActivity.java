/*
 * Drives a guided sequence of measurements: the engine calls back into measurementReady,
 * measurementValue and measurementDone, and each callback reads the size of the engine's
 * measurement list to decide which step label to enlarge or which measured value to show. List
 * sizes 0 to 2 highlight preparation steps, sizes 3 to 5 highlight measurement slots, and the
 * entries at indexes 3 to 5 fill those slots with values. At size 6 the result views appear and
 * the test button becomes a save button, then a send button. Each step plays an audio prompt from
 * the assets, and after the final clip text-to-speech reads out the rounded result. A camera photo
 * can be attached; it is scaled, rotated and kept in a bitmap for the asynchronous save, and the
 * capturePhoto flag keeps onResume and initButtons from resetting the screen when returning from
 * the camera.
 */
package de.garderix.terratestapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.module.GarderixDefinition;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.SettingsEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own listener for button clicks and MediaPlayer completion, so clicks and the
 * end of each audio clip reach this same instance and share its fields.
 */
public class MeasurementActivity extends AbstractActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
	private static final String TAG = "MeasurementActivity";
	
	private Button selectMeasurementProfileButton;
	/**
	 * Hidden until measurementDone; after a photo is taken it shows the thumbnail, and
	 * restartMeasurement puts back the default camera image.
	 */
	private ImageButton photoImageButton;
	//measurement steps
	private TextView prepareMeasurement1TextView;
	private TextView prepareMeasurement2TextView;
	private TextView prepareMeasurement3TextView;
	/**
	 * Each measurement slot first shows an enlarged "N. measurement" placeholder from
	 * measurementReady, and that text is later replaced by the measured value with the depression
	 * unit.
	 */
	private TextView measurement1TextView;
	private TextView measurement2TextView;
	private TextView measurement3TextView;
	
	private TextView seperatorTextView;
	private TextView averageDepressionTextView;
	private TextView averageSpeedTextView;
	/**
	 * Shows the difference between the result and the profile value; its colour is set in
	 * measurementDone from the sign of that difference.
	 */
	private TextView measurementResultDifferenceTextView;
	private TextView measurementResultTextView;
	private TextView measurementResultUnitTextView;
	private TextView impactForceTextView;

	
	//photo
	private boolean capturePhoto;
	/**
	 * Request code that onActivityResult matches to recognise the camera's answer.
	 */
	private final static int ACTION_CODE_CAPTURE_PHOTO = 1;
	/**
	 * Set by createImageFile before the camera starts and read in onActivityResult, which deletes
	 * the file once it has been decoded.
	 */
	private String mCurrentPhotoPath;
	/**
	 * The scaled and rotated photo passed to saveMeasurementAsync; it stays null when no photo was
	 * taken and is recycled when a new photo arrives or the measurement restarts.
	 */
	private Bitmap bitmap;
	/**
	 * Smaller copy of bitmap, sized to the photo button's width, used only for display.
	 */
	private Bitmap buttonBitmap;
	
	/**
	 * Read once in onCreate; when true the delayed engine start is skipped and onResume runs the
	 * simulation once, then clears the flag so later resumes do not repeat it.
	 */
	private boolean simulateMeasurement;

	boolean speechEnabled;
	private TextToSpeech tts;
	private MediaPlayer player;

	/**
	 * Set when results are shown and cleared by restartMeasurement; while true, a test-button
	 * press with fewer than six entries does not restart.
	 */
	private boolean measurementDone;

	/**
	 * When true, every finished measurement is saved automatically and each finished save restarts
	 * the measurement, so the cycle repeats without input.
	 */
	private boolean debug = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		// initView must run after both layouts are set, because it finds all of its views with
		// findViewById.
		setContentView(R.layout.activity_main);
		setContentBodyView(R.layout.layout_measurement);
		setTitle(getResources().getString(R.string.measurement));

		initView();

		// testButton is a field of the base class; it is null-checked here because the listener is
		// only attached when the view exists.
		testButton = (Button) findViewById(R.id.testButton);
		if (testButton != null) {
			testButton.setOnClickListener(this);
		} else {
			Log.e(TAG, "testButton invalid");
		}

		// The delayed start runs only for real measurements; in simulation mode onResume starts
		// the run instead.
		simulateMeasurement = mSettingsEngine.isDebugSimulateMeasurement();
		if (simulateMeasurement == false) {
			garderixEngine.startMeasurementInDelay(GarderixDefinition.START_MEASUREMENT_TIME_IN_MILLISECOND);
		}		
		
        initButtons();
        
		// The engine reports readiness asynchronously through SpeechListener, so speechEnabled
		// starts false and measurementDone skips the spoken result until the callback succeeds.
		if (tts == null) {
			tts = new TextToSpeech(this, new SpeechListener());
			// Speech stays off until SpeechListener confirms the engine and the current language.
			// If it fails, no result announcement is played.
			speechEnabled = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume capturePhoto: " + capturePhoto);
		// Returning from the camera also calls onResume; capturePhoto separates that case,
		// re-attaches the test button listener and clears the flag without touching the
		// measurement.
		if (!capturePhoto) {
			if (simulateMeasurement) {				
				garderixEngine.doSimulateMeasurement();
				simulateMeasurement = false;
			}
		} else {
			testButton.setOnClickListener(this);
			capturePhoto = false;
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		
		//stop audio
		stopAudio();
		
		garderixEngine.stopMeasurement();
		// The engine's list is reinitialised here, as in the stop branch of onClick, because every
		// step decision reads that list's size.
		garderixEngine.initMeasurementArrayList();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * Puts every step and result view back into its hidden starting state, sets the step labels
	 * and re-attaches the profile and photo listeners; restartMeasurement calls it again, which
	 * also undoes deactivateButtonsAfterSave.
	 */
	private void initView() {
		String impactForce = "";
        // The head type chooses between two impact-force labels; any value other than
        // HEAD_TYPE_10KG gets the second label.
        if (mSettingsEngine.getHeadType() == SettingsEngine.HEAD_TYPE_10KG) {
        	impactForce = getResources().getString(R.string.impact_force_lfg10);
        } else {
        	impactForce = getResources().getString(R.string.impact_force_mfg20);
        }

		impactForceTextView = (TextView) findViewById(R.id.impactForce);
		String weightTypeLabel = getResources().getString(R.string.pref_user_profile_weight_type);
		impactForceTextView.setText(weightTypeLabel + ":" + impactForce);
		
		prepareMeasurement1TextView = (TextView) findViewById(R.id.prepareMeasurement1TextView);
		prepareMeasurement1TextView.setVisibility(View.INVISIBLE);
		// The numbered prefixes set here are the plain versions that measurementReady later
		// enlarges with a span and that updateMeasurementList writes back.
		prepareMeasurement1TextView.setText("1. " + getResources().getString(R.string.prepare_measurement));

		prepareMeasurement2TextView = (TextView) findViewById(R.id.prepareMeasurement2TextView);
		prepareMeasurement2TextView.setVisibility(View.INVISIBLE);
		prepareMeasurement2TextView.setText("2. " + getResources().getString(R.string.prepare_measurement));

		prepareMeasurement3TextView = (TextView) findViewById(R.id.prepareMeasurement3TextView);
		prepareMeasurement3TextView.setVisibility(View.INVISIBLE);
		prepareMeasurement3TextView.setText("3. " + getResources().getString(R.string.prepare_measurement));

		measurement1TextView = (TextView) findViewById(R.id.measurement1TextView);
		measurement1TextView.setVisibility(View.INVISIBLE);
		measurement2TextView = (TextView) findViewById(R.id.measurement2TextView);
		measurement2TextView.setVisibility(View.INVISIBLE);
		measurement3TextView = (TextView) findViewById(R.id.measurement3TextView);
		measurement3TextView.setVisibility(View.INVISIBLE);
		seperatorTextView = (TextView) findViewById(R.id.seperatorTextView);
		seperatorTextView.setVisibility(View.INVISIBLE);

		averageDepressionTextView = (TextView) findViewById(R.id.averageDepressionTextView);
		averageDepressionTextView.setVisibility(View.INVISIBLE);
		averageSpeedTextView = (TextView) findViewById(R.id.averageSpeedTextView);
		averageSpeedTextView.setVisibility(View.INVISIBLE);

		measurementResultDifferenceTextView = (TextView) findViewById(R.id.measurementResultDifferenceTextView);
		measurementResultDifferenceTextView.setVisibility(View.INVISIBLE);

		measurementResultUnitTextView = (TextView) findViewById(R.id.measurementResultUnitTextView);
		measurementResultUnitTextView.setText(getResources().getString(R.string.evd) + " " + getResources().getString(R.string.measurement_result_unit));
		measurementResultUnitTextView.setVisibility(View.INVISIBLE);

		measurementResultTextView = (TextView) findViewById(R.id.measurementResultTextView);
		measurementResultTextView.setVisibility(View.INVISIBLE);

		selectMeasurementProfileButton = (Button) findViewById(R.id.selectMeasurementProfileButton);
		selectMeasurementProfileButton.setOnClickListener(this);
		// The button shows the place of the selected profile, or a prompt when no profile with the
		// stored id is found.
		MeasurementProfile measurementProfile = mAppEngine.getMeasurementProfileById(mSettingsEngine.getSelectedMeasurementProfileId());
		if (measurementProfile != null) {
			selectMeasurementProfileButton.setText(measurementProfile.getPlace());
		} else {
			selectMeasurementProfileButton.setText(getResources().getString(R.string.select_measurementProfile));
		}

		photoImageButton = (ImageButton) findViewById(R.id.photoImageButton);
		photoImageButton.setOnClickListener(this);
		photoImageButton.setVisibility(View.INVISIBLE);
		
		garderixEngine.getMeasurementArrayList();
	}

	/**
	 * Called after each new measurement value; the list size after that value picks the view.
	 * Sizes 1 to 3 write back the plain preparation label, removing the enlargement. Sizes 4 to 6
	 * show the entry at index size minus one in slot size minus three. For example, size 5 reads
	 * get(4) into measurement2TextView. Any other size changes nothing.
	 */
	private void updateMeasurementList() {
		Log.v(TAG, "updateMeasurementList");
		if (garderixEngine.getMeasurementArrayList() != null) {
			if (garderixEngine.getMeasurementArrayList().size() == 1) {
				prepareMeasurement1TextView.setText("1. " + getResources().getString(R.string.prepare_measurement));
			} else if (garderixEngine.getMeasurementArrayList().size() == 2) {
				prepareMeasurement2TextView.setText("2. " + getResources().getString(R.string.prepare_measurement));
			} else if (garderixEngine.getMeasurementArrayList().size() == 3) {
				prepareMeasurement3TextView.setText("3. " + getResources().getString(R.string.prepare_measurement));
			} else if (garderixEngine.getMeasurementArrayList().size() == 4) {
				Measurement measurement = garderixEngine.getMeasurementArrayList().get(3);
				measurement1TextView.setText(measurement.getmValueInString(getResources().getConfiguration().locale) + " " + getResources().getString(R.string.measurement_depression_unit));
				measurement1TextView.setVisibility(View.VISIBLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 5) {
				Measurement measurement = garderixEngine.getMeasurementArrayList().get(4);
				measurement2TextView.setText(measurement.getmValueInString(getResources().getConfiguration().locale) + " " + getResources().getString(R.string.measurement_depression_unit));
				measurement2TextView.setVisibility(View.VISIBLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 6) {
				Measurement measurement = garderixEngine.getMeasurementArrayList().get(5);
				measurement3TextView.setText(measurement.getmValueInString(getResources().getConfiguration().locale) + " " + getResources().getString(R.string.measurement_depression_unit));
				measurement3TextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Index of the clip last started; onCompletion checks it for 6 to chain the spoken result.
	 */
	private int audioIndex;
	/**
	 * Result kept by measurementDone so onCompletion can speak it after the final clip ends.
	 */
	private double testEvdResult = 0;
	
	/**
	 * Builds the asset name from index plus one and a folder chosen by sound type or by locale
	 * language, with en as the fallback. For example, index 0 with a German locale opens
	 * audios/de/1.mp3, and in sound mode it opens audios/sounds/1.mp3. In simulation mode nothing
	 * plays. An existing player is reset and reused, so only one clip plays at a time.
	 */
	private void playAudio(int index) {
		Log.v(TAG, "playAudio: " + index);
		audioIndex = index;
		Log.v(TAG, "sound type: " + mSettingsEngine.getSoundType());
		if (mSettingsEngine.isDebugSimulateMeasurement()) {
			Log.w(TAG, "no audio playing during debug simulate measurement");
		} else {
			// stopAudio releases and nulls the player, so a clip that is still playing leads to a
			// fresh MediaPlayer below instead of a reset.
			if (player != null && player.isPlaying()) {
				stopAudio();
			}
			try {
				String path = null;
				if (mSettingsEngine.getSoundType() == SettingsEngine.PLAY_SOUND) {
					path = "audios" + File.separator + "sounds" + File.separator;
				} else if (this.getResources().getConfiguration().locale.getLanguage().equals("de")) {
					path = "audios" + File.separator + "de" + File.separator;
				} else if (this.getResources().getConfiguration().locale.getLanguage().equals("pl")) {
					path = "audios" + File.separator + "pl" + File.separator;
				} else 	if (this.getResources().getConfiguration().locale.getLanguage().equals("ru")) {
					path = "audios" + File.separator + "ru" + File.separator;
				} else {
					path = "audios" + File.separator + "en" + File.separator;
				}
				Log.v(TAG, "path: " + path);

				String fileName = path + (String.valueOf(index + 1)) + ".mp3";
				Log.v(TAG, "fileName: " + fileName);
				
				// A missing asset raises FileNotFoundException here, before the player is touched.
				AssetFileDescriptor afd = this.getAssets().openFd(fileName);
				if (player != null) {
					player.reset();
				} else {
					player = new MediaPlayer();
				}
				player.setDataSource(
						afd.getFileDescriptor(),
						afd.getStartOffset(),
						afd.getLength()
						);
				// The descriptor is closed as soon as setDataSource returns; the player does not
				// need it open after that.
				afd.close();
				// prepare is synchronous, so the clip is ready before start is called.
				player.prepare();
				player.setVolume(1f, 1f);
				// The completion listener is set on every call, because a newly created player has
				// no listeners.
				player.setOnCompletionListener(this);
				player.setOnSeekCompleteListener(this);
				player.start();
			} catch (FileNotFoundException e) {
				Log.e(TAG, "audio file not found! ");
				releaseAudio();
			} catch (IOException e) {
				e.printStackTrace();
				releaseAudio();
			}
		}
	}
	
	/**
	 * Stops and releases unconditionally; used from onDestroy and before a new clip when one is
	 * playing.
	 */
	private void stopAudio() {
		Log.v(TAG, "stopAudio");
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	/**
	 * Like stopAudio, but it calls stop only while the player is playing; used after a failed
	 * load.
	 */
	private void releaseAudio() {
		Log.v(TAG, "releaseAudio");
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
		}
	}

	
	/**
	 * The passed measurement is not read; the screen is updated from the engine's list instead.
	 */
	@Override
	public void measurementValue(Measurement m) {
		Log.v(TAG, "measurementValue: 0");
		updateMeasurementList();
	}

	/**
	 * Shows the average depression, the speed value and the result, and shows the photo button. It
	 * turns the test button into a save button and the gps button into a repeat button. The
	 * difference is green only when it is strictly positive. For example, a result of 48 with a
	 * profile value of 45 gives 3, which is green, while 0 or less is red.
	 */
	@Override
	public void measurementDone(MeasurementData md) {
		super.measurementDone(md);
		Log.v(TAG, "measurementDone");
		measurementDone = true;

		seperatorTextView.setVisibility(View.VISIBLE);
		averageDepressionTextView.setText(getResources().getString(R.string.measurement_average_depression_formula) +
				" = " +
				md.getAverageDepressionValueInString(garderixEngine.getMyLocale()) +
				getResources().getString(R.string.measurement_depression_unit));
		averageDepressionTextView.setVisibility(View.VISIBLE);
		averageSpeedTextView.setText(getResources().getString(R.string.measurement_sv_formula) +
				" = " +
				md.getSVValueInString(garderixEngine.getMyLocale()) +
				" " +
				getResources().getString(R.string.measurement_sv_unit));
		averageSpeedTextView.setVisibility(View.VISIBLE);
				
		measurementResultTextView.setText(md.getEvdResultInString(garderixEngine.getMyLocale()));
		measurementResultTextView.setVisibility(View.VISIBLE);
		measurementResultUnitTextView.setVisibility(View.VISIBLE);
		measurementResultDifferenceTextView.setText(md.getDifferenzEVDInString(garderixEngine.getMyLocale()));
		if (md.getEvdResult() - md.getMeasurementProfile().getEvd() > 0) {
			measurementResultDifferenceTextView.setTextColor(getResources().getColor(R.color.value_green));
		} else {
			measurementResultDifferenceTextView.setTextColor(getResources().getColor(R.color.value_red));	
		}
		measurementResultDifferenceTextView.setVisibility(View.VISIBLE);

		photoImageButton.setVisibility(View.VISIBLE);

		if (testButton != null) {
			Log.v(TAG, "set testButton image to save");
			testButton.setBackgroundResource(R.drawable.bg_btn_green);
			testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_save)));
		} else {
			Log.e(TAG, "testButton invalid");
		}

		// After a result, the gps button carries a repeat icon, and its click runs
		// restartMeasurement in onClick.
		if (bluetoothButton != null)
			bluetoothButton.setVisibility(View.INVISIBLE);
		if (gpsButton != null) {
			gpsButton.setVisibility(View.VISIBLE);
			gpsButton.setBackgroundResource(R.drawable.ico_repeat);
		}
		if (micButton != null)
			micButton.setVisibility(View.VISIBLE);
		
		// Clip index 6 (file 7.mp3) is played only when speech is ready; its completion triggers
		// the spoken result in onCompletion.
		if (tts != null && speechEnabled) {
			playAudio(6);
			testEvdResult = md.getEvdResult();
		}
		
		if (debug) {
			saveMeasurement();
		}
	}

	/**
	 * Called when the engine is ready for the next step. The list size picks the step label to
	 * enlarge, and the earlier slot gets its measured value. For example, size 4 shows the value
	 * at index 3 in slot 1 and an enlarged "2. measurement" in slot 2. Then clip index size plays,
	 * so sizes 0 to 5 play 1.mp3 to 6.mp3. Size 6 plays nothing here.
	 */
	@Override
	public void measurementReady() {
		
		// The impact-force label is rebuilt by the same rule as initView, so each step shows the
		// current head type.
		String impactForce = "";
        if (mSettingsEngine.getHeadType() == SettingsEngine.HEAD_TYPE_10KG) {
        	impactForce = getResources().getString(R.string.impact_force_lfg10);
        } else {
        	impactForce = getResources().getString(R.string.impact_force_mfg20);
        }

		String weightTypeLabel = getResources().getString(R.string.pref_user_profile_weight_type);
		impactForceTextView.setText(weightTypeLabel + ":" + impactForce);
		
		Log.v(TAG, "measurementReady");
		if (garderixEngine.getMeasurementArrayList() != null) {
			// This check stands outside the else-if chain below, but size 0 matches none of the
			// later branches, so only one branch runs.
			if (garderixEngine.getMeasurementArrayList().size() == 0) {
				prepareMeasurement1TextView.setVisibility(View.VISIBLE);
				SpannableString ss = new SpannableString(prepareMeasurement1TextView.getText());
				ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				prepareMeasurement1TextView.setText(ss, TextView.BufferType.SPANNABLE);
			}
			if (garderixEngine.getMeasurementArrayList().size() == 1) {
				prepareMeasurement1TextView.setText("1. " + getResources().getString(R.string.prepare_measurement));
				prepareMeasurement2TextView.setVisibility(View.VISIBLE);
				SpannableString ss = new SpannableString(prepareMeasurement2TextView.getText());
				ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				prepareMeasurement2TextView.setText(ss, TextView.BufferType.SPANNABLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 2) {
				prepareMeasurement2TextView.setText("2. " + getResources().getString(R.string.prepare_measurement));
				prepareMeasurement3TextView.setVisibility(View.VISIBLE);
				SpannableString ss = new SpannableString(prepareMeasurement3TextView.getText());
				ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				prepareMeasurement3TextView.setText(ss, TextView.BufferType.SPANNABLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 3) {
				prepareMeasurement3TextView.setText("3. " + getResources().getString(R.string.prepare_measurement));
				SpannableString ss = new SpannableString("1. " + getResources().getString(R.string.measurement));
				ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				measurement1TextView.setText(ss, TextView.BufferType.SPANNABLE);
				measurement1TextView.setVisibility(View.VISIBLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 4) {
				Measurement measurement = garderixEngine.getMeasurementArrayList().get(3);
				measurement1TextView.setText(measurement.getmValueInString(getResources().getConfiguration().locale) + " " + getResources().getString(R.string.measurement_depression_unit));
				SpannableString ss = new SpannableString("2. " + getResources().getString(R.string.measurement));
				ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				measurement2TextView.setText(ss, TextView.BufferType.SPANNABLE);
				measurement2TextView.setVisibility(View.VISIBLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 5) {
				Measurement measurement = garderixEngine.getMeasurementArrayList().get(4);
				measurement2TextView.setText(measurement.getmValueInString(getResources().getConfiguration().locale) + " " + getResources().getString(R.string.measurement_depression_unit));
				SpannableString ss = new SpannableString("3. " + getResources().getString(R.string.measurement));
				ss.setSpan(new RelativeSizeSpan(1.2f), 0, ss.length(), 0);
				measurement3TextView.setText(ss, TextView.BufferType.SPANNABLE);
				measurement3TextView.setVisibility(View.VISIBLE);
			} else if (garderixEngine.getMeasurementArrayList().size() == 6) {
				Measurement measurement = garderixEngine.getMeasurementArrayList().get(5);
				measurement3TextView.setText(measurement.getmValueInString(getResources().getConfiguration().locale) + " " + getResources().getString(R.string.measurement_depression_unit));
			}			

			if (garderixEngine.getMeasurementArrayList().size() < 6) {
				playAudio(garderixEngine.getMeasurementArrayList().size());
			}
		}
	}

	/**
	 * Ends the save started by saveMeasurement: it shows a toast, hides the progress indicator and
	 * re-enables the test button, whose label is now send.
	 */
	@Override
	public void saveMeasurementDataAsyncDone() {
		Log.v(TAG, "saveMeasurementDataAsyncDone");
		Toast.makeText(this, getResources().getString(R.string.toast_info_measurement_data_saved), Toast.LENGTH_SHORT).show();
		setProgressBarIndeterminateVisibility(false);
		testButton.setEnabled(true);
		if (debug) {
			restartMeasurement();
		}
	}
	
	/**
	 * When the inherited sendMeasurementResultEvent flag is set, this call only clears it and
	 * leaves the buttons alone. When returning from the camera, it only re-attaches the test
	 * button listener. Otherwise the base buttons are set up, the test button becomes a red stop
	 * button, and the bluetooth, gps and mic buttons are hidden. The gps icon is still updated to
	 * the location state, ready for when the button is shown.
	 */
	@Override
	protected void initButtons() {
		if (sendMeasurementResultEvent == false) {
			if (capturePhoto == false) {
				super.initButtons();
				if (testButton != null) {
					testButton.setBackgroundResource(R.drawable.bg_btn_red);
					testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_stop)));
				}
				if (bluetoothButton != null)
					bluetoothButton.setVisibility(View.INVISIBLE);
				if (gpsButton != null) {
					gpsButton.setVisibility(View.INVISIBLE);
					if (lwEngine.isLocationStarted()) {
						gpsButton.setBackgroundResource(R.drawable.ico_gps_on);
					} else {
						gpsButton.setBackgroundResource(R.drawable.ico_gps_off);
					}
				}
				if (micButton != null)
					micButton.setVisibility(View.INVISIBLE);
			} else {
				Log.v(TAG, "set testButton on click listener");
				testButton.setOnClickListener(this);
			}
		} else {
			sendMeasurementResultEvent = false;
		}
	}
	
	@Override
	public void onClick(View view) {
		Log.v(TAG, "onClick");
		// For the test button, the engine state and the button label together decide the action:
		// stop while measuring; save, send or restart when connected; and save or send in
		// simulation mode.
		if (view.getId() == R.id.testButton) {
			Log.v(TAG, "measurementState: " + garderixEngine.getMeasurementState());
			if (garderixEngine.getMeasurementState() == GarderixEngine.MEASUREMENT_STATE_MEASURE) {
				Log.v(TAG, "to stop");
				// Stopping also reinitialises the list, so the next start counts its steps from
				// zero again.
				garderixEngine.stopMeasurement();
				garderixEngine.initMeasurementArrayList();
				if (testButton != null) {
					testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_start)));
					testButton.setBackgroundResource(R.drawable.bg_btn_green);
				}
			} else if (garderixEngine.getMeasurementState() == GarderixEngine.MEASUREMENT_STATE_CONNECTED) {
				Log.v(TAG, "save measurement data");
				// Six entries mean the sequence is complete; below that, a press restarts the
				// sequence unless a result is already shown.
				if (garderixEngine.getMeasurementArrayList().size() >= 6) {
					if (testButton != null) {
						// The label is how the state is carried here: saveMeasurement sets the
						// send label, so a second press on a complete run sends instead of saving
						// again.
						if (testButton.getText().equals(getNameInUpperCase(getResources().getString(R.string.button_send)))) {
							ArrayList<MeasurementData> measurementDataArrayList = new ArrayList<MeasurementData>();
							MeasurementData md = garderixEngine.getMeasurementData();
							measurementDataArrayList.add(md);
							// sendOffen returns the names of the files to attach; they go out by
							// e-mail to the address stored in the user profile, and then the
							// profile and photo buttons are disconnected.
							String[] fileNames = mAppEngine.sendOffen(this, measurementDataArrayList);
							for (int i=0; i<fileNames.length; i++) {
								Log.v(TAG, "fileName: " + fileNames[i]);
							}
							UserProfile userProfile = new UserProfile(this);
							sendEmailWithAttachmentsWithFileName(getResources().getString(R.string.mail_ttd_subject), getResources().getString(R.string.mail_ttd_text), fileNames, userProfile.getEmail());
							deactivateButtonsAfterSave();
						} else {
							saveMeasurement();
						}
					}
				} else {
					if (measurementDone == false) {
						restartMeasurement();
					}
				}
			} else if (mSettingsEngine.isDebugSimulateMeasurement()) {
				// Simulation mode has no connected state, so the same save-or-send choice runs
				// here without the six-entry check.
				if (testButton != null) {
					if (testButton.getText().equals(getNameInUpperCase(getResources().getString(R.string.button_send)))) {
						ArrayList<MeasurementData> measurementDataArrayList = new ArrayList<MeasurementData>();
						MeasurementData md = garderixEngine.getMeasurementData();
						measurementDataArrayList.add(md);
						String[] fileNames = mAppEngine.sendOffen(this, measurementDataArrayList);
						for (int i=0; i<fileNames.length; i++) {
							Log.v(TAG, "fileName: " + fileNames[i]);
						}
						UserProfile userProfile = new UserProfile(this);
						sendEmailWithAttachmentsWithFileName(getResources().getString(R.string.mail_ttd_subject), getResources().getString(R.string.mail_ttd_text), fileNames, userProfile.getEmail());
						deactivateButtonsAfterSave();
					} else {
						saveMeasurement();
					}
				}
			} else {
				Log.e(TAG, "state no defined for testButton");
			}
		} else if (view.getId() == R.id.gpsButton) {
			// After a result, this button carries the repeat icon set in measurementDone.
			restartMeasurement();
		} else if (view.getId() == R.id.selectMeasurementProfileButton) {
			measurementProfileButtonPressed();
		} else if (view.getId() == R.id.photoImageButton) {
			// The camera starts only when both permissions are already granted; otherwise a
			// request or an explanation is shown and no photo is taken on this tap.
			String[] permissions = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA
			};
			if (checkPermissions(permissions)) {
				capturePhoto();				
			} else {
				boolean showRationale = 
						ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])
						&& ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1]);
				
				if (showRationale) {
					ActivityCompat.requestPermissions(this, permissions, 0);
				} else {	
					showPermissionExplanation(R.string.storage_permission_explanation);
				}
			}
		} else if (view.getId() == R.id.micButton) {
			startVoiceAssistant();
		}
	}
	
	/**
	 * Opens VoiceActivity on top of this screen; nothing is expected back.
	 */
	private void startVoiceAssistant() {
		Intent intent = new Intent(this, VoiceActivity.class);
		startActivity(intent);
	}
	

	/**
	 * Switches the label to send, so the next press of the test button sends the data. It then
	 * starts the asynchronous save with the current photo bitmap, which is null when no photo was
	 * taken. The profile and photo buttons stop responding, so neither the profile nor the photo
	 * can change after saving.
	 */
	private void saveMeasurement() {
		Log.v(TAG, "saveMeasurement");
		testButton.setText(getNameInUpperCase(getResources().getString(R.string.button_send)));
		testButton.setBackgroundResource(R.drawable.bg_btn_green);
		// The button stays disabled until saveMeasurementDataAsyncDone enables it again. That
		// keeps the save from starting twice.
		testButton.setEnabled(false);
		setProgressBarIndeterminateVisibility(true);
		garderixEngine.saveMeasurementAsync(bitmap);
		deactivateButtonsAfterSave();
	}

	/**
	 * Removing the listeners makes both buttons ignore taps until initView attaches them again
	 * during restartMeasurement.
	 */
	private void deactivateButtonsAfterSave() {
		Log.v(TAG, "deactivateButtonsAfterSave");
		selectMeasurementProfileButton.setOnClickListener(null);
		photoImageButton.setOnClickListener(null);
	}
	
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH)).format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				new File(Environment.getExternalStorageDirectory().getPath())
				);

		// Remember the path to read the photo after capturing
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}


	/**
	 * Runs only when some activity can handle the capture intent and the target file was created;
	 * if either check fails, the tap does nothing. Setting capturePhoto tells onResume and
	 * initButtons that the next resume is a return from the camera.
	 */
	private void capturePhoto() {
		Log.v(TAG, "capturePhoto");

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				Log.d(TAG,"photoFile: " + photoFile);
				Log.d(TAG,"mCurrentPhotoPath: " + mCurrentPhotoPath);
				// Passing the file URI as the output makes the camera write the full image to
				// mCurrentPhotoPath, which onActivityResult reads; the result intent is not needed
				// for that.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, ACTION_CODE_CAPTURE_PHOTO);
				capturePhoto = true;
			}
		}
	}

	/**
	 * Returns true for every platform version below Honeycomb; on newer versions it returns true
	 * only when the brand, product and device string matches one of the listed entries.
	 */
	public boolean hasImageCaptureBug() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			Log.v(TAG, "set background color white");
			return true;
		} else {
			ArrayList<String> devices = new ArrayList<String>();
			devices.add("android-devphone1/dream_devphone/dream");
			devices.add("generic/sdk/generic");
			devices.add("vodafone/vfpioneer/sapphire");
			devices.add("tmobile/kila/dream");
			devices.add("verizon/voles/sholes");
			devices.add("google_ion/google_ion/sapphire");
			return devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE);
		}
	}
	
	/**
	 * The order matters: the done flag is cleared and the photo bitmaps are recycled first.
	 * initView then hides the result views and re-attaches the listeners. The engine start is
	 * scheduled after that, and initButtons restores the red stop button.
	 */
	private void restartMeasurement() {
		Log.v(TAG, "restartMeasurement");
		measurementDone = false;
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (buttonBitmap != null) {
			buttonBitmap.recycle();
			buttonBitmap = null;
		}

		photoImageButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_take_pic));
		
		initView();		
		garderixEngine.startMeasurementInDelay(GarderixDefinition.START_MEASUREMENT_TIME_IN_MILLISECOND);
		initButtons();
	}
	
	/**
	 * Only a successful camera result is processed. The photo is decoded and scaled to
	 * PHOTO_MAX_SIZE wide with its aspect ratio kept, then rotated by its EXIF orientation and
	 * stored in bitmap. A smaller copy for the button is made, and finally the temporary file is
	 * deleted. For example, a 4000 by 3000 photo gets a height of three quarters of
	 * PHOTO_MAX_SIZE.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Log.v(TAG, "onActivityResult: " + requestCode + " " + resultCode);
		if (requestCode == ACTION_CODE_CAPTURE_PHOTO && resultCode == RESULT_OK) {
			try {
				// The previous photo is recycled first, so a failure below leaves bitmap null and
				// the save runs without a photo.
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (data == null) {
					Log.e(TAG, "data invalid abc");
				}
				if (mCurrentPhotoPath != null) {
					Uri selectedImage = Uri.parse(mCurrentPhotoPath);
					Log.v(TAG, "uri: " + mCurrentPhotoPath);

					ExifInterface exif = new ExifInterface(selectedImage.toString());
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Log.v(TAG, "orientation: " + orientation);

					Bitmap photoBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
					Log.v(TAG, "bitmap: " + photoBitmap.getWidth() + "-" + photoBitmap.getHeight());
					Point screenSize = new Point();
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					Log.v(TAG, "metrics " + metrics.widthPixels + "-" + metrics.heightPixels);
					screenSize.x = metrics.widthPixels;
					screenSize.y = metrics.heightPixels;
					Log.d(TAG,"screeSize: " + screenSize.x + "-" + screenSize.y);
					int width;
					if (screenSize.x > screenSize.y) {
						width = screenSize.x;
						screenSize.x = screenSize.y;
						screenSize.y = width;
					}
					int desiredWidth = GarderixDefinition.PHOTO_MAX_SIZE;
					double scale = 1D * desiredWidth / photoBitmap.getWidth();
					Log.v(TAG, "scale rate: " + scale);
					int newHeight = (int)(scale * photoBitmap.getHeight());
					Log.v(TAG, "newSize 1000- " + newHeight);

					Matrix matrix = new Matrix();
					// rotationForImage reads the path back from this URI; with a 90 or 270 degree
					// rotation, createBitmap below swaps the width and height of the result.
					float rotation = rotationForImage(this, selectedImage);
					if (rotation != 0f) {matrix.preRotate(rotation);}
					Log.v(TAG, "rotation: " + rotation);

					Bitmap smallBitmap = Bitmap.createScaledBitmap(photoBitmap, desiredWidth, newHeight, true);
					// Each intermediate bitmap is recycled as soon as the next one exists, so at
					// most two large bitmaps are held at once.
					photoBitmap.recycle();
					bitmap = Bitmap.createBitmap(smallBitmap, 0, 0, desiredWidth, newHeight, matrix, true);
					smallBitmap.recycle();
					int buttonWidth =  photoImageButton.getWidth();
					Log.v(TAG, "suit to ImageButton newSize " + buttonWidth + "- " + newHeight);

					// The thumbnail keeps the rotated aspect ratio; for example, a 300-pixel-wide
					// button and a bitmap 800 wide and 600 high give 300 by 225.
					scale = 1D * buttonWidth  / bitmap.getWidth();
					Log.v(TAG, "scale rate: " + scale);
					int buttonHeight = (int)(scale * bitmap.getHeight());
					Log.v(TAG, "newSize " + buttonWidth + "- " + buttonHeight);

					buttonBitmap = Bitmap.createScaledBitmap(bitmap, buttonWidth, buttonHeight, true);
					photoImageButton.setImageBitmap(buttonBitmap);

					// Once decoded, the temporary file is deleted; the photo then lives only in
					// bitmap until it is saved.
					File photoFile = new File(mCurrentPhotoPath);
					if (photoFile.exists()) {
						if (photoFile.delete()) {
							Log.d(TAG, "image deleted");
						} else {
							Log.d(TAG, "image delete error");
						}
					}
				} else {
					Log.e(TAG, "mCurrentPhotoPath invalid");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The language is set on a background thread; speechEnabled becomes true only when
	 * initialisation succeeded and the configuration locale is neither missing data nor
	 * unsupported.
	 */
	class SpeechListener implements TextToSpeech.OnInitListener {
		@Override
		public void onInit(final int status) {
			// The language is set on a new thread. speechEnabled becomes true only on success with
			// a supported language.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (status == TextToSpeech.SUCCESS) {
						Locale loc = getResources().getConfiguration().locale;
						int result = tts.setLanguage(loc);
						if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Log.e("TTS", "This Language is not supported");
						} else {
							speechEnabled = true;
						}
					} else {
						Log.e("TTS", "Initilization Failed!");
					}
				}
			}).start();
		}
	}

	/**
	 * The context parameter is not read. Orientations other than the three rotations, and any
	 * IOException while reading EXIF, give 0 degrees, so the photo is left unrotated.
	 */
	public static float rotationForImage(Context context, Uri uri) {
		try {
			ExifInterface exif = new ExifInterface(uri.getPath());
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			return exifOrientationToDegrees(exifOrientation);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0f;                }
	
	/**
	 * Unlike initView, this keeps the current button text when no profile matches the stored id.
	 */
	@Override
	protected void updateMeasurementProfile() {
		Log.v(TAG, "updateMeasurementProfile");
		int selectedMeasurementProfileId = mSettingsEngine.getSelectedMeasurementProfileId();
		Log.v(TAG, " selected measurementProfileId " + selectedMeasurementProfileId);
		MeasurementProfile measurementProfile = mAppEngine.getMeasurementProfileById(selectedMeasurementProfileId);
		if (measurementProfile != null) {
			selectMeasurementProfileButton.setText(measurementProfile.getPlace());
		}
	}
	
	/**
	 * Mirrored and transposed EXIF orientations fall through to 0, so only pure rotations are
	 * corrected.
	 */
	private static float exifOrientationToDegrees(int exifOrientation)        {
		if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)        {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)        {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)        {
			return 270;
		}
		return 0;        
	}              

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

	@Override
	public void onSeekComplete(MediaPlayer mp) {}

	/**
	 * Only the completion of clip index 6 triggers speech, and only in voice mode. Three
	 * utterances are queued with QUEUE_ADD so they play in order: the completion text, the rounded
	 * result (for example 47.6 is spoken as "48") and the unit word. Resetting audioIndex to -1
	 * keeps a later completion from speaking again. In sound mode audioIndex stays at 6 and
	 * nothing is spoken.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (audioIndex == 6) {
			if (mSettingsEngine.getSoundType() != SettingsEngine.PLAY_SOUND) {
				int evd = (int) Math.round(testEvdResult);
				String speakString1 = getResources().getString(R.string.test_complete);
				tts.speak(speakString1, TextToSpeech.QUEUE_ADD, null);
	
				String numberText = String.valueOf(evd);
				tts.speak(numberText, TextToSpeech.QUEUE_ADD, null);
	
				tts.speak("meganewton", TextToSpeech.QUEUE_ADD, null);
				audioIndex = -1;
			}
		}
	}
}
