package at.co.aldera.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The host's part for the start and the tests: the device server stand-in from stubs/, the saved
 * settings of an earlier run, the network a device announces, and the main looper.
 */
class AppHost {

    static String server;
    static final List<String> serverOutput = new CopyOnWriteArrayList<>();

    /** Starts stubs/DeviceServer.java once on a free port and gives its "host:port". */
    static synchronized String server() throws IOException, InterruptedException {
        if (server != null)
            return server;
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DeviceServer.java", String.valueOf(port), "target/uploads")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening"))
            System.out.println("stub: " + line);
        if (line == null)
            throw new IllegalStateException("device server stand-in did not start");
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; )
                    serverOutput.add(l);
            }
            catch (IOException ignored) {
            }
        }).start();
        return server = "localhost:" + port;
    }

    /** Settings as an earlier run of the app saved them. */
    static void savedSettings(String host, String deviceId, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("host", host).putString("deviceId", deviceId).putString("devicePWD", password).commit();
    }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A signed-in app (device 1001 at the stand-in) once the network is up and the facts are shown. */
    static ActivityController<MainActivity> connected() throws Exception {
        savedSettings(server(), "1001", "geheim");
        ActivityController<MainActivity> controller = start();
        networkUp();
        if (!runUntil(() -> controller.get().getBusyOverlay().getVisibility() == View.GONE))
            throw new AssertionError("no collection facts shown");
        return controller;
    }

    static String overlayText(MainActivity activity) {
        return activity.getBusyOverlay().busyLabel.getText().toString();
    }

    /** What a device does when its default network comes up: tell every registered callback. */
    static void networkUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(1));
    }

    /** Runs the main looper until the condition holds, letting background requests finish. */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
