package at.co.aldera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the settings form and the logo taps. */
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

    @Test
    public void settingsSignInAtTheServerThenSaveAndShowTheMainScreen() throws Exception {
        MainActivity activity = AppHost.start().get();
        SettingsDialog settings = fill(activity, AppHost.server(), "1001", "geheim");
        settings.btnOK.performClick();
        assertTrue(AppHost.runUntil(() -> activity.getActiveFramesKey().equals("main")));

        MainActivity restarted = AppHost.start().get();
        assertEquals("main", restarted.getActiveFramesKey());
        assertEquals(AppHost.server(), restarted.getHost());
        assertEquals("1001", restarted.getStringDeviceId());
        assertEquals("geheim", restarted.getDeviceAuth());
    }

    @Test
    public void settingsNameAnEmptyFieldAndShowRefusalsAndFailuresWithoutSaving() throws Exception {
        MainActivity activity = AppHost.start().get();
        String[][] cases = {
            { " ", "1001", "geheim", "Bitte gib die Server-Adresse an." },
            { "localhost", "", "geheim", "Bitte gib die Ger\u00e4te-ID an." },
            { "localhost", "1001", " ", "Bitte gib das Passwort an." },
            { AppHost.server(), "1001", "falsch", "Ger\u00e4te-ID oder Passwort falsch" },
        };
        for (String[] c : cases) {
            SettingsDialog settings = fill(activity, c[0], c[1], c[2]);
            settings.btnOK.performClick();
            assertTrue(c[3], AppHost.runUntil(() -> settings.errDisplay.getText().toString().equals(c[3])));
        }

        SettingsDialog settings = fill(activity, AppHost.server() + "/nothing", "1001", "geheim");
        settings.btnOK.performClick();
        assertTrue(AppHost.runUntil(() -> settings.errDisplay.getText().toString().contains("HTTP 404\n")));
        assertTrue(settings.errDisplay.getText().toString().endsWith("No context found for request"));

        assertEquals("settings", activity.getActiveFramesKey());
        assertTrue(RuntimeEnvironment.getApplication()
                .getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getAll().isEmpty());
        settings.btnCancel.performClick();
        assertEquals("main", activity.getActiveFramesKey());
    }

    @Test
    public void threeQuickLogoTapsOpenTheFilledFormAlsoThroughTheOverlay() throws Exception {
        AppHost.savedSettings("localhost:1", "1001", "geheim");
        MainActivity activity = AppHost.start().get();
        View logo = activity.findViewById(R.id.banner);
        logo.performClick();
        logo.performClick();
        Thread.sleep(1050);
        logo.performClick();
        assertEquals("main", activity.getActiveFramesKey());

        BusyOverlay overlay = activity.getBusyOverlay();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (int i = 0; i < 2; i++) {
            long now = SystemClock.uptimeMillis();
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertEquals("settings", activity.getActiveFramesKey());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("localhost:1", activity.getSettingsDialog().hostInput.getText().toString());
        assertEquals("1001", activity.getSettingsDialog().deviceInput.getText().toString());
        assertEquals("geheim", activity.getSettingsDialog().pwdInput.getText().toString());
    }

    @Test
    public void recreationKeepsTheFrameAndTheArticleCode() {
        AppHost.savedSettings("localhost:1", "1001", "geheim");
        ActivityController<MainActivity> controller = AppHost.start();
        controller.get().recentArticleCode = "A-100";
        controller.get().showFrame("article-issue");
        MainActivity recreated = controller.recreate().get();
        assertEquals("article-issue", recreated.getActiveFramesKey());
        assertEquals("A-100", recreated.recentArticleCode);
        assertFalse(recreated.getArticleIssueDialog().articleCode.isEmpty());
    }

    static SettingsDialog fill(MainActivity activity, String host, String deviceId, String password) {
        SettingsDialog settings = activity.getSettingsDialog();
        settings.hostInput.setText(host);
        settings.deviceInput.setText(deviceId);
        settings.pwdInput.setText(password);
        return settings;
    }
}
