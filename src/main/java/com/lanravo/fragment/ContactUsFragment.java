/*
 * Builds a contact-support screen that collects a subject from a spinner, an optional match id and
 * a message, then sends them as a ticket for the stored user. The fragment's arguments pick one of
 * three modes: no arguments, a user profile being reported, or a string mapping of ticket options.
 * A fresh screen fetches ticket subjects over the network. A restored screen reuses the saved
 * subjects. After a fetch, the spinner is filled and the fields are prefilled for the chosen mode.
 * A layout listener raises the form's bottom margin while the soft keyboard hides part of the
 * window.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;

import java.util.Arrays;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.LanravoError;

/**
 * Displays the Contact Us screen where users can send support ticket to Lanravo.
 */
public class ContactUsFragment extends BaseHomeFragment {

    /**
     * Keys for saved instance state, plus the subject text that is selected when a profile is
     * reported.
     */
    private static final String SUPPORT_MESSAGE = "support_message";
    private static final String REPORT_A_CRASH = "Report a Crash";
    private static final String SUPPORT_MATCH_ID = "support_match_id";
    private static final String TICKET_SUBJECTS = "ticket_subjects";

    /**
     * Keys read from the mapping given to newSupportTicketInstance; all values are strings, and
     * initialFunction and reportedPlayerId are parsed as numbers when used.
     */
    public static final String SUPPORT_TICKET_MAPPING = "SUPPORT_TICKET_MAPPING";
    public static final String OPTIONS_INITIAL_FUNCTION = "initialFunction";
    public static final String OPTIONS_MATCH_ID = "matchId";
    public static final String OPTIONS_INITIAL_TEXT = "initialText";
    public static final String MESSAGE_PLACEHOLDER_TEXT = "messagePlaceholderText";
    public static final String OPTIONS_MESSAGE_ID = "reportedMessageId";
    public static final String REPORTED_PLAYER_ID = "reportedPlayerId";

    public static final String USER_TO_REPORT_PROFILE = "USER_TO_REPORT_PROFILE";

    private UserApi mUserApi;
    private LanravoApi mLanravoApi;
    private LanravoPreferences prefs;

