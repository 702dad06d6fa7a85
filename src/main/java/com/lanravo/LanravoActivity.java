/*
 * Activity base that, outside pass-through mode, captures whatever view is set as content, lets
 * the window attach it, and on the next message-loop turn detaches it and hands it to
 * setContentViewDelegate. All three setContentView overloads lead into the single-View version on
 * that path. findViewById falls back to searching the captured view when the normal lookup misses.
 * Pause and resume are forwarded to YojimboSyncBridge only while a current match exists and its
 * match info asks for server sync.
 */
package com.lanravo;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.context.LanravoContext;
import com.lanravo.model.MatchInfo;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.YojimboSyncBridge;
import com.lanravo.util.LanravoBaseActivity;

public class LanravoActivity extends LanravoBaseActivity {

    /**
     * Keys for intent extras, all built on the same package-style prefix so they stay distinct
     * from extras other components might add.
     */
    public static final String MATCH_DATA_INTENT_EXTRA = "com.lanravo.sdk.MATCH_DATA";
    public static final String START_MATCH_INTENT_EXTRA = "com.lanravo.sdk.START_MATCH";
    public static final String EXIT_MATCH_INTENT_EXTRA = "com.lanravo.sdk.EXIT_MATCH";
    public static final String RECORD_REPLAY_INTENT_EXTRA = "com.lanravo.sdk.RECORD_REPLAY";
    public static final String LANDSCAPE_GAME_ORIENTATION_INTENT_EXTRA = "com.lanravo.sdk.LANDSCAPE_GAME_ORIENTATION";
    public static final String NPU_CONVERSION_EVENT_INTENT_EXTRA = "com.lanravo.sdk." +
            "NPU_CONVERSION_EVENT_INTENT_EXTRA";
    public static final String PENDING_DEEPLINK_INTENT_EXTRA = "com.lanravo.sdk.PENDING_DEEPLINK_INTENT_EXTRA";

    /**
     * Content view captured by setContentView(View) outside pass-through mode; findViewById and
     * postSetContentView both read it.
     */
    private View mContentView;

    private void postSetContentView() {
        if (!mPassThrough) {
            ViewGroup parent = (ViewGroup) mContentView.getParent();
            // The view is detached first because Android refuses to add a view that still has a
            // parent.
            parent.removeView(mContentView);
            setContentViewDelegate(mContentView);
        }
    }

    private boolean shouldMakeYojimboCall() {
        MatchInfo matchInfo = Lanravo.getMatchInfo(this);
        // Missing match info counts as no server sync, so the bridge is skipped.
        return matchInfo != null && matchInfo.isLanravoServerSync();
    }

    @Override
    public View findViewById(int id) {
        View view = super.findViewById(id);
        // The window is searched first; only on a miss outside pass-through mode is the captured
        // view searched.
        if (!mPassThrough && view == null) {
            return mContentView.findViewById(id);
        } else {
            return view;
        }
    }

    @Override
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is passed rather than the activity, so these preference objects
        // cannot keep this activity alive if they hold on to the context.
        LanravoPreferences.instance(getApplicationContext());
        LanravoUserPreferences.instance(getApplicationContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall()) {
            YojimboSyncBridge.onActivityPaused();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LanravoContext.getCurrentMatch() != null && shouldMakeYojimboCall()) {
            YojimboSyncBridge.onActivityResumed();
        }
    }

    @Override
    public void setContentView(View view) {
        if (mPassThrough) {
            super.setContentView(view);
        } else {
            mContentView = view;
            super.setContentView(view);
            mContentView.invalidate();
            // Re-parent the content view into the delegate once the current layout pass is done
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postSetContentView();
                }
            }, 0);
        }
    }

    @Override
    public void setContentViewInternal(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mPassThrough) {
            super.setContentView(view, params);
        } else {
            // On this path the layout params are not forwarded; the view goes through
            // setContentView(View) and its capture and re-parenting.
            setContentView(view);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        if (mPassThrough) {
            super.setContentView(layoutResId);
        } else {
            // Inflating with a null parent yields a detached root, which is then captured and
            // re-parented like any view passed in directly.
            View view = getLayoutInflater().inflate(layoutResId, null);
            setContentView(view);
        }
    }
}
