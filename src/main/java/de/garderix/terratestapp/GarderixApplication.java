/*
 * Application object for the whole process: at launch it starts Firebase Analytics and Crashlytics
 * reporting, then holds a GarderixAppEngine, a GarderixEngine and a TextToSpeech instance that
 * other components store and read through its accessors.
 */
package de.garderix.terratestapp;

import android.app.Application;
import android.speech.tts.TextToSpeech;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.garderix.terratestapp.module.GarderixAppEngine;
import de.garderix.terratestapp.module.GarderixEngine;

import io.fabric.sdk.android.Fabric;

public class GarderixApplication extends Application {

    /**
     * Each of these stays null until a caller uses its setter, because nothing in this class
     * creates them, so a getter called earlier returns null.
     */
    private GarderixAppEngine garderixAppEngine = null;
    private GarderixEngine garderixBlEngine = null;
	private TextToSpeech speech;

    @Override
    public void onCreate() {
        super.onCreate();
        // The return value is discarded; the call is made only so analytics starts with the
        // process.
        FirebaseAnalytics.getInstance(this);
        Fabric.with(this, new Crashlytics());
    }

    public GarderixAppEngine getGarderixAppEngine() {
        return garderixAppEngine;
    }

    public void setGarderixAppEngine(GarderixAppEngine garderixAppEngine) {
        this.garderixAppEngine = garderixAppEngine;
    }

    public GarderixEngine getGarderixBlEngine() {
        return garderixBlEngine;
    }

    public void setGarderixBlEngine(GarderixEngine garderixBlEngine) {
        this.garderixBlEngine = garderixBlEngine;
    }

	public TextToSpeech getSpeech() {
		return this.speech;
	}

	public void setSpeech(TextToSpeech speech) {
		this.speech = speech;
	}
}
