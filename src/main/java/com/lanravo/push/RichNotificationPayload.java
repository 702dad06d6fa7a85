/*
 * Plain holder for the content of one rich notification: text, deep link, channel and collapse
 * IDs, image and media URLs alongside their bitmaps, a sound, and action buttons. Every field
 * starts null except the media type, which starts as NONE. Each setter stores its argument as
 * given, with no checks. The only derived value is the sound name with its file extension cut off.
 */
package com.lanravo.push;

import android.graphics.Bitmap;

/**
 * Represents a rich notification payload that can be used to display
 * things like videos, images, carousels and actions in notifications.
 */
public class RichNotificationPayload {
    /**
     * The array is held by reference, so getActions returns this same array and a caller's changes
     * to it are seen here.
     */
    private NotificationAction[] actions;

    private String channelId;

    private String collapseId;

    // Common push notification properties:
    private String title;
    private String subtitle;
    private String message;

    private String deepLink;

    // For large images:
    private String bigImageUrl;
    /**
     * Set separately from bigImageUrl. This class never loads one from the other or keeps the two
     * consistent.
     */
    private Bitmap bigImageBitmap;

    // For small images:
    private String smallImageUrl;
    private Bitmap smallImageBitmap;

    // For media:
    private MediaType mediaType = MediaType.NONE;
    private String mediaUrl;

    private Bitmap mediaBitmap;

    // For sound resources:
    private String sound;

    private String notificationId;

    public NotificationAction[] getActions() {
        return actions;
    }

    public Bitmap getBigImageBitmap() {
        return bigImageBitmap;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getCollapseId() {
        return collapseId;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public Bitmap getMediaBitmap() {
        return mediaBitmap;
    }

    /**
     * Returns NONE rather than null until a type is set, unless setMediaType was given null.
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public Bitmap getSmallImageBitmap() {
        return smallImageBitmap;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public String getSound() {
        return sound;
    }

    /**
     * @return sound name without file extension
     */
    public String getSoundName() {
        // A null sound and an empty sound both give null rather than an empty name.
        if (sound == null || sound.isEmpty()) {
            return null;
        }

        final int index = sound.lastIndexOf('.');
        // Cuts at the last dot only when it is past position 0. For example, "alert.mp3" gives
        // "alert" and "chime.v2.wav" gives "chime.v2", while ".wav" and "beep" come back
        // unchanged.
        if (index > 0) {
            return sound.substring(0, index);
        }

        return sound;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setActions(NotificationAction[] actions) {
        this.actions = actions;
    }

    public void setBigImageBitmap(Bitmap bigImageBitmap) {
        this.bigImageBitmap = bigImageBitmap;
    }

    public void setBigImageUrl(String bigImageUrl) {
        this.bigImageUrl = bigImageUrl;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setCollapseId(String collapseId) {
        this.collapseId = collapseId;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setMediaBitmap(Bitmap mediaBitmap) {
        this.mediaBitmap = mediaBitmap;
    }

    /**
     * Accepts null, which replaces the NONE default.
     */
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setSmallImageBitmap(Bitmap smallImageBitmap) {
        this.smallImageBitmap = smallImageBitmap;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public enum MediaType {
        NONE,
        IMAGE,
        VIDEO,
        CAROUSEL
    }
}
