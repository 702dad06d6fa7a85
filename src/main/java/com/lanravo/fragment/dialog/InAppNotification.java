/*
 * Shows a push message as a banner fragment that slides in from the top of a container view. The
 * banner removes itself after DISPLAY_LENGTH milliseconds, on an upward fling, or on a tap when
 * the message carries navigation. A host that implements NotificationCallback hears about early
 * dismissal and navigation requests. The message action "showChat" picks a chat layout, which is
 * also themed with colors from ThemeStyleManager. Removal always goes through HomeActivity's
 * fragment manager.
 */
package com.lanravo.fragment.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.Locale;

public class InAppNotification extends OverlayDialogFragment {

    /**
     * Arguments key for the PushMessage Parcelable; onCreate reads it and the views need it to be
     * present.
     */
    public static final String ARG_PUSH_MSG = "push_message";
    public final static String DISPLAY_INTERVAL_CLIENT_KEY = "inAppNotifications.displayInterval";
    public final static String DISPLAY_LENGTH_CLIENT_KEY = "inAppNotifications.displayLength";
    /**
     * Milliseconds before the banner removes itself.
     */
    public final static int DISPLAY_LENGTH;
    /**
     * Read from client properties in the same way as DISPLAY_LENGTH, with 2000 as the fallback.
     */
    public final static int DISPLAY_INTERVAL;
    private NotificationCallback mCallback;
    private Runnable mDismissRunnable;
    private Handler mHandler;
    private PushMessage mMessage;
    public static final String IN_APP_NOTIFICATION = "InAppNotification";

