package games.my.mrgs.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGSFirebaseAnalyticsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.JsonUtilsKt;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is worth noting that this class doesn't send events instantly. Events are sent in batches with
 * some intervals only if them body size is less than 128Kb.
 *
 * @see MRGSTrackerEvent
 * @see MRGSTrackerProfile
 * @see MRGSTrackerUserProfile
 */
public final class Tracker {

  /**
   * A batch flushes when one endpoint holds 20 events or 60 seconds have passed since the last
   * flush. Both limits are checked only when an event is recorded or flushIfNeed() is called.
   */
  private static final int MAX_SIZE_TO_SENDING = 20;
  private static final int MAX_TIME_TO_SENDING = (int)TimeUnit.MINUTES.toSeconds(1);
  /**
   * 2 bytes under 128 KiB (131072). It is used both to reject a single event and to split a batch
   * into requests.
   */
  private static final int MAX_EVENTS_BODY_BYTES_SIZE = 131070;
  private static final String CUSTOM_EVENT_NAME = "mrgs_custom_endpoint";
  private static final String DEFAULT_EVENT_ENDPOINT = "event/custom/";
  private static final String EXPOSED_EVENT_PREFIX = "mrgs_";

  /**
   * The name of MyGames ads revenue event.
   */
  public static final String AD_REVENUE_EVENT_NAME = "mrgs_ad_revenue_event";
  public static final String AD_LOADED_EVENT_NAME = "mrgs_ad_loaded_revenue_event";
  private static final String PARAM_ENDPOINT_NAME = "mrgs_endpoint";

  private static final String REC_SYS_EVENT_NAME = "mrgs_recsys_event";
  private static final String IRON_SOURCE_ERROR_EVENT_NAME = EXPOSED_EVENT_PREFIX + "iron_source_error";

  private static final String STAT_EVENT_NAME = "mrgs:stat";
  private static final String PARAM_STAT_CUSTOM_PARAMS = "customParams";
  private static final String PARAM_STAT_EVENT_NAME = "customString1";

  /**
   * volatile so the double-checked locking in getInstance publishes a fully built instance.
   */
  private static volatile Tracker instance;
  private static final String PARAM_EVENT_NAME = "eventName";
  private static final String TAG = "MRGSTracker";

  public static Tracker getInstance() {
    if (instance == null) {
      synchronized (Tracker.class) {
        if (instance == null) {
          instance = new Tracker();
        }
      }
    }
    return instance;
  }

  /**
   * Guarded by synchronized (events). Keys are endpoints after TrackerUtils.fixEndpoint. Lists are
   * cleared on flush but never removed.
   */
  private final Map<String, List<JSONObject>> events = new HashMap<>();
  private final Map<String, String> endpointsMap = new HashMap<>();
  private volatile BiConsumer<String, Map<String, Object>> statEventListener;

  /** Guarded by synchronized (extraParams): set by the game while background tasks copy it. */
  private final Map<String, Object> extraParams = new HashMap<>();
  private final AtomicBoolean isFlushRunning = new AtomicBoolean(false);
  /**
   * Starts at 0, so the first time check passes and triggers a flush. It uses the same unit as
   * MRGS.timeUnix(): with lastSentTime 1000 the next timed flush is due at 1060.
   */
  private volatile long lastSentTime = 0;

  /**
   * Names mapped here take their endpoint ahead of every other rule in getEndpoint. Several
   * diagnostic names share event/stat/.
   */
  Tracker() {
    endpointsMap.put(EXPOSED_EVENT_PREFIX + "chat_message", "event/chat/add/");
    endpointsMap.put(
        EXPOSED_EVENT_PREFIX + "agreement_accepted",
        "event/agreementAcceptance/"
    );
    endpointsMap.put(
        IRON_SOURCE_ERROR_EVENT_NAME,
        "event/ironsourceError/"
    );
    endpointsMap.put(REC_SYS_EVENT_NAME, "event/recsys/ingame/");
    endpointsMap.put(AD_REVENUE_EVENT_NAME, "event/adRevenue/");
    endpointsMap.put(AD_LOADED_EVENT_NAME, "event/loadedAdRevenue/");

    endpointsMap.put("advertising_tracking_error", "event/stat/");
    endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
    endpointsMap.put("notificationTrackingError", "event/stat/");
    endpointsMap.put(STAT_EVENT_NAME, "event/stat/");
  }

