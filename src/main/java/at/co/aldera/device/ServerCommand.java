/*
 * Sends one POST to the device server and hands the outcome to a CommandResponseHandler. Callers
 * construct it, add arguments and at most one upload through the setters, then call execute.
 * onPreExecute marks the activity as connecting. doInBackground merges deviceId and auth with the
 * arguments, builds a form or multipart body, posts it and parses the JSON reply into error,
 * errMsg and data. onPostExecute clears the connecting state and calls exactly one handler method:
 * handleRequestError for a transport, status or JSON failure, otherwise handleServerResponse.
 */
package at.co.aldera.device;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One command to the device server: an HTTPS POST to https://host/device/command with the device
 * credentials and the arguments, form-encoded or, with an upload, as multipart/form-data. The
 * reply goes to the handler on the UI thread; while the request runs the activity is connecting.
 */
public class ServerCommand extends AsyncTask<Void, Void, Void> {

    /**
     * When true, doInBackground logs the body size and the full raw reply at debug level.
     */
    public boolean LOGGING = false;

    protected MainActivity activity;
    protected String command;
    protected CommandResponseHandler handler;
    /**
     * setArgs adds to this map rather than replacing it, so repeated calls accumulate and a later
     * value for the same key wins.
     */
    protected HashMap<String, String> args = new HashMap<String, String>();

    /**
     * If both an upload file and an upload Uri are set, the file is used; uploadParamName is
     * shared, so the last setter called decides the field name.
     */
    protected File uploadFile = null;
    protected Uri uploadUri = null;
    protected String uploadParamName = null;

    /**
     * Stays "" when the request fails before a reply is read; otherwise it holds the body from
     * either the success or the error stream.
     */
    protected String rawReply = "";
    /**
     * A non-null value is what routes the result to handleRequestError in onPostExecute.
     */
    protected String requestError = null;
    protected JSONObject data = null;
    protected boolean error = false;
    protected String errMsg = "";

    public ServerCommand(MainActivity activity, String command, CommandResponseHandler handler) {
        this.activity = activity;
        this.command = command;
        this.handler = handler;
    }

    public void setArgs(HashMap<String, String> args) {
        this.args.putAll(args);
    }

    public void setUploadFile(File file, String paramName) {
        this.uploadFile = file;
        this.uploadParamName = paramName;
    }

    public void setUploadUri(Uri uri, String paramName) {
        this.uploadUri = uri;
        this.uploadParamName = paramName;
    }

    public String getCommand() {
        return this.command;
    }

    public String getRawReply() {
        return this.rawReply;
    }

    @Override
    protected void onPreExecute() {
        this.activity.setConnecting(true);
        this.activity.updateNetworkIcon();
    }

    @Override
    protected Void doInBackground(Void... params) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("deviceId", String.valueOf(this.activity.getIntegerDeviceId()));
        fields.put("auth", this.activity.getDeviceAuth());
        // The arguments are added after the credentials, so an argument named deviceId or auth
        // replaces them.
        fields.putAll(this.args);

        // The command is appended to the path as given, without URL encoding.
        String address = "https://" + this.activity.getHost() + "/device/" + this.command;
        try {
            String contentType;
            byte[] body;
            if (this.uploadFile != null || this.uploadUri != null) {
                UploadFileWrapper wrapper = (this.uploadFile != null)
                        ? new UploadFileWrapper(this.uploadFile, this.uploadParamName, fields, this.activity)
                        : new UploadFileWrapper(this.uploadUri, this.uploadParamName, fields, this.activity);
                body = wrapper.getDataOutputStream().toByteArray();
                contentType = "multipart/form-data; boundary=" + wrapper.getBoundary();
            }
            else {
                StringBuilder form = new StringBuilder();
                // HashMap order makes the field order in the body unspecified. With deviceId 1001
                // and auth geheim the body is deviceId=1001&auth=geheim or the reverse; URLEncoder
                // turns spaces into '+'.
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    if (form.length() > 0)
                        form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                body = form.toString().getBytes("UTF-8");
                contentType = "application/x-www-form-urlencoded";
            }
            if (this.LOGGING)
                Log.d("ServerCommand", "POST " + address + " (" + body.length + " bytes)");

            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // The exact byte count lets the connection send a Content-Length and stream the body;
            // what is written below must match body.length exactly.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int status = conn.getResponseCode();
            // From status 400 up, the body comes from the error stream, which can be null; hence
            // the empty-string fallback. This also lets server error pages reach rawReply.
            InputStream in = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
            this.rawReply = (in == null) ? "" : readAll(in);
            conn.disconnect();
            if (this.LOGGING)
                Log.d("ServerCommand", "reply " + status + ": " + this.rawReply);

            // Any status other than 200, including other 2xx codes, ends as a request error and
            // skips JSON parsing.
            if (status != HttpURLConnection.HTTP_OK) {
                this.requestError = "server answered HTTP " + status;
                return null;
            }
            // The reply must be a JSON object with a boolean "error", plus "errMsg" when it is
            // true or a "data" object when it is false. A missing key throws a JSONException,
            // which is reported as an invalid reply.
            JSONObject reply = new JSONObject(this.rawReply);
            this.error = reply.getBoolean("error");
            if (this.error)
                this.errMsg = reply.getString("errMsg");
            else
                this.data = reply.getJSONObject("data");
        }
        catch (IOException ioe) {
            this.requestError = "request to " + address + " failed: " + ioe;
        }
        catch (JSONException jex) {
            this.requestError = "invalid reply: " + jex.getMessage();
        }
        // The result is always null; the outcome travels in the fields, which onPostExecute reads
        // after this method finishes.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread, so the connecting flag and the icon are reset before the handler
        // sees the result.
        this.activity.setConnecting(false);
        this.activity.updateNetworkIcon();
        if (this.requestError != null)
            this.handler.handleRequestError(this.requestError, this);
        else
            this.handler.handleServerResponse(this.data, this.error, this.errMsg, this);
    }

    /**
     * Copies the stream in 4 KB chunks until end of stream, closes it and decodes the bytes as
     * UTF-8.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) > 0)
            buffer.write(buf, 0, len);
        in.close();
        return buffer.toString("UTF-8");
    }
}
