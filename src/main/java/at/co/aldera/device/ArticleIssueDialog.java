/*
 * Shows a form for handing out or taking back one article: a header line, a quantity input, an
 * optional article photo, an error line and a row of three buttons. setArticleCode must be called
 * first; it resets the form and asks the server for the article's data. The OK and return buttons
 * send the typed quantity with the current code as an issue or a return command, and cancel goes
 * back to the main frame. Every server reply comes back to this object, which tells the fetch
 * reply from the others by command name: the fetch fills the form, and any other reply closes the
 * dialog.
 */
package at.co.aldera.device;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleIssueDialog extends LinearLayout implements CommandResponseHandler {

  protected TextView infoDisplay;
  protected EditText qtyInput;
  protected ImageView articleImage;
  protected Button btnOK;
  protected Button btnReturn;
  protected Button btnCancel;
  protected TextView errDisplay;
  protected MainActivity activity;
  /**
   * Code of the article on show; empty until setArticleCode runs, and sent unchanged with issue
   * and return.
   */
  protected String articleCode = "";

  public ArticleIssueDialog(MainActivity mainActivity) {

    super(mainActivity);

    setOrientation(LinearLayout.VERTICAL);

    activity = mainActivity;

    DisplayMetrics displayMetrics = new DisplayMetrics();
    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    // Screen width in pixels, split by createRow into a label column and an input column.
    int dw = displayMetrics.widthPixels;

    infoDisplay = new TextView(mainActivity);
    infoDisplay.setPadding(25, 25, 0, 0);
    infoDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    infoDisplay.setLineSpacing(0, 1.2f);
    addView(infoDisplay);
    infoDisplay.setText("");

    // createRow adds its row to this layout itself, so the order of this call puts the quantity
    // row between the header and the photo.
    qtyInput = createRow("Menge", dw);

    articleImage = new ImageView(mainActivity);
    LinearLayout.LayoutParams imgViewParams = new LinearLayout.LayoutParams(
                                                      LinearLayout.LayoutParams.MATCH_PARENT,
                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
    articleImage.setLayoutParams(imgViewParams);
    articleImage.setImageResource(R.drawable.space);
    addView(articleImage);
    // The photo stays hidden until a download for the fetched article fills it.
    articleImage.setVisibility(View.GONE);

    errDisplay = new TextView(mainActivity);
    errDisplay.setPadding(25, 20, 25, 15);
    errDisplay.setTextColor(Color.parseColor("#ff0000"));
    addView(errDisplay);
    errDisplay.setText("");

    // Button row: OK at the right edge, return centered, cancel at the left edge.
    RelativeLayout.LayoutParams buttRowParams = new RelativeLayout.LayoutParams(
                                                        RelativeLayout.LayoutParams.FILL_PARENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
    RelativeLayout row = new RelativeLayout(mainActivity);
    row.setPadding(25, 8, 25, 0);
    row.setLayoutParams(buttRowParams);
    btnOK = new Button(mainActivity);
    btnOK.setText("abgeholt");
    btnOK.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        issueArticle();
      }
    });
    RelativeLayout.LayoutParams buttParams = new RelativeLayout.LayoutParams(
                                                     RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                     RelativeLayout.LayoutParams.WRAP_CONTENT);
    buttParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    row.addView(btnOK, buttParams);
    btnReturn = new Button(mainActivity);
    btnReturn.setText("retour");
    btnReturn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        returnArticle();
      }
    });
    buttParams = new RelativeLayout.LayoutParams(
                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                         RelativeLayout.LayoutParams.WRAP_CONTENT);
    buttParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    row.addView(btnReturn, buttParams);
    btnCancel = new Button(mainActivity);
    btnCancel.setText("abbrechen");
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cancelDialog();
      }
    });
    buttParams = new RelativeLayout.LayoutParams(
                         RelativeLayout.LayoutParams.WRAP_CONTENT,
                         RelativeLayout.LayoutParams.WRAP_CONTENT);
    buttParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    row.addView(btnCancel, buttParams);
    addView(row);

  }

  public void cancelDialog() {
    activity.showFrame("main");
  }

  public void setArticleCode(String code) {
    Log.e("Debug", "SET ARTICLE CODE: " + code);
    articleCode = code;
    // Clears what the previous article left behind before the fetch reply arrives, so a stale
    // name, quantity, photo or error never shows with the new code.
    infoDisplay.setText("");
    errDisplay.setText("");
    qtyInput.setText("");
    articleImage.setVisibility(View.GONE);
    HashMap<String, String> args = new HashMap<>();
    args.put("nr", code);
    ServerCommand fetchDataCommand = new ServerCommand(activity, "fetch-article-data", this);
    fetchDataCommand.setArgs(args);
    fetchDataCommand.execute();
  }

  protected EditText createRow(String s, int dw) {
    LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(
                                                  LinearLayout.LayoutParams.FILL_PARENT,
                                                  LinearLayout.LayoutParams.WRAP_CONTENT);
    LinearLayout row = new LinearLayout(activity);
    row.setLayoutParams(parentParams);
    // The label takes a third of the screen width and the input two thirds, both by integer
    // division: a width of 1000 gives 333 and 666 pixels.
    parentParams = new LinearLayout.LayoutParams(dw / 3, LinearLayout.LayoutParams.MATCH_PARENT);
    TextView label = createLabel(s);
    label.setLayoutParams(parentParams);
    row.addView(label);
    parentParams = new LinearLayout.LayoutParams(2 * (dw / 3), LinearLayout.LayoutParams.MATCH_PARENT, 2);
    EditText input = createInput();
    input.setLayoutParams(parentParams);
    row.addView(input);
    row.setPadding(0, 0, 0, 30);
    addView(row);
    return input;
  }

  protected EditText createInput() {
    return new EditText(activity);
  }

  protected TextView createLabel(String s) {
    TextView label = new TextView(activity);
    label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    label.setGravity(Gravity.BOTTOM);
    label.setPadding(25, 0, 0, 0);
    label.setText(s);
    return label;
  }

  protected void issueArticle() {
    // A blank or space-only quantity shows a hint and sends nothing; otherwise the trimmed text is
    // sent as is, together with the current article code.
    String quantity = qtyInput.getText().toString().trim();
    if (quantity.length() < 1) {
      errDisplay.setText("Bitte gib die ausgegebene Menge an.");
      return;
    }
    HashMap<String, String> args = new HashMap<>();
    args.put("code", articleCode);
    args.put("quantity", quantity);
    ServerCommand issueArticleCommand = new ServerCommand(activity, "issue-article-for-collect", this);
    issueArticleCommand.setArgs(args);
    issueArticleCommand.execute();
  }

  protected void returnArticle() {
    // Same check as for issuing; only the command name and the hint differ.
    String quantity = qtyInput.getText().toString().trim();
    if (quantity.length() < 1) {
      errDisplay.setText("Bitte gib die retournierte Menge an.");
      return;
    }
    HashMap<String, String> args = new HashMap<>();
    args.put("code", articleCode);
    args.put("quantity", quantity);
    ServerCommand returnArticleCommand = new ServerCommand(activity, "return-article-issue", this);
    returnArticleCommand.setArgs(args);
    returnArticleCommand.execute();
  }

  @Override
  public void handleServerResponse(JSONObject data, boolean error, String errMsg, ServerCommand cmd) {
    // An error from any command only shows in the error line and leaves the dialog open.
    if (error) {
      errDisplay.setText(errMsg);
      return;
    }
    if (cmd.getCommand().equals("fetch-article-data")) {
      try {
        // With code A12 and name Screw the header reads "A12 / Screw"; without a name it shows
        // only the code.
        String articleName = data.has("name") ? " / " + data.getString("name") : "";
        infoDisplay.setText(articleCode + articleName);
        // Preset quantity for a newly fetched article.
        qtyInput.setText("1");
        String articlePhoto = data.has("mainPhoto")? data.getString("mainPhoto"): "";
        if (!articlePhoto.equals("")) {
          // For three named hosts the download task is told to skip certificate checks; any other
          // host keeps them. The photo URL is built over HTTPS from the activity's host and the
          // photo name.
          boolean disableCertChecking = false;
          if (activity.getHost().equals("test.host.example")) {
            disableCertChecking = true;
          }
          if (activity.getHost().equals("beta.host.example")) {
            disableCertChecking = true;
          }
          if (activity.getHost().equals("dev.host.example")) {
            disableCertChecking = true;
          }
          new DownloadImageTask(articleImage, disableCertChecking)
              .execute("https://" + activity.getHost() + "/photos/pdf/" + articlePhoto);
        }
      } catch (JSONException jex) {
        errDisplay.setText("error parsing article data: " + jex.getMessage());
      }
    } else {
      // Any successful reply other than the fetch is an issue or a return, after which the dialog
      // hands control back to the main frame.
      activity.showFrame("main");
    }
  }

  @Override
  public void handleRequestError(String errorMessage, ServerCommand cmd) {
    Log.e("Debug", "Server Command " + cmd.getCommand() + " failed");
    // Shows the raw reply under the message so the server's answer is visible.
    errDisplay.setText(errorMessage + "\n" + cmd.getRawReply());
  }

}
