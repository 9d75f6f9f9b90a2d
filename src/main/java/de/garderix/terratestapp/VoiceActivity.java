/*
 * Runs a voice assistant screen: it first checks that text-to-speech data is installed, then
 * creates a TextToSpeech engine whose VoiceListener speaks a one-time spoken warning. A tap on the
 * speak button launches the platform speech recognizer. The recognized text comes back through
 * onActivityResult, is lowercased, and searchForKeywords matches it against the "ques" keyword
 * lists of the selected language's entries in the voice data JSON loaded at creation. The first
 * matching "reply" is shown and spoken sentence by sentence; otherwise a default message is. The
 * tts field stays null until the data check passes, and onActivityResult checks it before
 * speaking.
 */
package de.garderix.terratestapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceActivity extends AbstractActivity implements View.OnClickListener {
    public ImageView speakButton;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    /**
     * Makes the warning play at most once per activity instance; showWarningSpeech sets it before
     * speaking and onDestroy resets it.
     */
    private boolean isWarningPlayed = false;
    private TextToSpeech tts;
    public TextView textCommand;
    private TextView attentionLabel;
    private JSONObject voiceDataJson;
    private boolean speechEnabled;
    /**
     * Delay in milliseconds before each warning sentence is queued. Every sentence gets the same
     * delay, so the one-second wait comes once, before the first sentence; after that the engine
     * plays them back to back through QUEUE_ADD.
     */
    private static final int SPEECH_PAUSE_INTERVAL = 1000;
    private String ON_WARNING_SPEECH_COMPLETED = "speech_completed";
    /**
     * Receives per-utterance progress callbacks from the engine. Only errors have an effect, a
     * short toast, which runOnUiThread posts because toasts are shown from the UI thread.
     */
    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String s) {

        }

        @Override
        public void onDone(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onError(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VoiceActivity.this, "Speech Error", Toast.LENGTH_SHORT).show();
                }
            });

        }
    };

    /**
     * Order matters here: the TTS data check is fired first, and the engine itself is only created
     * when that result reaches onActivityResult with code 101, so tts is still null for the rest
     * of onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setTitle("GARDERIX Voice Assistant");
        } else {
            getActionBar().setTitle("GARDERIX Voice Assistant");
        }
        // this code fires the intent to check if TTS data is installed
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // 101 is the literal that onActivityResult compares against to tell this result apart from
        // a recognition result, which uses VOICE_RECOGNITION_REQUEST_CODE.
        startActivityForResult(checkTTSIntent, 101);

        attentionLabel = (TextView) findViewById(R.id.attention_label);
        textCommand = (TextView) findViewById(R.id.textCommand);
        speakButton = (ImageView) findViewById(R.id.speak_btn);
        speakButton.setOnClickListener(this);

        // If the asset cannot be read or parsed, voiceDataJson stays null; every later lookup then
        // ends in onActivityResult's catch, so neither a reply nor the default message is spoken.
        loadJSONFromAsset();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * this method reads the voicedata file into string which is then converted into json object
     */
    private void loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getAssets().open("voicedata/voicedata.json");
            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // A read error returns early and leaves voiceDataJson null.
            return;
        }

        if (json != null) {
            try {
                // this is the entire voice data json one json object for all languages . i.e english,polish,german
                voiceDataJson = new JSONObject(json);
            } catch (JSONException e) {
                // A parse error is only logged, and voiceDataJson again stays null.
                e.printStackTrace();
            }

        }

    }

    /**
     * this method displays the warning for user
     */

    private void showWarningSpeech() {
        Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "0"));
        // Runs on the UI thread, since VoiceListener posts it there. It clears the command text
        // and sets the engine to the device locale before the once-only warning.
        textCommand.setText("");
        Locale locale = getResources().getConfiguration().locale;
        tts.setLanguage(locale);
        if (!isWarningPlayed) {
            isWarningPlayed = true;
            speakWarningText();
        }
    }

    /**
     * Requests free-form recognition in the device locale's language code (for example "de" for a
     * German locale), with both silence limits set to 50000 ms. The result list returns to
     * onActivityResult under request code 1234.
     */
    public void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "GARDERIX Voice Assistant");
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 50000);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 50000);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getResources().getConfiguration().locale.getLanguage());
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        // Hides the attention label if it is showing and clears the previous reply before each new
        // recognition.
        if (v.getId() == R.id.speak_btn) {
            if (attentionLabel.isShown()) {
                attentionLabel.setVisibility(View.GONE);
            }
            textCommand.setText("");
            startVoiceRecognitionActivity();
        }
    }

    /**
     * this method is responsible for text to speech warning inside voice assitant.
     */
    private void speakWarningText() {
        // Shows the warning, then splits it on literal periods; split takes a regex, hence the
        // escape. Trailing empty pieces are dropped, so "Stop. Look." gives "Stop" and " Look".
        // Each piece is posted separately and is therefore spoken as its own utterance.
        try {
            attentionLabel.setText(getString(R.string.attention));
            String warningMsg = getResources().getString(R.string.attention_text);
            textCommand.setText(warningMsg);
            String sentences[] = warningMsg.split("\\.");
            for (final String sentence : sentences) {
                // Each new Handler binds to the calling thread's looper, here the UI thread. tts
                // must be non-null when the runnables fire, which holds because this path starts
                // only from a successful init.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tts.speak(sentence, TextToSpeech.QUEUE_ADD, null);

                    }
                }, SPEECH_PAUSE_INTERVAL);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the language details a recognizer returns in an ordered broadcast's result extras.
     * getResultExtras(true) creates an empty bundle when none exists, so the containsKey checks
     * never see null. Each field keeps its previous value when its key is absent.
     */
    public class LanguageDetailsChecker extends BroadcastReceiver {
        private List<String> supportedLanguages;

        private String languagePreference;

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle results = getResultExtras(true);

            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePreference =
                        results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }

            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                supportedLanguages =
                        results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            }
        }
    }

    /**
     * Handles engine initialization on a fresh background thread and posts anything that touches
     * views back with runOnUiThread. If the device locale is usable, it sets speechEnabled and
     * triggers the one-time warning. A missing or unsupported language shows a toast, and an init
     * failure is only logged.
     */
    public class VoiceListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(final int status) {
            Thread initThread = new Thread(new Runnable() {

                public void run() {

                    if (status == TextToSpeech.SUCCESS) {
                        Locale deviceLocale = getResources().getConfiguration().locale;
                        // check if language is supported.
                        int langCheck = tts.setLanguage(deviceLocale);
                        // Only these two codes count as negative; every other setLanguage result
                        // is treated as usable.
                        if (langCheck == TextToSpeech.LANG_MISSING_DATA
                                || langCheck == TextToSpeech.LANG_NOT_SUPPORTED) {
                            // language is not supported by android TTS
                            Log.e("TTS", "This Language is not supported");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(VoiceActivity.this, "Language not supported for Speech", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            speechEnabled = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showWarningSpeech();
                                }
                            });
                        }
                    } else {
                        Log.e("TTS", "Initilization Failed!");
                    }

                }
            });
            initThread.start();
        }
    }

    /**
     * Resets the once-only flag, then stops and shuts down the engine to release it. tts is null
     * here when the data check never passed.
     */
    @Override
    protected void onDestroy() {
        isWarningPlayed = false;
        if (tts != null) {
            tts.stop();
            tts.shutdown();

        }
        super.onDestroy();
    }

    /**
     * Returns true when any pipe-separated keyword occurs as a substring of the command, ignoring
     * case on both sides. For example, the command "where is the Bike path" with "bicycle
     * path|bike|biking" matches on "bike". An empty piece, such as the middle one in "a||b", is
     * contained in every command and always matches.
     */
    private boolean searchForKeywords(String command, String searchString) {
        command = command.toLowerCase();
        String searchKeywords[] = searchString.split("\\|");
        for (String keyword : searchKeywords) {
            if (command.contains(keyword.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            // On a pass, the engine is created only if none exists, so a repeated result does not
            // start a second engine. Otherwise the platform's TTS data installer is launched.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // this signals that TTS data is installed, so we use it to
                // instantiate our TTS object
                if (tts == null) {
                    tts = new TextToSpeech(this, new VoiceListener());
                    tts.setOnUtteranceProgressListener(utteranceProgressListener);
                }
                Log.e("Voice", String.valueOf(true));
            } else {
                // data is missing, so we start the TTS installation process
                Intent installTTSIntent = new Intent();
                installTTSIntent
                        .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        } else if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Only the first hypothesis is used; the recognizer orders its results from most to
            // least confident.
            ArrayList<String> thingsYouSaid = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            boolean replyFound = false;
            String speechCommand = thingsYouSaid.get(0).toString();
            speechCommand = speechCommand.toLowerCase();
            // pref_language holds a number stored as a string, with "0" as the default. Any value
            // other than the three SettingsActivity constants keeps the initial "english".
            int selectedLanguage = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_language", "0"));
            String languageKey = "english";
            switch (selectedLanguage) {
                case SettingsActivity.LANGUAGE_ENGLISH:
                    languageKey = "english";
                    break;
                case SettingsActivity.LANGUAGE_GERMAN:
                    languageKey = "german";
                    break;
                case SettingsActivity.LANGUAGE_POLISH:
                    languageKey = "polish";
                    break;

            }
            try {
                // getJSONArray throws JSONException when the language key is missing, and that
                // lands in the catch below.
                JSONArray languageEntries = voiceDataJson.getJSONArray(languageKey);
                if (languageEntries != null) {
                    // Entries are tried in array order, and the first one whose keywords match
                    // wins; the break means later matching entries are never spoken.
                    for (int i = 0, len = languageEntries.length(); i < len; i++) {
                        JSONObject jsonObject = languageEntries.getJSONObject(i);
                        String keywords = jsonObject.getString(VoiceParams.JSON_KEY_MAPPING.KEY_QUES);
                        replyFound = searchForKeywords(speechCommand, keywords);
                        if (replyFound) {
                            if (tts != null) {
                                String reply = jsonObject.getString(VoiceParams.JSON_KEY_MAPPING.KEY_REPLY);
                                // The whole reply is shown, but it is spoken sentence by sentence,
                                // split on periods and queued with QUEUE_ADD so they follow
                                // whatever is already playing.
                                String sentences[] = reply.split("\\.");
                                textCommand.setText(reply);
                                for (String sentence : sentences) {
                                    tts.speak(sentence, TextToSpeech.QUEUE_ADD, null);
                                }
                            } else {
                                Toast.makeText(VoiceActivity.this, "tts is not initialized", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                }
                // Tested after matching on the lowercased command, so a matched reply is still
                // queued before onBackPressed leaves the screen.
                if (speechCommand.contains("bye bye")) {
                    onBackPressed();
                } else if (!replyFound) {
                    String defaultNegativeReply;
                    defaultNegativeReply = getResources().getString(R.string.noquestion_message);
                    textCommand.setText(defaultNegativeReply);
                    if (tts != null) {
                        tts.getLanguage();
                        tts.speak(defaultNegativeReply, TextToSpeech.QUEUE_ADD, null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the launching intent's "parentActivity" extra, compared case-insensitively, to an Up
     * intent. CLEAR_TOP with SINGLE_TOP returns to an existing instance in the task instead of
     * stacking a new one. Unknown names yield null, and the launching intent must carry extras
     * holding that key.
     */
    private Intent getParentActivity() {
        String parentActivityName = getIntent().getExtras().getString("parentActivity");
        if (parentActivityName.equalsIgnoreCase("MainActivity")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return (intent);
        }
        if (parentActivityName.equalsIgnoreCase("MeasurementActivity")) {
            Intent intent = new Intent(this, MeasurementActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }
        if (parentActivityName.equalsIgnoreCase("MeasurementDataDetailActivity")) {
            Intent intent = new Intent(this, MeasurementDataDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        }

        return null;
    }

    /**
     * Support-library and framework Up navigation both resolve through the same mapping.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        return getParentActivity();
    }

    @Override
    public Intent getParentActivityIntent() {

        return getParentActivity();
    }
}
