/*
 * The layout is built in code with no resource: a black FrameLayout holding a centred VideoView
 * and, when there are players, a label at the top. onViewCreated reads the match from the
 * arguments and starts the video once it is prepared. onPause saves the position and whether the
 * video was playing, and onResume restores both. onDestroyView stops playback and drops the view
 * reference.
 */
package com.lanravo.fragment;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.Match;
import com.lanravo.model.Player;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the recorded replay of a match (Match.getReplayUrl()) in a video view with the standard
 * media controls. When the players are given (winner first, then loser) their names are shown
 * above the video. isPlow tells that the screen was opened from the post-match results.
 */
public class WatchReplayFragment extends BaseHomeFragment
{
    private static final String TAG = "WatchReplayFragment";

    private static final String ARG_MATCH = "com.lanravo.fragment.WatchReplayFragment.MATCH";
    private static final String ARG_PLAYERS = "com.lanravo.fragment.WatchReplayFragment.PLAYERS";
    private static final String ARG_IS_PLOW = "com.lanravo.fragment.WatchReplayFragment.IS_PLOW";
    private static final String ARG_TYPE = "com.lanravo.fragment.WatchReplayFragment.TYPE";

    /**
     * Null before onCreateView and after onDestroyView; every lifecycle method checks for that
     * before touching it.
     */
    private VideoView mVideoView;
    /**
     * Position in milliseconds saved in onPause; 0 means there is nothing to restore.
     */
    private int mPlaybackPosition;
    private boolean mWasPlaying;

    public static WatchReplayFragment newInstance(Match match, boolean isPlow, String type)
    {
        return newInstance(null, match, isPlow, type);
    }

    public static WatchReplayFragment newInstance(ArrayList<Player> players, Match match, boolean isPlow, String type)
    {
        Bundle args = new Bundle();
        args.putParcelable(ARG_MATCH, match);
        // Without players the key is left out, getPlayersText then returns null and no label is
        // added.
        if (players != null)
        {
            args.putParcelableArrayList(ARG_PLAYERS, players);
        }
        args.putBoolean(ARG_IS_PLOW, isPlow);
        args.putString(ARG_TYPE, type);

        WatchReplayFragment fragment = new WatchReplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle()
    {
        return "WatchReplay";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.BLACK);

        mVideoView = new VideoView(inflater.getContext());
        // WRAP_CONTENT with CENTER keeps the video vertically centred on the black background. The
        // label is added later, so it draws above the video.
        root.addView(mVideoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        String playersText = getPlayersText();
        if (!TextUtils.isEmpty(playersText))
        {
            TextView playersView = new TextView(inflater.getContext());
            playersView.setTextColor(Color.WHITE);
            playersView.setGravity(Gravity.CENTER);
            playersView.setText(playersText);
            root.addView(playersView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP));
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Match match = (getArguments() != null) ? getArguments().getParcelable(ARG_MATCH) : null;
        String replayUrl = (match != null) ? match.getReplayUrl() : null;
        // A missing argument bundle, match or URL all end here with only a log, leaving a black
        // screen with no controls.
        if (TextUtils.isEmpty(replayUrl))
        {
            ContraUtils.log(TAG, "e", "No replay url for the match");
            return;
        }

        ContraUtils.log(TAG, "d", "Playing replay " + replayUrl);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        // Set before setVideoURI so the listener is in place when loading finishes; playback
        // starts only then.
        mVideoView.setOnPreparedListener(mediaPlayer -> mVideoView.start());
        mVideoView.setVideoURI(Uri.parse(replayUrl));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mVideoView != null)
        {
            // Read before pause(), because after pausing isPlaying() would report false and the
            // video would not restart on resume.
            mWasPlaying = mVideoView.isPlaying();
            mPlaybackPosition = mVideoView.getCurrentPosition();
            if (mWasPlaying)
            {
                mVideoView.pause();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // With a saved position of 0, for example when paused before playback got going, neither
        // the seek nor the restart runs.
        if (mVideoView != null && mPlaybackPosition > 0)
        {
            mVideoView.seekTo(mPlaybackPosition);
            if (mWasPlaying)
            {
                mVideoView.start();
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        if (mVideoView != null)
        {
            // Stops playback and clears the field, so any lifecycle call after the view is gone
            // skips the video.
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        super.onDestroyView();
    }

    /**
     * "Winner vs Loser", or null without players.
     */
    private String getPlayersText()
    {
        List<Player> players = (getArguments() != null) ? getArguments().getParcelableArrayList(ARG_PLAYERS) : null;
        if (players == null || players.isEmpty())
        {
            return null;
        }

        // Players are listed in the order given. For two players named Red and Blue the result is
        // "Red vs Blue"; one player gives just that name.
        List<String> names = new ArrayList<>();
        for (Player player : players)
        {
            names.add(player.getName());
        }
        return TextUtils.join(" vs ", names);
    }
}
