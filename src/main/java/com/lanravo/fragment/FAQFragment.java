/*
 * Shows a help screen where a spinner of FAQ subjects drives a web view of that subject's entries,
 * with buttons to contact support or to open the home page in a browser. onCreateView wires the
 * views and calls setupSpinner; its API callback stores the help URL, fetches the subject list
 * from it with RetrieveData, fills the parallel title and ID arrays and installs the spinner
 * adapter. Selecting a subject fetches the help URL plus "/" plus that subject's ID and renders
 * the entries as HTML. The contact path checks the stored user's email; if the email is missing,
 * or unverified while settings demand verification, it starts the save-account flow, whose
 * completion through invokeCompletion opens the contact screen. The progress modal is shown before
 * each fetch and hidden in that fetch's handler.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportInfo;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RetrieveData;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.LanravoError;

public class FAQFragment extends BaseHomeFragment implements LanravoModule.SaveAccountFlowListener {
    public static final String NAVIGATOR = "navigator";
    /**
     * Settings key; mEmailRequired is true only when its value equals "TRUE" exactly, case
     * included.
     */
    public static final String EMAIL_REQUIRED = "email.verified.required.contactUs";

    private Spinner mSpinner;
    /**
     * Parallel to mSubjectIDArray: index i in both arrays describes the same subject. Both stay
     * null until the subject list has been parsed.
     */
    private String[] mSubjectTitleArray;
    private String[] mSubjectIDArray;
    private WebView mSubjectBody;
    private User mUser;
    private LanravoPreferences mPrefs;
    private LanravoUserPreferences mUserPrefs;
    private LanravoApi mLanravoAPI;
    /**
     * Base URL for subject detail fetches, set in the support-info success callback before the
     * subject list is requested.
     */
    private String mHelpURL;
    /**
     * When true, contacting support also requires a verified email, not just a non-empty one.
     */
    private boolean mEmailRequired;
    private AdapterView.OnItemSelectedListener mTicketSubjectSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //Track FAQ Fairness Click on Home Page
            if (position == Arrays.asList(mSubjectTitleArray).indexOf("Fairness")) {
                LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("HELP_CENTER_FAQS_FAIRNESS");
            }
            // The position indexes the ID array because the adapter is built from the title array
            // in the same order. This also runs for the item the spinner selects on its own after
            // its adapter is set, so the first subject loads without a tap.
            setupSubjectDetail(mSubjectIDArray[position]);

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    };
    /**
     * Adapts contactLanravo to the listener type; it is assigned here and not reassigned in this
     * class.
     */
    private HelpFragment.ContactLanraVoListener mContactLanraVoListener = this::contactLanravo;
    /**
     * Passing this fragment lets the save-account flow call back into invokeCompletion when it
     * finishes.
     */
    private LanravoModule.SaveAccountFlowListener mSaveAccountFlowListener = this;
    private String initialPageTitle;

    private void contactLanravo() {
        // Re-reads the stored user so the check uses the current email state rather than the copy
        // taken in onAttach.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();
        // Examples: an empty email shows the prompt. A set but unverified email shows it only when
        // mEmailRequired is true. With mEmailRequired false, an unverified email goes straight to
        // the contact screen.
        if (TextUtils.isEmpty(mUser.getEmail()) || (mEmailRequired && !mUser.isEmailVerified())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.skz_contact_us_account_required)
                    .setMessage(R.string.skz_contact_us_account_required_prompt)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Next",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                    String navigator = "LanravoSDK";
                                    // The navigator defaults to "LanravoSDK" unless the fragment's
                                    // arguments supply one under NAVIGATOR.
                                    if (getArguments() != null
                                            && getArguments().containsKey(NAVIGATOR)) {
                                        navigator = getArguments().getString(NAVIGATOR);
                                    }
                                    // Three property maps configure the steps of the save-account
                                    // flow, and each carries the same navigator value. The age
                                    // gate's minimum age is 13.
                                    WritableMap lanravoAgeGateUiProperties = Arguments.createMap();
                                    lanravoAgeGateUiProperties.putInt("minimumAge", 13);
                                    lanravoAgeGateUiProperties.putString("titleText", "Enter Your Date of Birth");
                                    lanravoAgeGateUiProperties.putString(NAVIGATOR, navigator);
                                    WritableMap customNavigationBarUiProperties = Arguments.createMap();
                                    customNavigationBarUiProperties.putBoolean("shouldShowNavigation", true);
                                    customNavigationBarUiProperties.putBoolean("shouldShowOTANavBar", true);
                                    customNavigationBarUiProperties.putBoolean("shouldCheckEmail", true);
                                    customNavigationBarUiProperties.putBoolean("userDeposit", false);
                                    customNavigationBarUiProperties.putBoolean("inPurchaseVCFlow", false);
                                    customNavigationBarUiProperties.putString(NAVIGATOR, navigator);
                                    WritableMap emailVerifySaveVcUiProperties = Arguments.createMap();
                                    emailVerifySaveVcUiProperties.putBoolean("shouldCheckEmailVerify", true);
                                    emailVerifySaveVcUiProperties.putBoolean("shouldShowOTANavBar", true);
                                    emailVerifySaveVcUiProperties.putString(NAVIGATOR, navigator);

                                    FragmentActivity parentActivity = getActivity();
                                    FragmentManager fm = parentActivity.getSupportFragmentManager();
                                    // Pops the latest back-stack entry before the flow starts;
                                    // this is why completion goes through HomeActivity rather than
                                    // through this fragment.
                                    fm.popBackStack();

                                    LanravoModule.displaySaveAccountFlow(
                                            lanravoAgeGateUiProperties,
                                            customNavigationBarUiProperties,
                                            emailVerifySaveVcUiProperties,
                                            mSaveAccountFlowListener,
                                            0
                                    );
                                }
                            }).create().show();
        } else {
            // The user already meets the email rules, so the contact screen opens directly.
            navigateTo(ContactUsFragment.newInstance());
        }
    }

    private Callback<SupportInfo> getSupportTicketSubjectsCallback() {
        return new LanravoCallback<SupportInfo>(getActivity(), false) {
            @Override
            public void success(final SupportInfo info) {
                // Kept for setupSubjectDetail, which appends a subject ID to it for each detail
                // fetch.
                mHelpURL = info.getHelpCategoriesUrl();

                RetrieveData retrieveData = new RetrieveData();
                retrieveData.setListener(new RetrieveData.JsonGetterListener() {
                    @Override
                    public void onJsonStringRetrieved(String jsonString) {
                        try {
                            JSONArray jsonArray = new JSONArray(jsonString);
                            // Both arrays are replaced and sized to the response, so their lengths
                            // always match the parsed list.
                            mSubjectTitleArray = new String[jsonArray.length()];
                            mSubjectIDArray = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                // getString throws JSONException when "title" or "id" is missing.
                                // The catch then logs the error, the arrays stay partly filled and
                                // no adapter is set.
                                mSubjectTitleArray[i] = jsonObj.getString("title");
                                mSubjectIDArray[i] = jsonObj.getString("id");
                            }
                            setSpinnerAdapter();
                        } catch (JSONException e) {
                            ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject lists error");
                        }
                        // Runs after both a successful parse and a parse error, so the modal
                        // opened in setupSpinner always closes once data arrives.
                        hideProgressModal();
                    }
                });
                retrieveData.execute(info.getHelpCategoriesUrl());
            }

            @Override
            public void failure(LanravoError lanravoError) {
                // On API failure only the modal is closed, and the spinner remains without an
                // adapter.
                hideProgressModal();
            }
        };
    }

    private void setSpinnerAdapter() {
        // The adapter shows the title array, so spinner positions line up with mSubjectIDArray
        // indexes.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.ticket_subject_spinner_item, mSubjectTitleArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(spinnerAdapter);

        if (initialPageTitle != null) {
            // set spinner default if a page has been specified to pre-select
            int position = spinnerAdapter.getPosition(initialPageTitle);
            if (position != -1) {
                mSpinner.setSelection(position);
            }
        }
    }

    private void setupSpinner() {
        // The modal is closed by the callback's success or failure path.
        showProgressModal();
        mLanravoAPI.getSupportTicketSubjects(getSupportTicketSubjectsCallback());
    }

    private void setupSubjectDetail(String subject) {

        // Shown for every subject change and closed after the page is rendered or the parse fails.
        showProgressModal();
        RetrieveData retrieveData = new RetrieveData();
        retrieveData.setListener(new RetrieveData.JsonGetterListener() {
            @Override
            public void onJsonStringRetrieved(String jsonString) {
                try {
                    StringBuilder sb = new StringBuilder();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObj = (JSONObject) jsonArray.get(i);
                        // getString needs an attached fragment, so entries are skipped after
                        // detachment. This leaves an empty page rather than throwing.
                        if (isAdded()) {
                            String htmlFormat = getString(R.string.skz_faq_subject_format);
                            // The format resource receives the title and then the body; entries
                            // are concatenated in response order into one HTML document.
                            sb.append(String.format(htmlFormat, jsonObj.getString("title"), jsonObj.getString("body")));
                        }
                    }
                    mSubjectBody.getSettings().setDefaultTextEncodingName("utf-8");
                    // There is no base URL, so relative links in the HTML have nothing to resolve
                    // against. The content is decoded as UTF-8.
                    mSubjectBody.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
                } catch (JSONException e) {
                    ContraUtils.log(getClass().getSimpleName(), "e", "Getting subject detail error");
                }
                hideProgressModal();
            }
        });
        // For example, a base of "base" and subject ID "42" fetches "base/42".
        retrieveData.execute(mHelpURL + "/" + subject);
    }

    private void showDialog() {

        // Returns early when the fragment is detached, because creating and showing the dialog
        // needs its resources and fragment manager.
        if (getContext() == null || !isAdded())
            return;

        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_title_leave_app, R.string.skz_view_page_in_browser, R.string.skz_ok);

        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.skz_home_page_url)));
                // If no app can handle the intent, the exception is caught so the dialog still
                // dismisses below.
                try {
                    FAQFragment.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can view the URL; the dialog just closes.
                }
                dialog.dismiss();
                // The listener is set through a static call on GeneralAlertDialog, so it is
                // cleared after either button to stop it holding this fragment.
                GeneralAlertDialog.setListener(null);
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                dialog.dismiss();
                GeneralAlertDialog.setListener(null);
            }
        };
        // Set before show so that button clicks reach this fragment's listener.
        GeneralAlertDialog.setListener(listener);
        GeneralAlertDialog.setShowOkButton(true);
        GeneralAlertDialog.setShowCancelButton(true);
        dialog.show(getFragmentManager());
    }


    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A cached user that contactLanravo refreshes before use.
        mUser = LanravoUserPreferences.instance(context).getUser();
        mUserPrefs = LanravoUserPreferences.instance(context);
        mPrefs = LanravoPreferences.instance(context);
        Map<String, String> settings = mPrefs.getSettings();

        // containsKey is checked first so that equals is never called on a null value. For
        // example, a value of "true" in lower case leaves the flag false.
        mEmailRequired = settings.containsKey(EMAIL_REQUIRED) && settings.get(EMAIL_REQUIRED).equals("TRUE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must be set before setupSpinner at the end of this method, which calls the API.
        mLanravoAPI = LanravoApplicationDelegate.getApiClient().api();
        View viewHierarchy = inflater.inflate(
                R.layout.skz_new_faq_dialog, container, false);
        mSpinner = (Spinner) byId(viewHierarchy, R.id.skz_faq_spinner);
        mSpinner.setOnItemSelectedListener(mTicketSubjectSelectedListener);
        mSubjectBody = (WebView) byId(viewHierarchy, R.id.skz_faq_context_body);

        Button contactus = (Button) byId(viewHierarchy, R.id.skz_contact_custom_service);
        if (mContactLanraVoListener != null) {
            contactus.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts after a 1000 ms delay. The runnable re-checks attachment because the
                    // fragment may have been removed while waiting.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded() || getActivity() == null) {
                                return;
                            }
                            mContactLanraVoListener.onContactLanraVo();
                        }
                    }, 1000 );
                }
            });
        } else {
            // In this branch the button is disabled and its enclosing layout is hidden.
            contactus.setClickable(false);
            // hide the layout if the button is not valid
            LinearLayout contactLanravoLayout = (LinearLayout) byId(viewHierarchy, R.id.contact_lanravo_layout);
            contactLanravoLayout.setVisibility(View.GONE);
        }

        View homePageBtn = byId(viewHierarchy, R.id.skz_home_page);
        homePageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        // Called last so that mSpinner exists before the async callbacks write to it.
        setupSpinner();

        return viewHierarchy;
    }

    @Override
    public void invokeCompletion() {
        // Goes through HomeActivity's static accessor, so it works even though this fragment was
        // popped before the flow started.
        HomeActivity.getHomeActivity().navigateTo(ContactUsFragment.newInstance());
    }

    public void setInitialPageTitle(String title) {
        // Only setSpinnerAdapter reads this value, so it must be set before the subject list
        // arrives for the pre-selection to take effect.
        initialPageTitle = title;
    }
}
