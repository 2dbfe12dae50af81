/*
 * Opens the settings screen through the launcher's settings button, using the LauncherButtonsTest
 * and Device helpers, and works the frame grid through the radio button in each row. A new pick
 * stores FRAME_POS_KEY and finishes with OK. A fresh editor then copies that value into the static
 * WallpaperActivity.selectedPosition. Tapping the already saved pick keeps the screen open, and up
 * finishes it as cancelled. Glide is torn down after each test.
 */
package com.ralrodor.nature.photoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralrodor.nature.photoframes.activities.LauncherActivity;
import com.ralrodor.nature.photoframes.activities.MainGifActivity;
import com.ralrodor.nature.photoframes.activities.SettingsActivity;
import com.ralrodor.nature.photoframes.activities.WallpaperActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The launcher's settings button, the frame grid, and the editor starting on the pick. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After
    public void tearDown() {
        // Glide is a process-wide singleton, so without this it would outlive each test.
        Glide.tearDown();
    }

    private static RadioButton radio(Activity settings, int position) {
        RecyclerView grid = settings.findViewById(R.id.custom_list);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so only rows
        // already on screen after openSettings can be used.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.themeselect);
    }

    private static Activity openSettings() throws Exception {
        LauncherActivity launcher = LauncherButtonsTest.launcher();
        LauncherButtonsTest.press(launcher, R.id.settings);
        Activity settings = Device.startNext();
        // Gives the grid time to lay out its rows before radio() looks them up.
        Device.run(200);
        return settings;
    }

    @Test
    public void newPickSavesFrameAndEditorStartsOnIt() throws Exception {
        Activity settings = openSettings();
        assertTrue(settings instanceof SettingsActivity);
        RecyclerView grid = settings.findViewById(R.id.custom_list);
        assertEquals(12, grid.getAdapter().getItemCount());
        // With nothing stored, position 0 is the checked frame.
        assertTrue(radio(settings, 0).isChecked());
        assertFalse(radio(settings, 4).isChecked());

        radio(settings, 4).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(settings).getInt(SettingsActivity.FRAME_POS_KEY, 0));

        // The static is reset first, so the assertion below proves that the editor's setup wrote
        // it.
        WallpaperActivity.selectedPosition = 0;
        Robolectric.buildActivity(MainGifActivity.class, new Intent(Device.app(), MainGifActivity.class)).setup();
        assertEquals(4, WallpaperActivity.selectedPosition);
    }

    /** Tapping the saved frame keeps the screen; up leaves it without a result. */
    @Test
    public void savedPickStaysAndUpLeaves() throws Exception {
        Activity settings = openSettings();
        radio(settings, 0).performClick();
        assertFalse(settings.isFinishing());
        // Up is delivered as the android.R.id.home menu item.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }
}
