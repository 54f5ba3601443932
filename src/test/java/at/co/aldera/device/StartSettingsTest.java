package at.co.aldera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: the start, the settings form and the logo taps. */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsTest {

    @Test
    public void freshStartShowsSettingsAndSavedSettingsTheMainScreen() {
        MainActivity fresh = AppHost.start().get();
        assertEquals("settings", fresh.getActiveFramesKey());
        assertEquals(View.VISIBLE, fresh.getSettingsDialog().getVisibility());

        AppHost.savedSettings("localhost:1", "1001", "geheim");
        MainActivity configured = AppHost.start().get();
        assertEquals("main", configured.getActiveFramesKey());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, configured.getRequestedOrientation());
        assertEquals(View.VISIBLE, configured.getBusyOverlay().getVisibility());
        assertEquals("Kein Netzwerk", configured.getBusyOverlay().busyLabel.getText().toString());
    }
}
