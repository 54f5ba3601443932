/*
 * Robolectric tests of how MainActivity follows the network state and polls get-device-facts. The
 * network is switched either through the callback reached by AppHost.networkUp or through a
 * broadcast to a registered NetworkStatusHandler. idleFor advances the main looper's clock to
 * trigger the 10-second rounds, and runUntil lets the background requests to the test server
 * complete. assertOffline bundles the checks for the offline look.
 */
package at.co.aldera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** The network state and the collection facts. */
@RunWith(RobolectricTestRunner.class)
public class NetworkFactsTest {

    @Test
    public void networkCallbackSwitchesOfflineModeAndTheFactsFollowEveryTenSeconds() throws Exception {
        AppHost.savedSettings(AppHost.server(), "1001", "geheim");
        // With saved settings but no network callback yet, the app starts offline.
        MainActivity activity = AppHost.start().get();
        assertOffline(activity);

        AppHost.networkUp();
        // networkUp switches the offline flag synchronously, and the first request starts at once.
        assertFalse(activity.isOffline());
        // the request runs; its reply waits for the main looper
        assertEquals(View.GONE, activity.networkIcon.getVisibility());
        // The active icon shows the request in flight; it only switches back once the looper
        // delivers the reply.
        assertEquals(View.VISIBLE, activity.networkIconActive.getVisibility());
        assertTrue(AppHost.runUntil(() -> activity.getBusyOverlay().getVisibility() == View.GONE));
        assertEquals("Geräte ID: 1001\nKunde: Baumeister Huber GmbH\nProjekt: Wohnanlage Lindenhof"
                + "\nAbholung: Abholung 14.01.2027", activity.factSheet.getText().toString());
        assertEquals(View.VISIBLE, activity.networkIcon.getVisibility());
        assertEquals(View.GONE, activity.networkIconActive.getVisibility());

        // the next round, 10 s after the first, sees a password that the server refuses
        activity.setDeviceAuth("falsch");
        // Nine seconds leave the overlay hidden, so no round ran early; the tenth second starts
        // the round that carries the wrong password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, activity.getBusyOverlay().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppHost.runUntil(() -> AppHost.overlayText(activity).equals("Geräte-ID oder Passwort falsch")));

        // the round after that brings the same collection again, which is shown again
        activity.setDeviceAuth("geheim");
        // Another full 10 s reaches the following round, now with the right password again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppHost.runUntil(() -> activity.getBusyOverlay().getVisibility() == View.GONE));
        assertTrue(activity.factSheet.getText().toString().endsWith("\nAbholung: Abholung 14.01.2027"));

        // The activity's callback is invoked directly, as a device would on losing its network.
        activity.networkCallback.onLost(ShadowNetwork.newInstance(1));
        assertOffline(activity);
        // Even while offline, showing the settings frame hides the busy overlay.
        activity.showFrame("settings");
        assertEquals(View.GONE, activity.getBusyOverlay().getVisibility());
    }

    @Test
    public void connectivityBroadcastSwitchesOfflineModeForAReceiverThatIsRegistered() {
        // This test only checks the offline flag, not the requests made after the network comes
        // up.
        AppHost.savedSettings("localhost:1", "1001", "geheim");
        MainActivity activity = AppHost.start().get();
        // The receiver is registered by hand because this path depends on a registered
        // NetworkStatusHandler.
        activity.registerReceiver(new NetworkStatusHandler(activity),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // EXTRA_NO_CONNECTIVITY false reports a connection; the second broadcast sets it to true
        // to report none.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The broadcast is only delivered when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isOffline());

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertOffline(activity);
    }

    @Test
    public void inactiveDeviceBadFactsAndFailedRequestsShowTheirMessage() throws Exception {
        // Device 1002 has no active collection on the server, so its facts request ends in a
        // message rather than facts.
        AppHost.savedSettings(AppHost.server(), "1002", "zweites");
        MainActivity activity = AppHost.start().get();
        AppHost.networkUp();
        // The first overlay text is set synchronously; the server's message replaces it only once
        // the reply arrives.
        assertEquals("Nicht aktiv - bitte aktiviere eine Abholung", AppHost.overlayText(activity));
        assertTrue(AppHost.runUntil(() -> AppHost.overlayText(activity).equals("Für Gerät 1002 ist keine Abholung aktiv")));
        assertEquals("Geräte ID: 1002\n\nWarte auf Auftragsdaten...", activity.factSheet.getText().toString());

        // The handler is fed crafted replies directly to reach the checks on the facts: a missing
        // project key and a non-numeric deviceId. Each shows its own text, and neither leaves the
        // handler connected.
        AVConnectHandler facts = activity.avConnect;
        ServerCommand cmd = new ServerCommand(activity, "get-device-facts", facts);
        facts.handleServerResponse(new JSONObject("{customer: 'K', collect: 'A'}"), false, "", cmd);
        assertEquals("missing key 'project' in device facts", AppHost.overlayText(activity));
        facts.handleServerResponse(new JSONObject("{customer: 'K', project: 'P', collect: 'A', deviceId: 'x'}"),
                false, "", cmd);
        assertEquals("converting value 'x' of keydeviceId to integer failed", AppHost.overlayText(activity));
        assertFalse(facts.isConnected());

        // The added path segment makes every request hit an unknown path, so the next round gets
        // 404. The overlay then shows the status first and the error body after it.
        activity.setHost(AppHost.server() + "/nothing");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(AppHost.runUntil(() -> AppHost.overlayText(activity).startsWith("server answered HTTP 404\n")));
        assertTrue(AppHost.overlayText(activity).endsWith("No context found for request"));
        assertEquals(View.VISIBLE, activity.getBusyOverlay().getVisibility());
    }

    /**
     * Offline means both network icons are hidden and the overlay stays visible with the offline
     * text.
     */
    static void assertOffline(MainActivity activity) {
        assertTrue(activity.isOffline());
        assertEquals(View.VISIBLE, activity.getBusyOverlay().getVisibility());
        assertEquals("Kein Netzwerk", AppHost.overlayText(activity));
        assertEquals(View.GONE, activity.networkIcon.getVisibility());
        assertEquals(View.GONE, activity.networkIconActive.getVisibility());
    }
}