  private boolean canSendEvent(JSONObject event) {
    try {
      // An oversized event, or one whose size can't be computed, is dropped on its own rather than
      // queued.
      int eventSize = TrackerUtils.getEventSize(event);
      if (eventSize > MAX_EVENTS_BODY_BYTES_SIZE) {
        MRGSLog.vp(TAG + " trackEvent, couldn't send event, case event size over 128kb");
        MRGSLog.vp(TAG + " trackEvent, didn't send event: " + event);
        return false;
      }
      return true;
    } catch (Throwable e) {
      MRGSLog.vp(TAG + " trackEvent, couldn't send event, cause: " + e);
      return false;
    }
  }

  /**
   * When called from recordEvent this runs with the events lock held, and flush takes that lock
   * again, which reentrant Java monitors allow. A null list means only the time condition applies.
   */
  private void flushIfNeed(List<JSONObject> eventsByEndpoint) {
    if ((eventsByEndpoint != null && eventsByEndpoint.size() >= MAX_SIZE_TO_SENDING)
        || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING) {
      flush();
    }
  }

  @Nullable
  private String getEndpoint(@NonNull String eventName, @Nullable Map<String, Object> params) {
    // The order matters. A mapped name wins. mrgs_custom_endpoint needs a String mrgs_endpoint
    // param or yields null, which callers treat as a skip. Any other name goes to event/custom/.
    if (endpointsMap.containsKey(eventName)) {
      return endpointsMap.get(eventName);
    } else if (eventName.equals(CUSTOM_EVENT_NAME)) {
      if (params != null) {
        Object rawEndpoint = params.get(PARAM_ENDPOINT_NAME);
        return rawEndpoint instanceof String ? (String)rawEndpoint : null;
      } else {
        return null;
      }
    } else {
      return DEFAULT_EVENT_ENDPOINT;
    }
  }

  private void notifyStatEventListener(@NonNull String eventName, @NonNull JSONObject event) {
    if (!STAT_EVENT_NAME.equals(eventName)) {
      return;
    }

    // Read once into a local so a concurrent setOnStatEventListener can't swap it between the null
    // check and the call.
    BiConsumer<String, Map<String, Object>> listener = statEventListener;
    if (listener == null) {
      return;
    }

    Object statEventName = event.opt(PARAM_STAT_EVENT_NAME);
    if (!(statEventName instanceof String)) {
      return;
    }
    String vendorStatEventName = (String)statEventName;

    // Only stat events whose customString1 starts with mrgs_ reach the listener.
    if (vendorStatEventName.startsWith(EXPOSED_EVENT_PREFIX)) {
      Map<String, Object> params = JsonUtilsKt.toMap(event);
      params.remove(PARAM_STAT_EVENT_NAME);

      // customParams arrive packed as a JSON string; unpack them into the flat map
      Object vendorStatEventsParams = params.remove(PARAM_STAT_CUSTOM_PARAMS);
      if (vendorStatEventsParams instanceof String) {
        try {
          // Unpacked keys overwrite same-named keys from the event. If parsing fails, customParams
          // has already been removed and the listener gets the event without it.
          params.putAll(JsonUtilsKt.toMap(new JSONObject((String)vendorStatEventsParams)));
        } catch (JSONException e) {
          MRGSLog.error("MRGSTracker notifyStatEventListener, failed to parse customParams, "
              + "cause: " + e);
        }
      }

      // The listener runs on the UI thread. Its exceptions are logged and swallowed so they don't
      // propagate into the tracking path.
      ThreadUtils.runOnUiThread(() -> {
        try {
          listener.accept(vendorStatEventName, params);
        } catch (Throwable t) {
          MRGSLog.error("MRGSTracker statEventListener threw an exception: ", t);
        }
      });
    }
  }