    /**
     * mUser supplies the sender id; mTicketSubjects backs the spinner, and mSubject is always one
     * of its entries; a non-null mUserToReport turns on prefilling after the subjects load.
     */
    private User mUser;
    private EditText mMatchId, mMessage;
    private Spinner mSpinner;
    private String mSubject, mUserToReport;
    private String[] mTicketSubjects, mGDPRTicketSubjects;
    private UserProfile mUserToReportProfile;
    private HashMap<String, String> mSupportTicketMapping;

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Clients, user and prefs are set here so they are ready before onCreate, onCreateView and
        // the callbacks use them.
        ApiClient client = LanravoApplicationDelegate.getApiClient();
        mUserApi = client.user();
        mLanravoApi = client.api();
        mUser = LanravoUserPreferences.instance(context).getUser();
        prefs = LanravoPreferences.instance(HomeActivity.getHomeActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pan mode set here is reset to ADJUST_NOTHING in onDestroyView.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // A profile is checked before a mapping. With a mapping, mUserToReport is the
        // reportedPlayerId string, so a mapping without that key leaves it null and skips
        // prefilling, though submit still reads the mapping.
        if (getArguments() == null) {
            mUserToReport = null;
        } else if (getArguments().getParcelable(USER_TO_REPORT_PROFILE) != null) {
            mUserToReportProfile = getArguments().getParcelable(USER_TO_REPORT_PROFILE);
            mUserToReport = mUserToReportProfile.getUsername();
        } else if (getArguments().getSerializable(SUPPORT_TICKET_MAPPING) != null) {
            // The cast checks only the HashMap type; each value is used as a String when read.
            mSupportTicketMapping = (HashMap<String, String>) getArguments().getSerializable(SUPPORT_TICKET_MAPPING);
            mUserToReport = mSupportTicketMapping.get(REPORTED_PLAYER_ID);
        } else {
            mUserToReport = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        byIdWithClick(view, R.id.contact_us_submit, mSendListener);
        mSpinner = (Spinner) byId(view, R.id.contact_us_category);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mMatchId = (EditText) byId(view, R.id.contact_us_match_id);
        mMessage = (EditText) byId(view, R.id.contact_us_content_text);

        // On restore with saved subjects, the subjects come from saved state, so no network fetch
        // and no progress modal happen. setViewsForPassedReport is not called on this path.
        if (savedInstanceState != null && savedInstanceState.getStringArray(TICKET_SUBJECTS) != null) {
            mMatchId.setText(savedInstanceState.getString(SUPPORT_MATCH_ID));
            mMessage.setHint(savedInstanceState.getString(SUPPORT_MESSAGE));
            // Setting the adapter makes the spinner report a selection, which sets mSubject.
            mTicketSubjects = savedInstanceState.getStringArray(TICKET_SUBJECTS);
            setSpinnerAdapter();
        } else {
            // The modal stays up until the subjects callback hides it, on success or failure.
            showProgressModal();
            mLanravoApi.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
        }
        // The keyboard listener is attached on both the restore path and the fetch path.
        setListenerToRootView(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This stores null if the fetch has not finished or has failed; the null check in
        // onCreateView then sends the restored screen back to a fresh fetch.
        outState.putStringArray(TICKET_SUBJECTS, mTicketSubjects);
        String matchId = mMatchId.getText().toString();
        String message = mMessage.getText().toString();
        // Match id and message are saved only together, and only when a message was typed, so a
        // typed match id alone is lost on restore.
        if (!TextUtils.isEmpty(message)) {
            outState.putString(SUPPORT_MATCH_ID, matchId);
            outState.putString(SUPPORT_MESSAGE, message);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * When soft keyboard is shown, this method adds listener to make contact us screen shrink.
     * @param mainLayout The root view of the Contact Us screen.
     */
    public void setListenerToRootView(final View mainLayout) {
        // Captures the baseline visible frame once the view is attached, before any keyboard
        // appears. Every later layout change is measured against it.
        mainLayout.post(() -> mainLayout.getWindowVisibleDisplayFrame(visibleRect));
        // Example: with a baseline height of 2000 and a visible height of 1200 after the keyboard
        // opens, 1200 < 1850, so the bottom margin becomes 800. A drop of 150 or less changes
        // nothing, and the margin returns to 0 only when the heights match exactly.
        mainLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            Rect r = new Rect();
            //r will be populated with the coordinates of the area of the window that is still visible.
            mainLayout.getWindowVisibleDisplayFrame(r);
            // Positive when the visible frame has shrunk below the captured baseline.
            int heightDiff = visibleRect.height() - r.height();
            if (r.height() < visibleRect.height() - 150) {
                View contactUsScreen = mainLayout.findViewById(R.id.contact_us_screen);
                setMargins(contactUsScreen, 0, 0, 0, heightDiff);
            }
            if (r.height() == visibleRect.height()) {
                View contactUsScreen = mainLayout.findViewById(R.id.contact_us_screen);
                setMargins(contactUsScreen, 0, 0, 0, 0);
            }
        });
    }

    /**
     * Sets margins for a view.
     * @param view View whose margin is to be adjusted.
     * @param left Left margin.
     * @param top Top margin.
     * @param right Right margin.
     * @param bottom Bottom margin.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Only a changed margin asks for a layout: this runs from a layout listener, so asking
        // every time would lay the screen out again on every pass, without end.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                && ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin != bottom) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    /**
     * Positions match mTicketSubjects because the adapter is built from that same array.
     */
    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            mSubject = mTicketSubjects[i];
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Reads index 0, so this needs a non-empty subject list.
            mSubject = mTicketSubjects[0];
        }
    };

    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The event is tracked on every tap, including taps that end in the empty-message
            // dialog.
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("CONTACT_US_SUBMIT");
            long reportedPlayerId;
            String matchId = mMatchId.getText().toString();
            String reportedMessageId = null;
            String message = mMessage.getText().toString();
            // A ticket mapping overrides any typed match id. A missing reported player id is sent
            // as -1; a present one must parse as a long, or parseLong throws.
            if (mSupportTicketMapping != null) {
                reportedPlayerId = mSupportTicketMapping.get(REPORTED_PLAYER_ID) != null
                        ? Long.parseLong(mSupportTicketMapping.get(REPORTED_PLAYER_ID)) : -1;
                matchId = mSupportTicketMapping.get(OPTIONS_MATCH_ID);
                reportedMessageId = mSupportTicketMapping.get(OPTIONS_MESSAGE_ID);
            } else if (mUserToReportProfile != null){
                // The profile id must parse as a long.
                reportedPlayerId = Long.parseLong(mUserToReportProfile.getId());
            } else {
                reportedPlayerId = -1;
            }
            // An empty message sends no request; the modal shown here is hidden only by the send
            // callback.
            if (!TextUtils.isEmpty(message)) {
                showProgressModal();
                SupportTicket ticket = SupportTicket.createContactUsSupportTicket(mSubject, message, matchId,
                        reportedPlayerId, reportedMessageId);
                mUserApi.sendSupportTicket(mUser.getId(), ticket, getSendSupportTicketCallback());
            } else {
                GeneralAlertDialog.newInstance(R.string.skz_contact_us_empty_message_error, false, true)
                        .show(getFragmentManager());
            }
        }
    };

    /**
     * Returns the last index whose subject is equal, or 0 when none is equal. Example: ["Billing",
     * "Report a Crash"] with "Report a Crash" gives 1, and a missing subject falls back to the
     * first entry.
     */
    private int getIndex(String subject) {
        int index = 0;
        for (int i = 0; i < mTicketSubjects.length; i++) {
            if (mTicketSubjects[i].equals(subject)) {
                index = i;
            }
        }
        return index;
    }

    private Callback<SupportTicket> getSendSupportTicketCallback() {
        // The manager is captured when the callback is built, so the OK button pops the back stack
        // the screen belonged to at submit time.
        final FragmentManager fragmentManager = getFragmentManager();
        return new LanravoCallback<SupportTicket>(getActivity(), false) {
            @Override
            public void failure(LanravoError lanravoError) {
                // The form keeps its contents so the user can submit again.
                Toast.makeText(getContext(), "Failed to submit request", Toast.LENGTH_LONG).show();
                hideProgressModal();
            }

            @Override
            public void success(SupportTicket ticket) {
                hideProgressModal();

                // The dialog cannot be cancelled, so only OK closes it and leaves the screen.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.skz_contact_us_success_title)
                        .setMessage(R.string.skz_contact_us_success_message)
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> fragmentManager.popBackStack()).show();
            }
        };
    }

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void failure(LanravoError lanravoError) {
                // On failure the subjects stay null, so the spinner has no adapter and submit
                // sends a null subject.
                hideProgressModal();
            }

            @Override
            public void success(SupportInfo supportInfo) {
                // With GDPR enabled, the GDPR subjects are appended after the regular ones.
                // Example: 3 regular and 2 GDPR subjects give 5 entries, with the GDPR ones at
                // indices 3 and 4.
                mTicketSubjects = supportInfo.getTicketSubjects();

                if (prefs.isGDPREnabled()) {
                    mGDPRTicketSubjects = supportInfo.getGDPRTicketSubjects();

                    String[] mergedArray = Arrays.copyOf(mTicketSubjects, mTicketSubjects.length + mGDPRTicketSubjects.length);
                    System.arraycopy(mGDPRTicketSubjects, 0, mergedArray, mTicketSubjects.length, mGDPRTicketSubjects.length);
                    mTicketSubjects = mergedArray;
                }

                // The adapter is set before prefilling so that setSelection indices refer to the
                // new list.
                setSpinnerAdapter();
                hideProgressModal();
                setViewsForPassedReport();
            }
        };
    }

    private void setSpinnerAdapter() {
        // The same array drives both the displayed items and the selection listener's lookups.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.ticket_subject_spinner_item, mTicketSubjects);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
    }

    /**
     * Runs only after a successful fetch. A reported profile selects the crash subject and puts
     * the username in the hint. A mapping with a reported player selects the initialFunction
     * index, which must parse as an int. It then fills the match id and sets either the initial
     * text or the placeholder hint.
     */
    private void setViewsForPassedReport() {
        if (mUserToReport != null && mSupportTicketMapping == null) {
            mSpinner.setSelection(getIndex(REPORT_A_CRASH));
            mMessage.setHint(getString(R.string.skz_report_player_message_format, mUserToReport));
        } else if (mUserToReport != null) {
            mSpinner.setSelection(Integer.parseInt(mSupportTicketMapping.get(OPTIONS_INITIAL_FUNCTION)));
            mMatchId.setText(mSupportTicketMapping.get(OPTIONS_MATCH_ID));
            if (mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT) != null) {
                mMessage.setText(mSupportTicketMapping.get(OPTIONS_INITIAL_TEXT));
            } else {
                mMessage.setHint(mSupportTicketMapping.get(MESSAGE_PLACEHOLDER_TEXT));
            }
        }
    }

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    /**
     * A null mapping leaves the arguments unset, giving the same screen as newInstance().
     */
    public static ContactUsFragment newSupportTicketInstance(HashMap<String, String> mSupportTicketMapping) {
        ContactUsFragment fragment = new ContactUsFragment();
        if (mSupportTicketMapping != null) {
            Bundle args = new Bundle();
            args.putSerializable(SUPPORT_TICKET_MAPPING, mSupportTicketMapping);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * A null profile leaves the arguments unset, giving the plain contact screen.
     */
    public static ContactUsFragment newInstance(UserProfile mUserToReportProfile) {
        ContactUsFragment fragment = new ContactUsFragment();
        if (mUserToReportProfile != null) {
            Bundle args = new Bundle();
            args.putParcelable(USER_TO_REPORT_PROFILE, mUserToReportProfile);
            fragment.setArguments(args);
        }
        return fragment;
    }

    boolean isOpened = false;
    /**
     * The baseline visible frame filled in by setListenerToRootView; until that posted capture
     * runs, it is an empty rect with zero height.
     */
    Rect visibleRect = new Rect();
}
