/*
 * Robolectric tests of scanning an article and booking its issue or return against the server used
 * by AppHost.connected, signed in as device 1001. scan imitates the barcode scanner: it clicks the
 * scan button, checks the intent that was started, and feeds back either the code with RESULT_OK
 * or a cancel. The tests then drive ArticleIssueDialog's quantity field and buttons.
 * AppHost.runUntil waits for the frame key and for the booking lines the server prints.
 */
package at.co.aldera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Scan an article, then book its issue or return. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /** The scanner's part: the scan button starts it, and it answers with the code or with nothing. */
    static ArticleIssueDialog scan(MainActivity activity, String code) {
        activity.scanButton.performClick();
        // Taking the started intent consumes it, so each scan call checks only the start caused by
        // its own click.
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        assertEquals("CODE_39,CODE_128", scanner.intent.getStringExtra("SCAN_FORMATS"));
        // A null code means a cancelled scan: no data intent and RESULT_CANCELED.
        Intent result = (code == null) ? null : new Intent().putExtra("SCAN_RESULT", code);
        shadowOf(activity).receiveResult(scanner.intent, (code == null) ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        return activity.getArticleIssueDialog();
    }

    @Test
    public void scannedArticleIsShownThenIssuedAndReturned() throws Exception {
        MainActivity activity = AppHost.connected().get();
        ArticleIssueDialog form = scan(activity, "A-100");
        assertEquals("article-issue", activity.getActiveFramesKey());
        // The image only appears once the background download has finished, so the test waits for
        // it instead of asserting at once.
        assertTrue(AppHost.runUntil(() -> form.articleImage.getVisibility() == View.VISIBLE));
        assertEquals("A-100 / Bohrhammer", form.infoDisplay.getText().toString());
        // A fresh scan presets the quantity to 1.
        assertEquals("1", form.qtyInput.getText().toString());

        form.qtyInput.setText("2");
        form.btnOK.performClick();
        assertTrue(AppHost.runUntil(() -> activity.getActiveFramesKey().equals("main")));
        // The booking is confirmed through the server's own output line, which carries the
        // quantity sent and the new total out.
        assertTrue(AppHost.runUntil(() -> AppHost.serverOutput.contains("issued 2 x A-100 for collect 230 (device 1001), now out: 2")));

        scan(activity, "A-100");
        // The same dialog object is reused; waiting for the quantity to reset from 2 to 1 shows
        // that the form was refilled by the second scan.
        assertTrue(AppHost.runUntil(() -> form.qtyInput.getText().toString().equals("1")));
        form.btnReturn.performClick();
        assertTrue(AppHost.runUntil(() -> activity.getActiveFramesKey().equals("main")));
        // Returning 1 after issuing 2 leaves 2 - 1 = 1 out.
        assertTrue(AppHost.runUntil(() -> AppHost.serverOutput.contains("returned 1 x A-100 for collect 230 (device 1001), now out: 1")));
    }

    @Test
    public void emptyQuantitiesRefusalsCancelledScansAndCancelShowTheirResult() throws Exception {
        MainActivity activity = AppHost.connected().get();
        // A cancelled scan shows its message in the error display and keeps the main frame.
        scan(activity, null);
        assertEquals("Scan abgebrochen", activity.getErrorDisplay().getText().toString());
        assertEquals("main", activity.getActiveFramesKey());

        ArticleIssueDialog form = scan(activity, "B-200");
        assertTrue(AppHost.runUntil(() -> form.infoDisplay.getText().toString().equals("B-200 / Schalungstafel")));
        // A blank-only quantity counts as empty. Both buttons refuse it with their own message
        // before any request, which is why these assertions need no waiting.
        form.qtyInput.setText(" ");
        form.btnOK.performClick();
        assertEquals("Bitte gib die ausgegebene Menge an.", form.errDisplay.getText().toString());
        form.btnReturn.performClick();
        assertEquals("Bitte gib die retournierte Menge an.", form.errDisplay.getText().toString());

        form.qtyInput.setText("5");
        form.btnReturn.performClick();
        // This refusal comes from the server after the request, hence runUntil, and the dialog
        // stays open afterwards.
        assertTrue(AppHost.runUntil(() -> form.errDisplay.getText().toString()
                .equals("Retour von 5 übersteigt die ausgegebene Menge 0")));
        assertEquals("article-issue", activity.getActiveFramesKey());
        // Cancel closes the dialog at once, without a request.
        form.btnCancel.performClick();
        assertEquals("main", activity.getActiveFramesKey());
    }
}
