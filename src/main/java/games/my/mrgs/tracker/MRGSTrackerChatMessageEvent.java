/*
 * Builds a chat-message tracker event bound to the chat-add endpoint. It holds the message text
 * and a list of recipients, and each recipient keeps its identifiers in its own JSON object. When
 * the event's parameters are requested, the fixed event name and the message are added to the base
 * parameters. Every recipient's JSON is then gathered into one array under the recipients key.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes message event posted to endpoint {@code /event/chat/add/}. If you want to
 * set it's default parameters, then use {@link Tracker#setDefaultEventParameters(Map)}.
 *
 * @deprecated {@code
 * <pre>
 * {@literal
 *   Map<String, Object> params = new HashMap<>();
 *   params.put("eventName", "chat");
 *   params.put("message", message);
 *   Tracker.getInstance().trackEvent("mrgs_chat_message", params);
 * }
 * </pre>
 * }
 */
@Deprecated
public class MRGSTrackerChatMessageEvent extends MRGSTrackerEvent {

  /**
   * The recipient that was notified of chat message.
   */
  public static class Recipient {

    public static final String PARAM_DEVICE_ID = "deviceId";
    public static final String PARAM_IDFA = "idfa";
    public static final String PARAM_IDFV = "idfv";
    public static final String PARAM_MY_GAMES_USER_ID = "myGamesUserId";
    public static final String PARAM_USER_ID = "userId";

    /**
     * This is the single store for all recipient fields: getters read from it and setters write
     * into it. toJson hands out this same object, so later setter calls change JSON that was
     * already returned.
     */
    private final JSONObject params = new JSONObject();

    public Recipient(String userId) {
      try {
        // putOpt skips a null value, so a null userId leaves the key absent and getUserId then
        // returns an empty string.
        params.putOpt(PARAM_USER_ID, userId);
      } catch (JSONException e) {
        MRGSLog.error(e);
      }
    }

    /**
     * optString yields an empty string, not null, when the key was never set.
     */
    public String getDeviceId() {
      return params.optString(PARAM_DEVICE_ID);
    }

    public String getIdfa() {
      return params.optString(PARAM_IDFA);
    }

    public String getIdfv() {
      return params.optString(PARAM_IDFV);
    }

    public String getMyGamesUserId() {
      return params.optString(PARAM_MY_GAMES_USER_ID);
    }

    public String getUserId() {
      return params.optString(PARAM_USER_ID);
    }

    /**
     * Passing null does not clear an earlier value, since putOpt ignores null values.
     */
    public void setDeviceId(String deviceId) {
      try {
        params.putOpt(PARAM_DEVICE_ID, deviceId);
      } catch (JSONException e) {
        MRGSLog.error(e);
      }
    }

    public void setIdfa(String idfa) {
      try {
        params.putOpt(PARAM_IDFA, idfa);
      } catch (JSONException e) {
        MRGSLog.error(e);
      }
    }

    public void setIdfv(String idfv) {
      try {
        params.putOpt(PARAM_IDFV, idfv);
      } catch (JSONException e) {
        MRGSLog.error(e);
      }
    }

    public void setMyGamesUserId(String myGamesUserId) {
      try {
        params.putOpt(PARAM_MY_GAMES_USER_ID, myGamesUserId);
      } catch (JSONException e) {
        MRGSLog.error(e);
      }
    }

    public void setUserId(String userId) {
      try {
        params.putOpt(PARAM_USER_ID, userId);
      } catch (JSONException e) {
        MRGSLog.error(e);
      }
    }

    public JSONObject toJson() {
      return params;
    }

  }

  private static final String DEFAULT_ENDPOINT = "/event/chat/add/";
  private static final String DEFAULT_EVENT_NAME = "chat";
  private static final String PARAM_EVENT_NAME = "eventName";

  /**
   * Chat message.
   */
  public static final String PARAM_MESSAGE = "message";

  /**
   * List of message recipients.
   */
  public static final String PARAM_RECIPIENTS = "recipients";

  private final String message;
  private final List<Recipient> recipients;

  public MRGSTrackerChatMessageEvent(String message) {
    // Collections.emptyList is immutable, so adding to the list that getRecipients returns for an
    // event built here throws UnsupportedOperationException.
    this(message, Collections.emptyList());
  }

  public MRGSTrackerChatMessageEvent(String message, List<Recipient> recipients) {
    super(DEFAULT_ENDPOINT);
    this.message = message;
    // The caller's list is kept by reference, not copied, so changes made to it before
    // getEventParams runs appear in the sent array.
    this.recipients = recipients;
  }

  @Override
  Map<String, Object> getEventParams() {
    Map<String, Object> params = super.getEventParams();
    TrackerUtils.optParam(params, PARAM_EVENT_NAME, DEFAULT_EVENT_NAME);
    TrackerUtils.optParam(params, PARAM_MESSAGE, message);
    JSONArray recipientsArray = new JSONArray();
    // A null list is handled like an empty one; in both cases an empty recipients array is still
    // put into the parameters.
    if (recipients != null) {
      for (Recipient recipient : recipients) {
        // Each recipient's live JSON object is added, not a copy of it.
        recipientsArray.put(recipient.toJson());
      }
    }
    params.put(PARAM_RECIPIENTS, recipientsArray);
    return params;
  }

  public String getMessage() {
    return message;
  }

  public List<Recipient> getRecipients() {
    return recipients;
  }

}
