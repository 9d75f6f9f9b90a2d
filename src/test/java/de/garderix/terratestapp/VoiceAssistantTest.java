/*
 * Checks that the voice screen reached from the home mic button shows and speaks answers to
 * recognized questions in the language chosen in the settings. The setup builds that screen from
 * the intent the click started, answers its speech-data check with a pass and fires the engine's
 * init listener by hand, then waits for the greeting. Each test then calls ask(), which clicks
 * speak and hands back the recognizer result, and compares text() and the last spoken text with
 * the expected reply.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/** J24: the voice assistant answers a recognized question from voicedata.json and speaks the answer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    /**
     * Built anew before each test; ask() and text() both act on this instance, and speech is the
     * engine it created.
     */
    private VoiceActivity voice;
    private ShadowTextToSpeech speech;

    /** Home screen mic button -> VoiceActivity with its speech engine ready; it speaks the attention text. */
    @Before
    public void openVoiceAssistant() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.micButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("MainActivity", started.getStringExtra("parentActivity"));

        voice = Robolectric.buildActivity(VoiceActivity.class, started).setup().get();
        // The screen asks for a speech-data check while starting; it must be answered before any
        // TextToSpeech exists.
        ShadowActivity.IntentForResult ttsCheck = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, ttsCheck.intent.getAction());
        // Lets the shadow engine report the screen's current locale as available.
        ShadowTextToSpeech.addLanguageAvailability(voice.getResources().getConfiguration().locale);
        shadowOf(voice).receiveResult(ttsCheck.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call the init listener itself; calling it with SUCCESS lets the
        // screen start speaking.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        String attention = voice.getString(R.string.attention_text);
        // Speaking is polled while the main looper runs. The attention text is spoken one sentence
        // at a time, split at each period, so a text of three sentences gives three utterances;
        // split drops the empty part after a closing period.
        runUntil(() -> speech.getSpokenTextList().size() == 3);
        assertEquals(Arrays.asList(attention.split("\\.")), speech.getSpokenTextList());
        assertEquals(attention, text());
    }

    @Test
    public void spokenQuestionGetsSpokenReply() {
        ask("what do I need for a parking spot");
        String reply = "For a parking spot only for normal cars you need Minimum 50 MN per square meter, on your last layer";
        assertEquals(reply, text());
        assertEquals(reply, speech.getLastSpokenText());
        ask("what do I need for a sidewalk");
        assertEquals("For a sidewalk you need Minimum 30 MN per square meter, on your last layer", text());

        // commit() writes at once, so the next question is already answered with the value "1";
        // the expected replies show that value selects German and "2" selects Polish.
        PreferenceManager.getDefaultSharedPreferences(voice).edit().putString("pref_language", "1").commit();
        ask("was brauche ich für einen radweg");
        reply = "Mindestanforderung Radweg sind 40 Meganewton pro Quadratmeter auf der obersten Tragschicht";
        assertEquals(reply, text());
        assertEquals(reply, speech.getLastSpokenText());

        PreferenceManager.getDefaultSharedPreferences(voice).edit().putString("pref_language", "2").commit();
        ask("ścieżka rowerowa");
        assertEquals("Minimalne wymagania dla ścieżki rowerowej to 40 meganewtonów na metr kwadratowy na najwyższej"
                + " warstwie nośnej", text());
    }

    @Test
    public void questionWithoutKeywordGetsNoQuestionMessage() {
        // The sentence holds none of the words the replies are looked up by, so the screen falls
        // back to its no-question message.
        ask("how is the weather today");
        assertEquals(voice.getString(R.string.noquestion_message), text());
        assertEquals(voice.getString(R.string.noquestion_message), speech.getLastSpokenText());
    }

    /** The speak button starts the recognizer; it answers with the question. */
    private void ask(String question) {
        voice.findViewById(R.id.speak_btn).performClick();
        ShadowActivity.IntentForResult recognizer = shadowOf(voice).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(question)));
        // The reply is asserted straight after this call with no looper run, so the screen must
        // set the text while handling the result.
        shadowOf(voice).receiveResult(recognizer.intent, Activity.RESULT_OK, result);
    }

    private String text() {
        return ((TextView) voice.findViewById(R.id.textCommand)).getText().toString();
    }
}
