/*
 * Holds a push message in the app's own format: parsePush fills it from the raw data map, turning
 * the deep link's host into an action and a navigation target. The Parcelable methods let it
 * travel in a Bundle under the PushMessage key through wrapInBundle and unwrapFrom. Fields are
 * public and mutable, and toString and toStringForOTA give readable and JSON views.
 */
package com.lanravo.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.lanravo.util.ContraUtils;

import java.util.Locale;
import java.util.Map;

public class PushMessage implements Parcelable {

  public static final String PUSH_MESSAGE = "PushMessage";

  private static final String TITLE = "title";
  private static final String MESSAGE = "message";
  private static final String DEEP_LINK_URL = "deepLinkUrl";

  public static final String BADGE = "badge";

  public String title;
  public String message;
  public int icon;
  public int badgeCount;
  public int smallIcon;

  public String deepLinkUrl;
  public String action;
  public String navigation;
  public String id;

  public static final String PLAYER_LEVEL = "PLAYER_LEVEL";
  public static final String ACTION = "action";

  public PushMessage(String action) {
    // deepLinkUrl starts as an empty string, not null, until parsePush or the parcel sets it.
    this.deepLinkUrl = "";
    this.action = action;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static class Navigation {
    public static final String FAST_MATCH = "fastMatch";
    public static final String TOURNAMENT = "tournament";
    public static final String LEADERBOARD = "leaderboard";
    public static final String TICKETZ = "ticketz";
    public static final String TROPHY = "trophies";
    public static final String JOIN_TOURNAMENT = "joinTournament";
    public static final String PROMO = "promo";
    public static final String NEWS = "news";
    public static final String STORE = "store";
    public static final String INVITE = "invite";
    public static final String CHAT = "chat";
  }

  public static class Type {
    static final String SHOW_FAST_MATCH = "showFastMatch";
    static final String JOIN_TOURNAMENT = "joinTournament";
    static final String SHOW_INVITE_FRIENDS = "showInviteFriend";
    static final String SHOW_LEADERBOARDS = "showLeaderboards";
    static final String SHOW_TICKETZ = "showTicketz";
    static final String SHOW_TROPHIES = "showTrophies";
    public static final String SHOW_CHAT = "showChat";
    static final String GET_PROMO = "redeemPromoCode";
    static final String SHOW_STORE = "showStore";
    static final String SHOW_MATCH = "matchSelect";
    static final String NEWS = "showNews";
  }

  static PushMessage parsePush(Context context, Map<String, String> data) {
    PushMessage message = new PushMessage("");
    try {
      // Both icon fields take the app's own icon resource; if the package lookup fails they stay
      // 0.
      message.icon =
          context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0).icon;
      message.smallIcon = message.icon;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // badge must parse as an int: "3" gives 3, a missing key gives -1, and a non-numeric value
    // throws NumberFormatException out of parsePush.
    message.badgeCount = data.containsKey(BADGE) ? Integer.parseInt(data.get(BADGE)) : -1;

    message.title = data.get(TITLE);
    message.message = data.get(MESSAGE);
    message.id = "";

    // Without a deepLinkUrl key, action stays "" and navigation stays null.
    if (data.keySet().contains(DEEP_LINK_URL)) {
      message.deepLinkUrl = data.get(DEEP_LINK_URL);
      Uri uri = Uri.parse(message.deepLinkUrl);

      // The host names the action: a link whose host is showStore yields action showStore and
      // navigation store. A link with no host falls back to action=chat, matched ignoring case, to
      // choose showChat.
      message.action = uri.getHost();
      if (message.action == null
          && data.get(ACTION) != null
          && data.get(ACTION).equalsIgnoreCase("chat")) {
        message.action = Type.SHOW_CHAT;
      }

      if (message.action != null) {
        // An action value of exactly PLAYER_LEVEL overrides the host; it has no case below, so
        // navigation stays null, as for any unlisted host.
        if (data.get(ACTION) != null && data.get(ACTION).equals(PLAYER_LEVEL)) {
          message.action = PLAYER_LEVEL;
        }
        // The null check above is needed because a switch on a null String throws
        // NullPointerException.
        switch (message.action) {
          case Type.SHOW_FAST_MATCH:
            message.navigation = Navigation.FAST_MATCH;
            break;
          case Type.SHOW_INVITE_FRIENDS:
            message.navigation = Navigation.INVITE;
            break;
          case Type.SHOW_CHAT:
            message.navigation = Navigation.CHAT;
            break;
          case Type.SHOW_LEADERBOARDS:
            message.navigation = Navigation.LEADERBOARD;
            break;
          case Type.SHOW_MATCH:
            message.navigation = Navigation.TOURNAMENT;
            break;
          case Type.SHOW_TICKETZ:
            message.navigation = Navigation.TICKETZ;
            break;
          case Type.SHOW_TROPHIES:
            message.navigation = Navigation.TROPHY;
            break;
          case Type.GET_PROMO:
            message.navigation = Navigation.PROMO;
            break;
          case Type.SHOW_STORE:
            message.navigation = Navigation.STORE;
            break;
          case Type.JOIN_TOURNAMENT:
            message.navigation = Navigation.JOIN_TOURNAMENT;
            break;
          case Type.NEWS:
            message.navigation = Navigation.NEWS;
            break;
        }
      }
    }
    return message;
  }

  public static PushMessage unwrapFrom(final Bundle bundle) {
    try {
      // The class loader is set so the Bundle can rebuild a PushMessage; null is returned when the
      // key is absent or when a null bundle or unparcelling throws.
      bundle.setClassLoader(PushMessage.class.getClassLoader());
      return bundle.getParcelable(PUSH_MESSAGE);
    } catch (Exception e) {
      ContraUtils.log(PushMessage.class.getSimpleName(), "e", e, "Error getting push message from bundle");
      return null;
    }
  }

  @Override public String toString() {
    // Null message and deepLinkUrl print as None, while null title, action, id or navigation print
    // as null.
    String message = this.message != null ? this.message : "None";
    String deepLinkUrl = this.deepLinkUrl != null ? this.deepLinkUrl : "None";
    return String.format(Locale.getDefault(), "PushMessage: action: %s[id: %s]: nav: %s" + "\nContent: %s: %s | deepLinkUrl: %s | Badge: %d\n smallIcon: %d, icon: %d",
            action, id, navigation, title, message, deepLinkUrl, badgeCount, smallIcon, icon);
  }

  public String toStringForOTA() {
    // Gson writes the instance fields, icon resource IDs included, as a JSON string.
    return new Gson().toJson(this);
  }

  public Bundle wrapInBundle() {
    Bundle bundle = new Bundle();
    bundle.putParcelable(PUSH_MESSAGE, this);
    return bundle;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here must match createFromParcel exactly, since a Parcel is read back by position;
    // a new field must be added at the same place in both.
    dest.writeString(action);
    dest.writeString(this.id);
    dest.writeInt(this.icon);
    dest.writeInt(this.badgeCount);
    dest.writeInt(this.smallIcon);
    dest.writeString(this.title);
    dest.writeString(this.message);
    dest.writeString(this.navigation);
    dest.writeString(this.deepLinkUrl);
  }

  public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {

    public PushMessage createFromParcel(Parcel in) {
      // Reads in the order writeToParcel wrote; the constructor sets deepLinkUrl to "" but the
      // parcelled value then replaces it.
      String action = in.readString();
      PushMessage message = new PushMessage(action);

      message.id = in.readString();
      message.icon = in.readInt();
      message.badgeCount = in.readInt();
      message.smallIcon = in.readInt();

      message.title = in.readString();
      message.message = in.readString();
      message.navigation = in.readString();
      message.deepLinkUrl = in.readString();

      return message;

    }

    public PushMessage[] newArray(int size) {
      return new PushMessage[size];
    }
  };
}
