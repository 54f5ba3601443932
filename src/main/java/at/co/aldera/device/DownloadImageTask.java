/*
 * Fetches one image on a background thread and shows it in an ImageView on the UI thread.
 * doInBackground opens a connection for the first address passed to execute. When the flag is set
 * and the connection is HTTPS, it swaps in an accepting trust manager and hostname check, then
 * decodes the body into a Bitmap. onPostExecute only touches the view when a bitmap came back. A
 * non-200 status or any exception is logged and yields null.
 */
package at.co.aldera.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Downloads the image at the address given to execute and shows it in the view, making the view
 * visible. Any certificate is trusted only when disableCertChecking is set.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    protected ImageView imageView;
    protected boolean disableCertChecking;

    public DownloadImageTask(ImageView imageView, boolean disableCertChecking) {
        this.imageView = imageView;
        this.disableCertChecking = disableCertChecking;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only urls[0] is read; any further addresses passed to execute are ignored.
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            // The override is applied only to HTTPS connections; plain HTTP connections go through
            // unchanged.
            if (this.disableCertChecking && conn instanceof HttpsURLConnection) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) { return true; }
                });
            }
            // getResponseCode sends the request, so the socket factory and hostname verifier must
            // be set before this point.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("DownloadImageTask", urls[0] + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            // decodeStream yields null for bytes it cannot decode, which onPostExecute treats like
            // a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        }
        catch (Exception e) {
            Log.e("DownloadImageTask", "download of " + urls[0] + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // On null the view keeps its previous image and visibility.
        if (bitmap != null) {
            this.imageView.setImageBitmap(bitmap);
            this.imageView.setVisibility(View.VISIBLE);
        }
    }
}
