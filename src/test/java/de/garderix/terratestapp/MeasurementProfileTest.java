/*
 * Covers creating, choosing, editing and deleting measurement profiles through the home screen's
 * profile tile. openNewProfile taps the tile while no profile exists and builds
 * MeasurementProfileActivity from the intent it starts. enter and choose then drive the editor's
 * preferences the way a user would: they click the row in the preference list and answer the
 * dialog that opens. The tests let the editor's lifecycle do the saving before reading the stored
 * profiles from GarderixAppEngine, and every helper idles the main looper after clicking.
 */
package de.garderix.terratestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.module.SettingsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** J6: measurement profiles from the home screen's profile tile; the rules their saving rests on. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementProfileTest {
    /**
     * Keys used by more than one test; place is the field a profile cannot be saved without.
     */
    private static final String PLACE = "pref_measurement_profile_place";
    private static final String CUSTOMER = "pref_measurement_profile_customer";

    @Test
    public void profileIsCreatedSelectedEditedAndDeleted() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MeasurementProfileActivity> editor = openNewProfile(main);
        MeasurementProfileActivity screen = editor.get();
        enter(screen, PLACE, "Baustelle Nord");
        enter(screen, CUSTOMER, "Stadtwerke");
        enter(screen, "pref_measurement_profile_point", "P7");
        enter(screen, "pref_measurement_profile_gps_latitude", "52.5");
        enter(screen, "pref_measurement_profile_gps_longitude", "13.4");
        enter(screen, "pref_measurement_profile_evd", "45.0");
        enter(screen, "pref_measurement_profile_ev2", "120.0");
        choose(screen, "pref_measurement_profile_layer", 2);
        choose(screen, "pref_measurement_profile_soil_type", 1);
        choose(screen, "pref_measurement_profile_soil_group", 5);
        // Choosing soil group entry 5 brings up a further dialog with a text field; its text
        // becomes the group's value, which getSoilGroupInString reads back.
        AlertDialog freeText = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(freeText).getView()).setText("Schotter");
        click(freeText, DialogInterface.BUTTON_POSITIVE);
        // The stored profile is checked only after the editor has been paused, stopped and
        // destroyed.
        editor.pause().stop().destroy();

        assertEquals(1, profiles().size());
        MeasurementProfile saved = profiles().get(0);
        assertEquals("Stadtwerke", saved.getCustomer());
        assertEquals("P7", saved.getPoint());
        assertEquals(52.5, saved.getGpsLatitude(), 0);
        assertEquals(13.4, saved.getGpsLongitude(), 0);
        assertEquals(45.0, saved.getEvd(), 0);
        assertEquals(120.0, saved.getEv2(), 0);
        assertEquals(2, saved.getLayer());
        assertEquals(1, saved.getSoilType());
        assertEquals("Schotter", saved.getSoilGroupInString(main));

        // Once a profile exists, the tile opens a chooser instead of the editor; row 0 shows the
        // place, and clicking it makes that profile's id the selected one in SettingsEngine.
        HomeScreenTest.tap(main, R.id.textButtonLinearLayout);
        ListView chooser = ShadowAlertDialog.getLatestAlertDialog().getListView();
        View row = chooser.getAdapter().getView(0, null, chooser);
        assertEquals("Baustelle Nord", ((TextView) row.findViewById(R.id.measurementProfileNameTextView)).getText().toString());
        row.performClick();
        assertEquals(saved.getId(), new SettingsEngine(main).getSelectedMeasurementProfileId());

        HomeScreenTest.tap(main, R.id.textButtonLinearLayout);
        chooser = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The row's edit button starts the editor for that profile, showing its values as
        // summaries.
        chooser.getAdapter().getView(0, null, chooser).findViewById(R.id.measurementProfileEditImageButton).performClick();
        screen = Robolectric.buildActivity(MeasurementProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Baustelle Nord", screen.findPreference(PLACE).getSummary());
        assertEquals("Schotter", screen.findPreference("pref_measurement_profile_soil_group").getSummary());

        // Delete has its own preference row; after confirming, the editor finishes and no profile
        // remains.
        preferenceView(screen, screen.findPreference("pref_measurement_profile_delete"))
                .findViewById(R.id.deleteUserProfilebutton).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertTrue(profiles().isEmpty());
    }

    @Test
    public void profileWithoutPlaceIsNotSaved() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MeasurementProfileActivity> editor = openNewProfile(main);
        // Only a customer is entered; with no place, nothing is stored.
        enter(editor.get(), CUSTOMER, "Stadtwerke");
        editor.pause().stop().destroy();

        assertTrue(profiles().isEmpty());
    }

    @Test
    public void newProfileSavedTwiceStaysOneRow() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MeasurementProfileActivity> editor = openNewProfile(main);
        enter(editor.get(), PLACE, "Baustelle Nord");
        // Choosing the self-defined layer entry opens a second dialog, which the next line
        // cancels.
        choose(editor.get(), "pref_measurement_profile_layer", MeasurementProfile.MEASUREMENT_PROFILE_LAYER_SELF_DEFINE);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // no self-defined text
        // The pause saves once; the later pause after the customer edit must update the same row
        // rather than insert another, leaving one profile with the new customer.
        editor.pause().resume();
        enter(editor.get(), CUSTOMER, "Stadtwerke");
        editor.pause();

        assertEquals(1, profiles().size());
        assertEquals("Stadtwerke", profiles().get(0).getCustomer());
    }

    @Test
    public void clearedOrCommaNumberKeepsTheOtherEdits() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MeasurementProfileActivity> editor = openNewProfile(main);
        enter(editor.get(), PLACE, "Baustelle Nord");
        // A comma as decimal separator is read as 45.5 and an empty ev2 becomes 0.0; neither stops
        // the customer typed after them from being saved.
        enter(editor.get(), "pref_measurement_profile_evd", "45,5");
        enter(editor.get(), "pref_measurement_profile_ev2", "");
        enter(editor.get(), CUSTOMER, "Stadtwerke");
        editor.pause().stop().destroy();

        MeasurementProfile saved = profiles().get(0);
        assertEquals("Stadtwerke", saved.getCustomer());
        assertEquals(45.5, saved.getEvd(), 0);
        assertEquals(0.0, saved.getEv2(), 0);
    }

    /** With no profiles yet, the profile tile opens the editor for a new one. */
    private static ActivityController<MeasurementProfileActivity> openNewProfile(MainActivity main) {
        // Clears earlier intents so getNextStartedActivity returns the one from this tap, which
        // must name MeasurementProfileActivity.
        shadowOf(main).clearNextStartedActivities();
        HomeScreenTest.tap(main, R.id.textButtonLinearLayout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeasurementProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MeasurementProfileActivity.class, intent).setup();
    }

    private static List<MeasurementProfile> profiles() {
        return ((GarderixApplication) RuntimeEnvironment.getApplication()).getGarderixAppEngine().getMeasurementProfiles();
    }

    /** Taps the preference's row, types into its dialog and presses OK. */
    private static void enter(MeasurementProfileActivity screen, String key, String text) {
        // Only for EditTextPreference keys; the cast fails for any other kind.
        EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
        tapRow(screen, pref);
        pref.getEditText().setText(text);
        // The preference's dialog is the one tapRow opened; OK commits the typed text.
        click((AlertDialog) pref.getDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the list preference's row and then the entry at index. */
    private static void choose(MeasurementProfileActivity screen, String key, int index) {
        ListPreference pref = (ListPreference) screen.findPreference(key);
        tapRow(screen, pref);
        // Picks the entry by its index in the dialog's list.
        shadowOf((AlertDialog) pref.getDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static void tapRow(MeasurementProfileActivity screen, Preference pref) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Finds the preference's position by identity, then clicks there, passing a freshly built
        // row view.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(preferenceView(screen, pref), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static View preferenceView(MeasurementProfileActivity screen, Preference pref) {
        // Builds a new row view for the preference, parented to the screen's list.
        return pref.getView(null, screen.getListView());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }
}
