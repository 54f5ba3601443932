/*
 * Builds a complete multipart/form-data request body in memory for one file, read either from a
 * File or from a content Uri through the activity's content resolver. Each server argument becomes
 * a text part, then the file becomes a part named paramName with Content-Type image/jpeg, and the
 * closing delimiter ends the body. getBoundary returns the random string that separates the parts.
 */
package at.co.aldera.device;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadFileWrapper{

    protected Uri uri;
    protected File file;
    protected String paramName;
    protected String boundary;
    protected HashMap<String, String> serverArgs;
    protected static String CRLF = "\r\n";
    protected Activity activity;


    public UploadFileWrapper(Uri uri, String paramName, HashMap<String, String> serverArgs, Activity activity){
        this.boundary = "******";
        this.uri = uri;
        this.paramName = paramName;
        this.serverArgs = serverArgs;
        this.activity = activity;
        // A random UUID per wrapper makes it unlikely that the delimiter occurs inside the file
        // bytes.
        this.boundary = UUID.randomUUID().toString();
    }


    public UploadFileWrapper(File file, String paramName, HashMap<String, String> serverArgs, Activity activity){
        this.boundary = "******";
        this.file = file;
        this.paramName = paramName;
        this.serverArgs = serverArgs;
        this.activity = activity;
        this.boundary = UUID.randomUUID().toString();
    }


    public String getBoundary(){
        return this.boundary;
    }


    public ByteArrayOutputStream getDataOutputStream() throws IOException {

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(data);


        InputStream inputReader = null;
        String fileName = null;
        // If both are set, the File wins; for a Uri, its last path segment serves as the file
        // name.
        if(this.file != null){
            fileName = this.file.getName();
            inputReader = new FileInputStream(this.file);
        }
        else if(this.uri != null) {
            fileName = this.uri.getLastPathSegment();
            inputReader = this.activity.getContentResolver().openInputStream(this.uri);
        }

        // Every argument part ends with a new delimiter line, so the file part always follows one;
        // with no arguments, only the opening delimiter precedes it.
        String formData = "--" + this.boundary + CRLF;
        for(Map.Entry<String, String> entry : this.serverArgs.entrySet()) {

            formData += "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + CRLF + CRLF + entry.getValue() + CRLF + "--" + this.boundary + CRLF;
        }
        stream.writeBytes(formData);
        stream.writeBytes("Content-Disposition: form-data; name=\"" + this.paramName + "\";filename=\"" + fileName + "\"" + CRLF + "Content-Type: image/jpeg" + CRLF + CRLF);


        byte[] buf = new byte[1024];
        int len = 0;
        try {
            // read returns -1 at end of stream, which stops the loop; the finally block closes the
            // input even when reading or writing throws.
            do{
                len = inputReader.read(buf);
                if(len > 0){
                    stream.write(buf, 0, len);
                }
            }while(len > 0);
        } finally {
            inputReader.close();
        }

        // Ends the file content before the closing delimiter, which carries the extra trailing
        // "--".
        stream.writeBytes(CRLF);

        // now write trailing data
        stream.writeBytes("--" + this.boundary + "--" + CRLF);
        // Flushes the wrapper so the returned buffer holds every written byte.
        stream.flush();

        Log.d("Upload", "request body size: " + stream.size());
        return data;
    }


}