    private GestureDetector.OnGestureListener gestureListener = new
            GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Swipe up dismisses the notification
                    if (e1.getY() - e2.getY() > LanravoConstants.SWIPE_MIN_DISTANCE && Math.abs(velocityY) > LanravoConstants.SWIPE_THRESHOLD_VELOCITY) {
                        // Needs more than 160 px upward and more than 300 px/s. The timed
                        // dismissal is cancelled when the view is destroyed.
                        if (mCallback != null) {
                            mCallback.notificationDismissedEarly();
                        }
                        dismissToastView();
                    }
                    // Returning false leaves the fling unconsumed.
                    return false;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    //Initiate Deep Linking
                    Log.i(IN_APP_NOTIFICATION, "onSingleTapUp: Initiate Deep Linking");
                    // A tap does nothing unless the message has navigation. The callback is then
                    // nulled, so later gestures on this banner do not reach the host.
                    if (mCallback != null && mMessage.navigation != null) {
                        mCallback.navigatePushMessage(mMessage);
                        mCallback.notificationDismissedEarly();
                        mCallback = null;
                        dismissToastView();
                    }
                    return true;
                }
            };

    static {
        // Runs once when the class loads, so property changes after that are not picked up. A
        // value of -1 means unset: -1 gives 5000 and 2000, while 3000 stays 3000.
        int displayLengthKey = LanravoPreferences.getIntClientProperty(DISPLAY_LENGTH_CLIENT_KEY);
        int displayIntervalKey = LanravoPreferences.getIntClientProperty(DISPLAY_INTERVAL_CLIENT_KEY);
        DISPLAY_LENGTH = (displayLengthKey == -1) ? 5000 : displayLengthKey;
        DISPLAY_INTERVAL = (displayIntervalKey == -1) ? 2000 : displayIntervalKey;
    }

    /**
     * The listener returns true for every event, so the root view consumes all touches and feeds
     * each one to the detector.
     */
    private void addTouchListener(View view) {
        LinearLayout linearLayout = (LinearLayout) byId(view, R.id.skz_notification_root);
        final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Without a message the message view is hidden.
     */
    private void setTextContent(View view, boolean showChat) {
        TextView title = (TextView) byId(view, R.id.skz_notification_title);
        ImageView icon = (ImageView) byId(view, R.id.skz_notification_icon);
        title.setText(mMessage.title);

        TextView messageView = (TextView) byId(view, R.id.skz_notification_message);
        if (mMessage.message != null) {
            messageView.setText(mMessage.message);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // Non-chat banners show the icon only for a positive drawable resource id and hide it
        // otherwise. Chat banners keep the icon that themeViews colored.
        if (mMessage.icon > 0 && !showChat) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Icon: %s", getResources().getResourceEntryName(mMessage.icon)));
            icon.setImageDrawable(getResources().getDrawable(mMessage.icon));
        } else if (!showChat) {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if either argument is null. The id is the container view the banner is added
     * to, with slide-in and slide-out animations from the top.
     */
    public static void show(InAppNotification notification, FragmentManager fragmentManager, int id) {
        if (fragmentManager == null || notification == null)
            return;

        fragmentManager.beginTransaction()
                .setCustomAnimations(androidx.appcompat.R.anim.abc_slide_in_top, androidx.appcompat.R.anim.abc_slide_out_top)
                .add(id, notification)
                .commitAllowingStateLoss();
    }

    /**
     * Only the chat layout is themed; the standard layout keeps its own colors.
     */
    private void themeViews(View view, boolean showChat) {

        if (showChat) {
            LinearLayout header = (LinearLayout) byId(view, R.id.skz_chat_notification_header);
            ImageView icon = (ImageView) byId(view, R.id.skz_notification_icon);
            TextView title = (TextView) byId(view, R.id.skz_chat_notification_header_text);
            LinearLayout messageContainer = (LinearLayout) byId(view, R.id.skz_chat_notification_message_container);
            TextView chatTitle = (TextView) byId(view, R.id.skz_notification_title);
            TextView messageView = (TextView) byId(view, R.id.skz_notification_message);

            header.setBackgroundColor(ThemeStyleManager.getViewPrimaryColor());
            // The icon's background is tinted with a lightened primary color in LIGHTEN mode, and
            // the icon itself gets the tab highlight color.
            Drawable notification = icon.getBackground();
            notification.setColorFilter(LanravoStyleManager.lightenColor(ThemeStyleManager.getViewPrimaryColor()
            ), PorterDuff.Mode.LIGHTEN);
            icon.setBackground(notification);
            icon.setColorFilter(ThemeStyleManager.getTabHighlightColor());

            title.setTextColor(ThemeStyleManager.getTextColorPrimary());
            messageContainer.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor());
            chatTitle.setTextColor(ThemeStyleManager.getTextColorSecondary());
            messageView.setTextColor(ThemeStyleManager.getTextColorSecondary());
        }
    }

    /**
     * Cancels the timer before removing the banner. It needs onCreate to have run, because
     * mHandler is created there.
     */
    public void dismissEarly() {
        mHandler.removeCallbacks(mDismissRunnable);
        dismissToastView();
    }

    /**
     * Removes through HomeActivity's manager rather than the one passed to show(). If there is no
     * home activity, nothing is removed.
     */
    public void dismissToastView() {
        if (HomeActivity.getHomeActivity() != null && HomeActivity.getHomeActivity().getSupportFragmentManager() != null) {
            HomeActivity.getHomeActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(androidx.appcompat.R.anim.abc_slide_in_top, androidx.appcompat.R.anim.abc_slide_out_top)
                    .remove(this)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave mCallback null, and every callback use
        // checks for that.
        if (context instanceof NotificationCallback) {
            mCallback = (NotificationCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMessage = (PushMessage) getArguments().getParcelable(ARG_PUSH_MSG);
        // The Handler is bound to the looper of the thread running onCreate, so the timed
        // dismissal runs on that thread.
        mHandler = new Handler();
        mDismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissToastView();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The message action must be non-null; the match ignores case.
        boolean showChat = mMessage.action.equalsIgnoreCase("showChat");

        if (showChat) {
            view = inflater.inflate(R.layout.fragment_chat_in_app_notification, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_in_app_notification, container, false);
        }

        themeViews(view, showChat);
        setTextContent(view, showChat);
        addTouchListener(view);
        // The timer starts each time a view is created, counting from that moment.
        mHandler.postDelayed(mDismissRunnable, DISPLAY_LENGTH);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the pending dismissal so it cannot fire after the view is gone.
        mHandler.removeCallbacks(mDismissRunnable);
        super.onDestroyView();
    }

    @Override
    public String toString() {
        // Each field is printed as "null" when unset, so this can run at any point in the
        // lifecycle.
        String callback;
        if (mCallback == null) {
            callback = "null";
        } else {
            callback = mCallback.toString();
        }
        String handler;
        if (mHandler == null) {
            handler = "null";
        } else {
            handler = mHandler.toString();
        }
        String runnable;
        if (mDismissRunnable == null) {
            runnable = "null";
        } else {
            runnable = mDismissRunnable.toString();
        }
        String pushMessage;
        if (mMessage == null) {
            pushMessage = "null";
        } else {
            pushMessage = mMessage.toString();
        }
        return String.format(Locale.getDefault(), "InAppNotification: Callback: %s, Handler: %s, Runnable: %s, %s", callback, handler, runnable, pushMessage);
    }

    public interface NotificationCallback {
        public void notificationDismissedEarly();

        public void navigatePushMessage(PushMessage message);
    }
}
