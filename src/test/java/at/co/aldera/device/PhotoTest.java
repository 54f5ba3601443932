/*
 * Robolectric tests of taking and uploading a photo, of uploadFile, and of FileListing.
 * connectedWithCamera registers a camera activity so that ACTION_IMAGE_CAPTURE resolves. The tests
 * answer the permission request and the camera result by hand. uploadAfter then finds the server's
 * report of the upload and returns the bytes it saved, which are compared with the bytes sent.
 * Each upload first notes a mark in the shared serverOutput, so reports from earlier uploads
 * cannot match.
 */
package at.co.aldera.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Photo, permissions and upload; uploadFile; FileListing. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * The order matters: the result arrays passed to onRequestPermissionsResult line up with it
     * index by index.
     */
    static final String[] PERMISSIONS = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA };

    /** A signed-in, connected app on a device with a camera app. */
    static ActivityController<MainActivity> connectedWithCamera() throws Exception {
        ActivityController<MainActivity> controller = AppHost.connected();
        MainActivity activity = controller.get();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without this activity and filter, nothing in the test's package manager answers
        // ACTION_IMAGE_CAPTURE.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        return controller;
    }

    // One test for the whole camera path: androidx's FileProvider keeps its roots in a static
    // cache, which outlives the files folder of a test.
    @Test
    public void photoAsksForPermissionsThenTheCameraAndUploadsThePicture() throws Exception {
        ActivityController<MainActivity> controller = connectedWithCamera();
        MainActivity activity = controller.get();
        activity.photoButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(asked.requestedPermissions));
        // Consuming the permission dialog's start means the later assertNull sees only a camera
        // start.
        shadowOf(activity).getNextStartedActivityForResult();           // the system's permission dialog
        // One denial out of the two is enough for the app to refuse and start no camera.
        int[] denied = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED };
        activity.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, denied);
        assertEquals("permissions denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The grant is also recorded in the shadow, so permission checks made after the result
        // pass.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };
        activity.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, granted);
        ShadowActivity.IntentForResult cameraStart = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraStart.intent.getAction());
        Uri target = cameraStart.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture target is a FileProvider content URI with a fixed file name, and the next
        // shot reuses it.
        assertEquals("content://at.co.aldera.device.provider/photos/picture.jpg", target.toString());
        // A cancelled capture shows a toast and uploads nothing.
        shadowOf(activity).receiveResult(cameraStart.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Foto verworfen", ShadowToast.getTextOfLatestToast());

        // the next shot: the camera app writes the picture, and the activity is recreated meanwhile
        activity.photoButton.performClick();
        cameraStart = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(target, cameraStart.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The bytes include 0xff, CR LF and "--", which matter in a multipart body; ISO-8859-1
        // maps each character to exactly one byte.
        byte[] picture = "not really a JPEG, but bytes all the same \u00ff\r\n--".getBytes("ISO-8859-1");
        // The picture is written through the content resolver, as the camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
            out.write(picture);
        }
        // The result reaches the recreated instance with the original request code, so the app
        // must find the target again after recreation.
        MainActivity recreated = controller.recreate().get();
        int mark = AppHost.serverOutput.size();
        shadowOf(recreated).callOnActivityResult(cameraStart.requestCode, Activity.RESULT_OK, null);
        // The overlay is shown synchronously when the result is handled, before the upload
        // completes.
        assertEquals(View.VISIBLE, recreated.getBusyOverlay().getVisibility());
        assertEquals("uploading file to server...", AppHost.overlayText(recreated));

        // The photo button becoming visible again marks the end of the upload.
        assertTrue(AppHost.runUntil(() -> recreated.photoButton.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, recreated.getBusyOverlay().getVisibility());
        assertArrayEquals(picture, uploadAfter(mark));
    }

    @Test
    public void uploadFileSendsAFileAndUploadErrorsShowInTheErrorBox() throws Exception {
        MainActivity activity = connectedWithCamera().get();
        File file = new File(activity.getFilesDir(), "scan.jpg");
        byte[] bytes = { 1, 2, 3, (byte) 0xff, 13, 10 };
        Files.write(file.toPath(), bytes);
        int mark = AppHost.serverOutput.size();
        activity.uploader.uploadFile(file, "autoupload");
        assertTrue(AppHost.runUntil(() -> activity.photoButton.getVisibility() == View.VISIBLE));
        assertArrayEquals(bytes, uploadAfter(mark));

        // A refused password ends in the error display instead of the busy overlay.
        activity.setDeviceAuth("falsch");
        activity.uploader.uploadFile(file, "autoupload");
        assertTrue(AppHost.runUntil(() -> activity.getErrorDisplay().getText().toString()
                .equals("Geräte-ID oder Passwort falsch")));

        // With the unknown path the upload gets 404. The message starts with the status line, and
        // the photo button is visible again afterwards.
        activity.setHost(AppHost.server() + "/nothing");
        activity.uploader.uploadFile(file, "autoupload");
        assertTrue(AppHost.runUntil(() -> activity.getErrorDisplay().getText().toString()
                .startsWith("server answered HTTP 404\n")));
        assertEquals(View.VISIBLE, activity.photoButton.getVisibility());
    }

    @Test
    public void fileListingLogsEveryFileUnderAFolder() throws Exception {
        File base = new File(Files.createTempDirectory("listing").toFile(), "photos");
        // The nested a/b folders check that the listing recurses below the top level.
        new File(base, "a/b").mkdirs();
        new File(base, "top.jpg").createNewFile();
        new File(base, "a/b/deep.jpg").createNewFile();
        new FileListing(base, "listing").listFiles();
        // ShadowLog keeps the Log calls by tag. The joined text also serves as the assertion
        // message, so a failure shows what was logged.
        String logged = ShadowLog.getLogsForTag("listing").toString();
        assertTrue(logged, logged.contains(new File(base, "top.jpg").getAbsolutePath()));
        assertTrue(logged, logged.contains(new File(base, "a/b/deep.jpg").getAbsolutePath()));
    }

    /** The bytes of the first upload that the stand-in reports after its output line number mark. */
    static byte[] uploadAfter(int mark) throws Exception {
        // A one-element array serves as a holder, because the lambda can only capture effectively
        // final variables.
        String[] line = new String[1];
        assertTrue("no upload reported", AppHost.runUntil(() -> {
            // Only lines after the mark are searched; the null check keeps the first matching line
            // even when later ones arrive.
            for (String l : AppHost.serverOutput.subList(mark, AppHost.serverOutput.size()))
                if (line[0] == null && l.startsWith("upload from device"))
                    line[0] = l;
            return line[0] != null;
        }));
        // The saved path is the rest of the report line after "saved to ", whose 9 characters the
        // offset skips.
        return Files.readAllBytes(new File(line[0].substring(line[0].indexOf("saved to ") + 9)).toPath());
    }
}
