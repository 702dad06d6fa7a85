package com.lanravo.push;

/**
 * Represents an action that can be taken from a notification
 */
public class NotificationAction {
    public enum ActionType {
        DEEP_LINK,  // Internal app navigation
        URL,        // External web URL
        DISMISS     // Just close the notification
    }

    /**
     * Only the field matching actionType is filled by CleverTapPayloadAdapter: deepLink for
     * DEEP_LINK, url for URL and neither for DISMISS.
     */
    private String label;        // Action button text
    private String deepLink;     // Internal app deep link
    private ActionType actionType;  // Type of action
    private String url;          // External web URL

    public ActionType getActionType() {
        return actionType;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside the quotes.
        return "NotificationAction{" +
                "label='" + label + '\'' +
                ", deepLink='" + deepLink + '\'' +
                ", actionType=" + actionType +
                ", url='" + url + '\'' +
                '}';
    }
}