  private void recordEvent(@NonNull String endpoint, @NonNull JSONObject event) {
    if (!canSendEvent(event)) {
      return;
    }

    synchronized (events) {
      String trimmedEndpoint = TrackerUtils.fixEndpoint(endpoint);
      List<JSONObject> eventsByEndpoint = events.get(trimmedEndpoint);
      if (eventsByEndpoint == null) {
        eventsByEndpoint = new ArrayList<>();
        events.put(trimmedEndpoint, eventsByEndpoint);
      }
      eventsByEndpoint.add(event);
      flushIfNeed(eventsByEndpoint);
    }
  }

  private void sendSafety(String endpoint, List<JSONObject> eventsByEndpoint) {
    // Splits one endpoint's batch by byte size, and each chunk is sent as a separate request.
    List<List<JSONObject>> separatedEvents =
        TrackerUtils.separateEventsByBytes(eventsByEndpoint, MAX_EVENTS_BODY_BYTES_SIZE);
    for (List<JSONObject> eventsPerRequest : separatedEvents) {
      TransferManager.serviceApi().events(endpoint, eventsPerRequest);
    }
  }

  /**
   * This method sends all recorded events now. It will tell SDK to not wait for
   * sending timer, the events will be sent in separate network requests depending on the
   * groups that they are divided into. They will be divided into groups according to the endpoints.
   * <p>
   * Each group can not have more than 128Kb total, otherwise the events will be divided into more
   * groups.
   */
  public void flush() {
    MRGSLog.function();
    // Before SDK initialization nothing is sent and lastSentTime is not reset, so queued events
    // wait and each later check tries to flush again.
    if (!MRGService.getInstance().isInitialized()) {
      return;
    }
    // A concurrent flush returns at once instead of waiting. Events it would have sent go out with
    // the next flush.
    if (!isFlushRunning.compareAndSet(false, true)) return;

    synchronized (events) {
      // Reset even when nothing is pending, which restarts the 60-second window.
      lastSentTime = MRGS.timeUnix();
      // Non-empty after the first recorded event and stays so, since lists are cleared, not
      // removed. Empty lists are skipped below.
      if (events.isEmpty()) {
        isFlushRunning.set(false);
        return;
      }
      for (Map.Entry<String, List<JSONObject>> eventsEntry : events.entrySet()) {
        List<JSONObject> eventsByEndpoint = eventsEntry.getValue();
        if (!eventsByEndpoint.isEmpty()) {
          sendSafety(eventsEntry.getKey(), eventsByEndpoint);
          eventsByEndpoint.clear();
        }
      }
      isFlushRunning.set(false);
    }
  }

  public void flushIfNeed() {
    flushIfNeed(null);
  }

  /**
   * Sets parameters that will be added to default event automatically. Default events is all events
   * that goes to {@code /event/custom/} endpoint.
   *
   * @param params dictionary of paramaters which will be add to event
   */
  public void setDefaultEventParameters(Map<String, Object> params) {
    MRGSLog.d("Setup default event parameters: " + params);
    // Replaces the previous defaults rather than merging with them. params must not be null,
    // because putAll on null throws NullPointerException.
    synchronized (extraParams) {
      extraParams.clear();
      extraParams.putAll(params);
    }
  }

  /**
   * Registers the callback which will be notified about {@link #trackStat(String, Map)} events
   *
   * @param listener listener to be notified about each {@code trackStat} event
   */
  public void setOnStatEventListener(BiConsumer<String, Map<String, Object>> listener) {
    this.statEventListener = listener;
  }

  /**
   * Records an ad event with the given name, mapped to its endpoint.
   */
  public void trackAdEvent(String eventName, String monetizationNetwork, String mediationNetwork,
      String currencyCode, double revenue, Map<String, String> params) {
    // Mapped names use their endpoint, mrgs_custom_endpoint yields null and is skipped, and any
    // other name falls back to event/custom/.
    String endpoint = getEndpoint(eventName, null);

    if (MRGSStringUtils.isEmpty(endpoint)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause no endpoint. Skipping.");
      return;
    }

    if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(mediationNetwork)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(currencyCode)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
      return;
    }

