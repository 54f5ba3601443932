/*
 * Starts photo uploads to the server's "upload-app-photo" command, from either a File or a content
 * Uri, and handles the result. Both entry points clear the activity's error display, create a
 * logging ServerCommand with this handler, attach the source, mark the activity busy and then
 * execute. Replies and request failures end the busy state, and any error message is shown through
 * the activity.
 */
package at.co.aldera.device;

import android.net.Uri;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

class UploadRequestHandler implements CommandResponseHandler {


    protected MainActivity activity;

    public UploadRequestHandler(MainActivity activity){

        this.activity = activity;
    }


    public void uploadFile(File file, String paramName){

        this.activity.getErrorDisplay().setText("");
        ServerCommand upload = new ServerCommand(this.activity, "upload-app-photo", this);
        upload.LOGGING = true;
        upload.setUploadFile(file, paramName);
        // Busy is set before execute, so it is already on when either handler runs and calls
        // setIdle.
        this.activity.setBusy("uploading file to server...");
        upload.execute();
    }


    public void uploadUri(Uri uri, String paramName){

        this.activity.getErrorDisplay().setText("");

        ServerCommand upload = new ServerCommand(this.activity, "upload-app-photo", this);
        upload.LOGGING = true;
        upload.setUploadUri(uri, paramName);
        this.activity.setBusy("uploading file to server...");
        upload.execute();
    }


    @Override
    public void handleServerResponse(JSONObject data, boolean error, String errMsg, ServerCommand command) {
        // The busy state ends on every server reply, which brings the photo button back; success
        // shows nothing more.
        this.activity.setIdle();
        Log.d("Upload", "handleServerResponse error flag: " + error);
        if(error){
            Log.d("Upload", "displaying error message: " + errMsg);
            this.activity.displayErrorMessage(errMsg);
        }
    }

    @Override
    public void handleRequestError(String errorMessage, ServerCommand command) {
        Log.e("Debug", "Upload Request Failure\n" + errorMessage + "\n" + command.getRawReply());
        // The user sees the failure message followed by the server's raw reply, the same text
        // written to the log.
        this.activity.displayErrorMessage(errorMessage + "\n" + command.getRawReply());
        // On a request failure the busy state ends through setIdle too.
        this.activity.setIdle();
    }
}
