package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

import java.util.Date;

/**
 * A local notification: its content, look, channel and trigger time.
 */
public class MRGSPushNotification {

    private int id;
    @Nullable
    private String title;
    private String message;
    private String icon;
    @Nullable
    private String largeIcon;
    private String sound;
    private int badgeNumber;
    private String groupId;
    private String groupMessage;
    private String groupTitle;
    private int visibility;
    @Nullable
    private MRGSMap developerPayload;
    private int customViewId;
    private int customGroupCounterId;
    @NonNull
    private final MRGSMap customImage = new MRGSMap();
    @NonNull
    private final MRGSMap customText = new MRGSMap();
    @NonNull
    private final MRGSMap customTextStrings = new MRGSMap();
    @Nullable
    private String channelId;
    @Nullable
    private String channelName;
    @Nullable
    private String channelGroupId;
    @Nullable
    private String channelGroupName;
    @NonNull
    private Date date;

    public MRGSPushNotification(int id, @Nullable String title, String message, @NonNull Date date) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.date = date;
    }

    /**
     * Resource name of the small icon; the app icon is used when none is found.
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    public void setChannelId(@Nullable String channelId) {
        this.channelId = channelId;
    }

    public void setChannelName(@Nullable String channelName) {
        this.channelName = channelName;
    }

    /**
     * Resource name of the large icon (drawable or mipmap).
     */
    public void setLargeIcon(@Nullable String largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Name of the sound in the app's res/raw.
     */
    public void setSound(String sound) {
        this.sound = sound;
    }

    /**
     * Notifications of one group are bundled under a summary with the group title and message.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupMessage(String groupMessage) {
        this.groupMessage = groupMessage;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    /**
     * One of NotificationCompat.VISIBILITY_*.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * Kept, as a JSON string, on the intent that a tap on the notification opens.
     */
    public void setDeveloperPayload(@Nullable MRGSMap developerPayload) {
        this.developerPayload = developerPayload;
    }

    /**
     * Layout resource id of the custom view.
     */
    public void setCustomViewId(int customViewId) {
        this.customViewId = customViewId;
    }

    public void setCustomGroupCounterId(int customGroupCounterId) {
        this.customGroupCounterId = customGroupCounterId;
    }

    /**
     * Shows the drawable in the custom view's ImageView of that id.
     */
    public void setCustomImage(int viewId, int drawableId) {
        customImage.put(viewId, drawableId);
    }

    /**
     * Shows the string resource in the custom view's TextView of that id.
     */
    public void setCustomText(int viewId, int stringId) {
        customText.put(viewId, stringId);
    }

    /**
     * Shows the text in the custom view's TextView of that id.
     */
    public void setCustomTextString(int viewId, String text) {
        customTextStrings.put(viewId, text);
    }

    public void setChannelGroupId(@Nullable String channelGroupId) {
        this.channelGroupId = channelGroupId;
    }

    public void setChannelGroupName(@Nullable String channelGroupName) {
        this.channelGroupName = channelGroupName;
    }

    public int getId() {
        return id;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getIcon() {
        return icon;
    }

    @Nullable
    public String getLargeIcon() {
        return largeIcon;
    }

    public String getSound() {
        return sound;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupMessage() {
        return groupMessage;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    public int getVisibility() {
        return visibility;
    }

    @Nullable
    public MRGSMap getDeveloperPayload() {
        return developerPayload;
    }

    public int getCustomViewId() {
        return customViewId;
    }

    public int getCustomGroupCounterId() {
        return customGroupCounterId;
    }

    /**
     * View id to drawable id.
     */
    @NonNull
    public MRGSMap getCustomImage() {
        return customImage;
    }

    /**
     * View id to string resource id.
     */
    @NonNull
    public MRGSMap getCustomText() {
        return customText;
    }

    /**
     * View id to literal text.
     */
    @NonNull
    public MRGSMap getCustomTextStrings() {
        return customTextStrings;
    }

    @Nullable
    public String getChannelId() {
        return channelId;
    }

    @Nullable
    public String getChannelName() {
        return channelName;
    }

    @Nullable
    public String getChannelGroupId() {
        return channelGroupId;
    }

    @Nullable
    public String getChannelGroupName() {
        return channelGroupName;
    }

    /**
     * Trigger time.
     */
    @NonNull
    public Date getDate() {
        return date;
    }
}
