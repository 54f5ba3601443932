/*
 * Callback pair a ServerCommand reports to: the parsed reply with an error flag, or a request
 * failure.
 */
package at.co.aldera.device;

import org.json.JSONObject;

public interface CommandResponseHandler {

  public void handleServerResponse(JSONObject data, boolean error, String errMsg, ServerCommand cmd);

  public void handleRequestError(String errorMessage, ServerCommand cmd);

}
