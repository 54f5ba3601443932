/*
 * Builds a vertical settings form with three labelled text fields for server host, device ID and
 * password, an OK and a cancel button, and an error text area, prefilled from the activity. OK
 * trims the fields, checks each in turn, writes them into the activity and sends a
 * "register-device" server command with this dialog as its response handler. A successful reply
 * saves the settings and switches the activity to the "main" frame. Error replies and request
 * failures show their message in the error area, and cancel returns to "main" without saving.
 */
package at.co.aldera.device;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class SettingsDialog extends LinearLayout implements CommandResponseHandler {

    /**
     * Fallback shown in the host field when the activity's host is the empty string.
     */
    final static String DEFAULT_HOST = "device-server.example";

    protected MainActivity activity;

    protected EditText hostInput;
    protected EditText deviceInput;
    protected EditText pwdInput;
    protected Button btnOK;
    protected Button btnCancel;
    protected TextView errDisplay;


    public SettingsDialog(final MainActivity activity) {
        super(activity);
        setOrientation(LinearLayout.VERTICAL);

        this.activity = activity;

        // Screen width in pixels of the default display; createRow splits it into a one-third
        // label column and a two-thirds input column.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;



        // Each createRow call adds its row to this layout, so call order fixes row order, and the
        // rows sit above the button row and error area added later.
        this.hostInput = createRow("Server", width);
        this.deviceInput = createRow("Ger\u00e4te-ID", width);
        this.pwdInput = createRow("Passwort", width);
        // Must run after the three inputs exist, since it writes into them.
        this.setActivityData();

        RelativeLayout.LayoutParams buttRowParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        // Button row: OK is pinned to the right edge and cancel to the left.
        RelativeLayout row = new RelativeLayout(this.activity);
        row.setPadding(25, 50, 25, 35);
        row.setLayoutParams(buttRowParams);
        this.btnOK = new Button(this.activity);
        this.btnOK.setText("OK");
        this.btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialog.this.testSettings();
            }
        });
        RelativeLayout.LayoutParams buttParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        buttParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        row.addView(this.btnOK, buttParams);

        this.btnCancel = new Button(this.activity);
        this.btnCancel.setText("abbrechen");
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsDialog.this.hide();
            }
        });
        RelativeLayout.LayoutParams cancelButtParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        cancelButtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        row.addView(this.btnCancel, cancelButtParams);
        this.addView(row);

        this.errDisplay = new TextView(this.activity);
        this.errDisplay.setPadding(35, 35, 35, 35);
        this.addView(this.errDisplay);

        this.errDisplay.setText("");


    }


    public void hide() {
        this.activity.showFrame("main");
    }

    /**
     * Copies the activity's host, device ID and password into the inputs; an empty host, e.g. "",
     * shows DEFAULT_HOST instead.
     */
    public void setActivityData(){
        String host = this.activity.getHost();
        if(host.equals("")) {
            host = DEFAULT_HOST;
        }
        this.hostInput.setText(host);

        this.deviceInput.setText(this.activity.getStringDeviceId());
        this.pwdInput.setText(this.activity.getDeviceAuth());
    }


    protected void testSettings() {
        String host = this.hostInput.getText().toString().trim();
        String deviceId = this.deviceInput.getText().toString().trim();
        String deviceAuth = this.pwdInput.getText().toString().trim();

        // Checks run in order and only the first missing field's message is shown; because of
        // trim, input of only spaces counts as empty.
        if(host.length() < 1) {
            this.errDisplay.setText("Bitte gib die Server-Adresse an.");
        }
        else if(deviceId.length() < 1) {
            this.errDisplay.setText("Bitte gib die Ger\u00e4te-ID an.");
        }
        else if(deviceAuth.length() < 1) {
            this.errDisplay.setText("Bitte gib das Passwort an.");
        }
        else
        {
            // The values are set on the activity before the server answers, and they stay set if
            // it rejects them; only saveSettings depends on success.
            this.activity.setHost(host);
            this.activity.setDeviceId(deviceId);
            this.activity.setDeviceAuth(deviceAuth);

            // The reply arrives in handleServerResponse, or in handleRequestError if the request
            // fails.
            ServerCommand registerCommand = new ServerCommand(this.activity, "register-device", this);
            registerCommand.execute();

        }


    }

    protected EditText createRow(String labelText, int displayWidth) {

        LayoutParams rowParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        LinearLayout row = new LinearLayout(this.activity);
        row.setLayoutParams(rowParams);

        // Example: a width of 1080 gives a 360-pixel label column and a 720-pixel input column.
        int colWidth = displayWidth / 3;

        LayoutParams labelParams = new LayoutParams(
                colWidth,
                LayoutParams.MATCH_PARENT
        );
        TextView label = createLabel(labelText);
        label.setLayoutParams(labelParams);
        row.addView(label);

        // The third argument gives the input a layout weight of 2.
        LayoutParams inputParams = new LayoutParams(
                colWidth * 2,
                LayoutParams.MATCH_PARENT,
                2
        );
        EditText input = this.createInput();
        input.setLayoutParams(inputParams);
        row.addView(input);

        this.addView(row);
        return input;
    }

    protected EditText createInput() {


        return new EditText(this.activity);
    }

    protected TextView createLabel(String labelText) {

        TextView label = new TextView(this.activity);
        label.setGravity(Gravity.BOTTOM);
        label.setPadding(25,0,0,0);
        label.setText(labelText);
        return label;
    }

    /**
     * Changes only the text field; the activity's host is updated only when OK passes validation.
     */
    public void setDefaultHost(String host) {

        this.hostInput.setText(host);
    }



    @Override
    public void handleServerResponse(JSONObject data, boolean error, String errMsg, ServerCommand command) {
        if(error) {
            this.errDisplay.setText(errMsg);
        }
        else {
            // Settings are persisted only after the server accepts the registration.
            this.activity.saveSettings();
            this.activity.showFrame("main");
        }
    }

    @Override
    public void handleRequestError(String errorMessage, ServerCommand command) {
        Log.e("Debug", "Server Command Failure");
        // Shows the failure message with the server's raw reply below it.
        this.errDisplay.setText(errorMessage + "\n" + command.getRawReply());
    }
}