    try {
      JSONObject json = new JSONObject();
      json.put("monetizationNetwork", monetizationNetwork);
      json.put("mediationNetwork", mediationNetwork);
      json.put("eventRevenueCurrency", currencyCode);
      json.put("eventRevenue", revenue);
      if (params != null && !params.isEmpty()) {
        // The copy keeps the caller's map unchanged. The four known keys become top-level
        // camelCase fields, with putOpt skipping null values, and the rest go in customParams as a
        // JSON string. Example: {auction_id=a1, foo=x} gives auctionId "a1" and customParams
        // "{\"foo\":\"x\"}".
        Map<String, String> optionalParams = new HashMap<>(params);
        json.putOpt("auctionId", optionalParams.remove("auction_id"));
        json.putOpt("adUnit", optionalParams.remove("ad_unit"));
        json.putOpt("adType", optionalParams.remove("ad_type"));
        json.putOpt("adUnitName", optionalParams.remove("ad_unit_name"));

        if (!optionalParams.isEmpty()) {
          JSONObject customParams = new JSONObject(optionalParams);
          json.put("customParams", customParams.toString());
        }
      }
      EventEnrichment.enrich(json, event -> recordEvent(endpoint, event));
    } catch (JSONException e) {
      MRGSLog.error(TAG + " trackAdRevenue failed failed, cause: " + e);
    }
  }

  /**
   * Tracks an ad revenue event and dispatches it to AppsFlyer and Firebase Analytics.
   */
  public void trackAdRevenue(String monetizationNetwork, String mediationNetwork,
      String currencyCode, double revenue, Map<String, String> params) {

    if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(mediationNetwork)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
      return;
    }

    if (MRGSStringUtils.isEmpty(currencyCode)) {
      MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
      return;
    }

    // Validation runs on the caller thread and dispatch runs in the background. trackAdEvent
    // repeats the same checks.
    ThreadUtils.invokeInBackground(() -> {
      MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(
          monetizationNetwork,
          mediationNetwork,
          currencyCode,
          revenue,
          params
      );

      MRGSFirebaseAnalyticsDispatcher.INSTANCE.dispatchAdRevenue(
          monetizationNetwork,
          mediationNetwork,
          currencyCode,
          revenue,
          params
      );

      trackAdEvent(
          AD_REVENUE_EVENT_NAME,
          monetizationNetwork,
          mediationNetwork,
          currencyCode,
          revenue,
          params
      );
    });

  }

  /**
   * Method records event in current session.
   *
   * @param event event to be recorded
   */
  public void trackEvent(MRGSTrackerEvent event) {
    MRGSLog.vp(TAG + " trackEvent: " + event);
    if (event == null) {
      MRGSLog.d(TAG + " trackEvent, failed: event cannot be null");
      return;
    }
    if (MRGSStringUtils.isEmpty(event.endpoint)) {
      MRGSLog.d(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
      return;
    }

    ThreadUtils.invokeInBackground(() -> {
      try {
        EventEnrichment.enrich(event.toJson(), enrichedEvent -> recordEvent(event.endpoint, enrichedEvent));
      } catch (JSONException e) {
        MRGSLog.error(TAG + " trackEvent(MRGSTrackerEvent) failed, cause: " + e);
      }
    });
  }

  /**
   * Method records event in current session. Do not use event names, which start with prefix {@code
   * mrgs_}.
   * <p>
   * We recommend you to use {@link #trackEvent(MRGSTrackerEvent)}
   *
   * @param event name of event
   * @param params dictionary of paramaters which will be add to event
   */
  public void trackEvent(String event, Map<String, Object> params) {
    MRGSLog.d(TAG + " trackEvent: " + event + ", with params: " + params);
    // Shallow copy taken on the caller thread, so later changes to the caller's map don't reach
    // the background task.
    Map<String, Object> paramsSnapshot =
        params != null ? new HashMap<>(params) : null;
    String endpoint = getEndpoint(event, paramsSnapshot);

    if (MRGSStringUtils.isEmpty(endpoint)) {
      MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
      return;
    }

    ThreadUtils.invokeInBackground(() -> {
      Map<String, Object> eventMap = new HashMap<>();
      // eventName is added only for events routed to event/custom/.
      if (endpoint.equals(DEFAULT_EVENT_ENDPOINT)) {
        eventMap.put(PARAM_EVENT_NAME, event);
      }
      // Defaults go in first, so caller params override them on key clashes. They are added here
      // for every endpoint, not only event/custom/.
      synchronized (extraParams) {
        if (!extraParams.isEmpty()) {
          eventMap.putAll(extraParams);
        }
      }
      if (paramsSnapshot != null && !paramsSnapshot.isEmpty()) {
        eventMap.putAll(paramsSnapshot);
      }
      EventEnrichment.enrich(new JSONObject(eventMap), enrichedEvent -> {
        recordEvent(endpoint, enrichedEvent);
        notifyStatEventListener(event, enrichedEvent);
      });
    });
  }

  /**
   * This method allows to update user profile. For example, you may change users level
   *
   * @param profile profile of user for custom server.
   */
  public void trackProfile(MRGSTrackerProfile profile) {
    MRGSLog.d(TAG + " trackProfile: " + profile);
    Preconditions.checkNotNull(profile, "profile cannot be null");

    // The update time is stamped on the caller thread, before the background task runs.
    profile.setUpdateTime(MRGS.timeUnix());
    ThreadUtils.invokeInBackground(() -> {
      try {
        recordEvent(DEFAULT_EVENT_ENDPOINT + "profile/", profile.toJson());
      } catch (JSONException e) {
        MRGSLog.error(TAG + " trackProfile(MRGSTrackerProfile) failed, cause: " + e);
      }
    });
  }

  /**
   * Method records event on the endpoint {@code /event/stat/} You can define the event name using
   * {@code customString1} param. All {@code params} will be sent within {@code customParams} param.
   *
   * @param event name of event
   * @param params dictionary of paramaters which will be add to event
   */
  public void trackStat(@Nullable String event, @Nullable Map<String, Object> params) {
    // Unlike the other track methods, which log and return, this throws when there is neither a
    // name nor params.
    if (MRGSStringUtils.isEmpty(event) && (params == null || params.isEmpty())) {
      throw new IllegalArgumentException("This request doesn't make any sense");
    }
    Map<String, Object> eventParams = new HashMap<>();
    if (MRGSStringUtils.isNotEmpty(event)) {
      eventParams.put(PARAM_STAT_EVENT_NAME, event);
    }
    if (params != null && !params.isEmpty()) {
      // Params travel as one JSON string under customParams, and notifyStatEventListener unpacks
      // them again.
      eventParams.put(PARAM_STAT_CUSTOM_PARAMS, new JSONObject(params).toString());
    }
    trackEvent(STAT_EVENT_NAME, eventParams);
  }

  /**
   * This method allows to update user profile of the current MRGSUsers user.
   */
  public void trackUserProfile(MRGSTrackerUserProfile profile) {
    MRGSLog.d(TAG + " trackUserProfile: " + profile);

    if (profile == null) {
      MRGSLog.d(TAG + " trackUserProfile, failed: profile cannot be null");
      return;
    }

    String userId = MRGSUsers.getInstance().getCurrentUserId();
    if (MRGSStringUtils.isEmpty(userId)) {
      MRGSLog.d(TAG + " trackUserProfile, failed: user id wasn't set with MRGSUsers");
      return;
    }

    // The profile is changed in place with the current user id and time before being queued.
    profile.setUserId(userId);
    profile.setUpdateTime(MRGS.timeUnix());
    ThreadUtils.invokeInBackground(() -> {
      try {
        recordEvent(DEFAULT_EVENT_ENDPOINT + "profile/", profile.toJson());
      } catch (JSONException e) {
        MRGSLog.error(TAG + " trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
      }
    });
  }

}
