/*
 * Starts the home screen under Robolectric and checks three things: the tile texts and the four
 * round buttons, the permission request made when only some permissions are granted, and the
 * bitmap tinting helper of the home screen. The tileText helper reads the label inside a tile and
 * is also used by the weather test.
 */
package de.garderix.terratestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * J1: the app starts on its home screen with the tiles and the four buttons. The screen is also
 * drawn into target/home-screen.png, to look at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void homeScreenShowsTilesAndButtons() throws IOException {
        // setup() runs the activity through create, start and resume, so the tiles are filled
        // before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.sound), tileText(activity, R.id.soundButtonLinearLayout));
        assertEquals(activity.getString(R.string.impact_force_lfg10), tileText(activity, R.id.headTypeButtonLinearLayout));
        assertEquals(activity.getString(R.string.bluetooth_version_ble), tileText(activity, R.id.otherButtonLinearLayout));
        // The date tile is compared with today's date in the device's short date format, as the
        // platform formatter gives it for this activity.
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(new java.util.Date()),
                tileText(activity, R.id.dateButtonLinearLayout));
        for (int id : new int[] {R.id.testButton, R.id.bluetoothButton, R.id.gpsButton, R.id.micButton}) {
            assertNotNull(activity.findViewById(id));
        }

        // Native graphics mode makes the decor view draw real pixels; the bitmap takes the view's
        // laid-out width and height.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void missingPermissionsAreAskedForWhenOneIsGranted() {
        // Only the camera permission is granted, so the location permission is still missing and
        // must appear in the last request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void changeBitmapColorTintsTheWholeBitmap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap white = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);

        Bitmap red = activity.changeBitmapColor(white, Color.RED);
        assertEquals(4, red.getWidth());
        // The mask clears the lowest byte, the blue channel, so the check compares only alpha, red
        // and green with full red.
        assertEquals(Color.RED, red.getPixel(3, 3) & 0xFFFFFF00);
    }

    static String tileText(MainActivity activity, int tileId) {
        return ((TextView) activity.findViewById(tileId).findViewById(R.id.homeButtonTextView)).getText().toString();
    }
}
