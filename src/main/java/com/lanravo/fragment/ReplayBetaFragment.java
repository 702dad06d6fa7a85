/*
 * Debug screen for replay recording: it shows and edits the stored ReplaySettings and a recording
 * mode, and keeps measuring round-trip time to two servers while it is visible. onCreateView
 * inflates the layout, records the fragment's id in replayId, fills the text fields and radio
 * buttons from LanravoPreferences, then starts two independent ping chains. Each chain runs one
 * request on a new thread, posts the elapsed seconds to the main thread, and schedules itself
 * again 5 seconds later, checking replayBetaIsBeingPresented on every round. The radio and sync
 * listeners write changes straight back to preferences.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.model.ReplaySettings;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReplayBetaFragment extends ThemeableFragment
{
    ///////////
    // Constants
    ///////////

    private static final String UNAVAILABLE = "UNAVAILABLE";


    ///////////
    // Private Members
    ///////////

    private View rootView;
    /**
     * Targets of the two ping chains; they must be found before startAPIPings runs, because the
     * main-thread posts write into them.
     */
    private TextView wowzaPingtext;
    private TextView tsPingText;
    /**
     * Start time of the current round for each chain, written on the worker thread before its
     * request and read later on the main thread; each chain owns one field, so the two never
     * overwrite each other's start.
     */
    private long wowzaStartPing;
    private long tsStartPing;
    /**
     * Fragment id captured in onCreateView; replayBetaIsBeingPresented looks up whatever fragment
     * currently holds it.
     */
    private int replayId; 

    ///////////
    // Private Methods
    ///////////

    private View.OnClickListener mRadioOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
            RadioButton clickedButton = ((RadioButton) v);

            RadioButton serverControlledButton = (RadioButton) rootView.findViewById(R.id.radio_server_controlled);
            RadioButton alwaysOnButton = (RadioButton) rootView.findViewById(R.id.radio_always_on);
            RadioButton alwaysOffButton = (RadioButton) rootView.findViewById(R.id.radio_always_off);

            // The three buttons are checked by hand so exactly one stays checked, whichever of
            // them was clicked.
            serverControlledButton.setChecked(clickedButton.getId() == R.id.radio_server_controlled);
            alwaysOnButton.setChecked(clickedButton.getId() == R.id.radio_always_on);
            alwaysOffButton.setChecked(clickedButton.getId() == R.id.radio_always_off);

            // Stores serverControlled for the first button, alwaysOn for the second, and alwaysOff
            // for any other id.
            prefs.setReplayRecordingSetting((clickedButton.getId() == R.id.radio_server_controlled
                                             ? "serverControlled"
                                             : clickedButton.getId() == R.id.radio_always_on
                                             ? "alwaysOn"
                                             : "alwaysOff"));
        }
    };

    private View.OnClickListener mButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

            // Nothing is saved when no ReplaySettings are stored.
            ReplaySettings settings = prefs.getReplaySettings();
            if (settings != null)
            {
                EditText bitRateText = (EditText) rootView.findViewById(R.id.edit_bit_rate);
                EditText frameRateText = (EditText) rootView.findViewById(R.id.edit_frame_rate);
                EditText keyFrameText = (EditText) rootView.findViewById(R.id.edit_key_frame);
                EditText scaleText = (EditText) rootView.findViewById(R.id.edit_scale);

                // Fields are parsed in order and each setter runs as its field succeeds, so a bad
                // value stops the rest: with bit rate 800 and frame rate "3o", the bit rate is
                // already set on settings, the frame rate is not, and updateReplaySettings is
                // skipped. Scale is stored as typed, with no parsing.
                try
                {
                    settings.setBitRate(Integer.parseInt(bitRateText.getText().toString()));
                    settings.setFrameRate(Integer.parseInt(frameRateText.getText().toString()));
                    settings.setKeyFrameInterval(Integer.parseInt(keyFrameText.getText().toString()));
                    settings.setScale(scaleText.getText().toString());

                    prefs.updateReplaySettings(settings);
                }
                catch (NumberFormatException nfe)
                {
                    nfe.printStackTrace();
                }
            }
        }
    };

    /**
     * Opens a connection with the given method and closes it in finally; no status or body is
     * read, so callers only time how long this takes to return or throw. Both timeouts are 30
     * seconds, so a stalled server can hold a ping round that long before an IOException.
     */
    private void executeRequest(URL url, String requestType) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setReadTimeout(30000 /* milliseconds */);
        connection.setConnectTimeout(30000 /* milliseconds */);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        try
        {
            connection.setRequestMethod(requestType);
            connection.connect();
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void pingTS()
    {
        // This is the only stop condition. The chain ends once this screen is no longer
        // presented.
        if (!replayBetaIsBeingPresented())
        {
            return;
        }

        ContraUtils.log("Replay Beta", "d", "Replay beta fragment is up and ping TS started");

        // Bound to the main looper so the result and the next round run on the UI thread, where
        // tsPingText can be touched.
        final Handler mainHandler = new Handler(getActivity().getMainLooper());

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Taken on the worker thread before the request, so the shown time includes the
                // URL setup and the request itself.
                tsStartPing = System.currentTimeMillis();

                LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
                String gameUrl = prefs.getLanravoGameUrl();

                try
                {
                    URL skzGamesURL = new URL(gameUrl);
                    // Resolving the absolute path "/status/available" against the game URL
                    // replaces any path it has and keeps its scheme, host and port.
                    URL testURL = new URL(skzGamesURL, "/status/available");
                    executeRequest(testURL, "GET");
                }
                catch (MalformedURLException me)
                {
                    // Errors are only printed and the round goes on, so a failed request still
                    // shows its elapsed time.
                    me.printStackTrace();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }

                // Runs after success and failure alike; an elapsed 1250 ms becomes 1.25 and is
                // shown as "1.25".
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        long now = System.currentTimeMillis();
                        long elapsed = now - tsStartPing;
                        float diffSecs = (float) elapsed / 1000.0f;
                        tsPingText.setText(String.valueOf(diffSecs));

                        // The next round is scheduled 5 seconds after this one finishes, not on a
                        // fixed period, so a slow request stretches the gap between readings.
                        mainHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pingTS();
                            }
                        }, 5000);
                    }
                });
            }
        });
        t.start();
    }

    private void pingWowza()
    {
        if (!replayBetaIsBeingPresented())
        {
            return;
        }

        // getMainLooper below needs a non-null activity.
        if (getActivity() == null)
        {
            return;
        }

        ContraUtils.log("Replay Beta", "d", "Replay beta fragment is up and ping Wowza started");

        final Handler mainHandler = new Handler(getActivity().getMainLooper());

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                wowzaStartPing = System.currentTimeMillis();

                ReplaySettings settings = LanravoPreferences.instance(getActivity()).getReplaySettings();
                // With no stored settings the worker returns before posting, so this chain stops;
                // only a new onCreateView starts it again.
                if (settings == null)
                {
                    return;
                }

                String wowzaHost = settings.getHost();
                String url = "http://" + wowzaHost + ":" + settings.getPort();

                try
                {
                    URL testURL = new URL(url);
                    executeRequest(testURL, "HEAD");
                }
                catch (MalformedURLException me)
                {
                    me.printStackTrace();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        long now = System.currentTimeMillis();
                        long elapsed = now - wowzaStartPing;
                        float diffSecs = (float) elapsed / 1000.0f;
                        wowzaPingtext.setText(String.valueOf(diffSecs));

                        // Same 5-second reschedule as the TS chain; each chain stops on its own
                        // check.
                        mainHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                pingWowza();
                            }
                        }, 5000);
                    }
                });

            }
        });
        t.start();
    }

    private boolean replayBetaIsBeingPresented()
    {
        // A screen that was left (popped, or replaced by another in its container) is no longer
        // presented, whatever now sits under replayId.
        if (isRemoving() || getActivity() == null)
        {
            return false;
        }
        // Looks in HomeActivity's fragment manager rather than this fragment's own, and any
        // fragment found under replayId counts as presented.
        FragmentManager fragmentManager = HomeActivity.getHomeActivity().getSupportFragmentManager();
        Fragment dialogFrag = fragmentManager.findFragmentById(replayId);

        if (dialogFrag == null)
        {
            return false;
        }
        return true;
    }

    private void setFragmentOverlayBackground()
    {
        setupBackground(rootView, R.id.skz_fragment_replay_beta_background);
    }

    private void setupButtons()
    {
        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());

        RadioButton serverControlledButton = (RadioButton) rootView.findViewById(R.id.radio_server_controlled);
        RadioButton alwaysOnButton = (RadioButton) rootView.findViewById(R.id.radio_always_on);
        RadioButton alwaysOffButton = (RadioButton) rootView.findViewById(R.id.radio_always_off);
        Button syncButton = (Button) rootView.findViewById(R.id.button_sync_settings);

        serverControlledButton.setOnClickListener(mRadioOnClickListener);
        alwaysOnButton.setOnClickListener(mRadioOnClickListener);
        alwaysOffButton.setOnClickListener(mRadioOnClickListener);
        syncButton.setOnClickListener(mButtonOnClickListener);

        // Any stored value other than serverControlled and alwaysOn checks alwaysOff, matching the
        // listener's fallback.
        String replayRecordingSetting = prefs.getReplayRecordingSetting();
        if (replayRecordingSetting.equals("serverControlled"))
        {
            serverControlledButton.setChecked(true);
        }
        else if (replayRecordingSetting.equals("alwaysOn"))
        {
            alwaysOnButton.setChecked(true);
        }
        else
        {
            alwaysOffButton.setChecked(true);
        }
    }

    private void setupTextFields()
    {
        EditText bitRateEdit = (EditText) rootView.findViewById(R.id.edit_bit_rate);
        EditText frameRateEdit = (EditText) rootView.findViewById(R.id.edit_frame_rate);
        EditText keyFrameEdit = (EditText) rootView.findViewById(R.id.edit_key_frame);
        EditText scaleEdit = (EditText) rootView.findViewById(R.id.edit_scale);

        // Packet size is not available
        EditText packetSizeEdit = (EditText) rootView.findViewById(R.id.edit_packet_size);
        packetSizeEdit.setText(UNAVAILABLE);

        LanravoPreferences prefs = LanravoPreferences.instance(getActivity());
        ReplaySettings settings = prefs.getReplaySettings();

        if (settings != null)
        {
            bitRateEdit.setText(String.valueOf(settings.getBitRate()));
            frameRateEdit.setText(String.valueOf(settings.getFrameRate()));
            keyFrameEdit.setText(String.valueOf(settings.getKeyFrameInterval()));
            scaleEdit.setText(settings.getScale());
        }
        else
        {
            // Without stored settings every field shows "0"; pressing sync then saves nothing,
            // since the sync listener also needs settings.
            bitRateEdit.setText("0");
            frameRateEdit.setText("0");
            keyFrameEdit.setText("0");
            scaleEdit.setText("0");
        }

    }

    private void startAPIPings()
    {
        // The two chains run side by side, each with its own thread per round and its own
        // start-time field.
        pingTS();
        pingWowza();
    }

    ///////////
    // Public Methods
    ///////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_replay_beta, container, false);
        wowzaPingtext = (TextView) rootView.findViewById(R.id.text_wowza_ping);
        tsPingText = (TextView) rootView.findViewById(R.id.text_ts_ping);
        // Must be set before startAPIPings, whose first presence check looks this id up.
        replayId = getId();

        setFragmentOverlayBackground();
        setupTextFields();
        setupButtons();
        // Pings start last, once both ping text views and replayId are in place.
        startAPIPings();

        return rootView;
    }
};
