/*
 * Polls the server for device facts every ten seconds and keeps the activity's order display in
 * step with the answer. The constructor starts the loop by calling connect, which sends a
 * get-device-facts command unless the activity is offline, paused or already connecting, and
 * always schedules its own next run. Replies arrive in handleServerResponse, which copies the
 * facts into orderData, tracks four numeric ids and redraws only when an id changes or after a
 * lost connection. Failures clear the display and show the message in the busy overlay.
 */
package at.co.aldera.device;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AVConnectHandler implements CommandResponseHandler {

  /**
   * Only true after a complete, parseable reply; every response and every request error resets it
   * first.
   */
  protected boolean connected = false;
  protected HashMap<String, String> orderData = new HashMap<>();
  protected MainActivity activity;

  /**
   * Last ids seen, -1 until the first good reply; they are compared with each new reply to decide
   * whether to redraw.
   */
  protected int deviceId = -1;
  protected int customerId = -1;
  protected int projectId = -1;
  protected int collectId = -1;

  public AVConnectHandler(MainActivity mainActivity, boolean initWithConnected) {
    activity = mainActivity;
    connected = initWithConnected;
    connect();
  }

  public boolean isConnected() {
    return connected;
  }

  public HashMap<String, String> getOrderData() {
    return orderData;
  }

  public void connect() {
    if (!activity.isOffline() && !activity.isPaused() && !activity.isConnecting()) {
      ServerCommand getDeviceFacts = new ServerCommand(activity, "get-device-facts", this);
      getDeviceFacts.execute();
    }
    // The delayed runnable reruns connect on the looper of the calling thread, so polling goes on
    // without end even when the send is skipped.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        connect();
      }
    }, 10000L);
  }

  @Override
  public void handleServerResponse(JSONObject data, boolean error, String errMsg, ServerCommand cmd) {
    boolean wasConnected = connected;
    connected = false;
    if (error) {
      activity.displayOrderData(null);
      activity.getBusyOverlay().display(errMsg);
      return;
    }
    boolean displayData = true;
    // The first three keys are stored as text only. From idStartPos on, the values must also parse
    // as integers and land in ids in the order device, customer, project, collect. A failing key
    // stops the loop, but entries stored before it stay in orderData.
    String[] keys = new String[]{"customer", "project", "collect", "deviceId", "customerId", "projectId", "collectId"};
    int[] ids = new int[]{-1, -1, -1, -1};
    int idStartPos = 3;
    for (int i = 0; i < keys.length; i++) {
      if (!data.has(keys[i])) {
        errMsg = "missing key '" + keys[i] + "' in device facts";
        displayData = false;
        break;
      }
      String s;
      try {
        s = data.getString(keys[i]);
      } catch (JSONException jex) {
        errMsg = "unable to get value of key '" + keys[i] + "' as string";
        displayData = false;
        break;
      }
      orderData.put(keys[i], s);
      if (i >= idStartPos) {
        int idIndex = i - idStartPos;
        try {
          ids[idIndex] = Integer.parseInt(s);
        } catch (NumberFormatException nfex) {
          errMsg = "converting value '" + s + "' of key" + keys[i] + " to integer failed";
          displayData = false;
          break;
        }
      }
    }
    if (displayData) {
      // after a failure cleared the display, the facts are shown again even with the same ids
      displayData = !wasConnected;
      // Example: previous ids 5, 7, 9, 11 and the same ids in a reply while connected leave
      // displayData false; a changed collect id of 12 makes it true and stores 12.
      if (ids[0] != deviceId) {
        displayData = true;
        deviceId = ids[0];
      }
      if (ids[1] != customerId) {
        displayData = true;
        customerId = ids[1];
      }
      if (ids[2] != projectId) {
        displayData = true;
        projectId = ids[2];
      }
      if (ids[3] != collectId) {
        displayData = true;
        collectId = ids[3];
      }
      connected = true;
    } else {
      activity.displayOrderData(null);
      activity.getBusyOverlay().display(errMsg);
    }
    if (displayData) {
      activity.displayOrderData(orderData);
    }
  }

  @Override
  public void handleRequestError(String errorMessage, ServerCommand cmd) {
    connected = false;
    Log.e("Debug", "Server Command Failure\n" + errorMessage + "\n" + cmd.getRawReply());
    activity.displayOrderData(null);
    activity.getBusyOverlay().display(errorMessage + "\n" + cmd.getRawReply());
  }

}
