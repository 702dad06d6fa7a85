/*
 * Shows a themed help menu as a vertical list of title and icon pairs and routes each tap to a
 * tutorial reset, the game tutorial, the FAQ, the contact screen or support messages. The user,
 * preferences and email-verification setting are read in onAttach. The list is built in
 * onCreateView when a cached user exists; otherwise onResume builds it after fetching the user
 * from the API. Each resume also rebuilds the list when the fetched user's support-messages flag
 * differs from the previous user's, and refreshes the unread badge. Contacting support needs an
 * email, and a verified one when the setting asks for it; otherwise a save-account flow runs first
 * and its completion opens the contact screen.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.StringRes;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.RecyclerItemClickListener;
import com.lanravo.util.LanravoStyleManager;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpFragment extends ThemeableFragment implements LanravoModule.SaveAccountFlowListener {
    public static final String HELP = "HELP";
    private User mUser;
    /**
     * True only when the settings map holds EMAIL_REQUIRED with the exact value "TRUE"; then
     * contacting support also needs a verified email.
     */
    private boolean mEmailRequired;
    private LanravoUserPreferences mUserPrefs;
    private LanravoPreferences mPrefs;
    private View mView;
    private AccountMenuRecyclerAdapter recyclerAdapter;
    /**
     * FAQ page title to open on the next showFAQ call; it is cleared once used, so it applies a
     * single time.
     */
    private String initialFAQSection;
    private LanravoApi lanravoApi;
    /**
     * Set once the menu has been built, either in onCreateView or after the user fetch in
     * onResume. onResume reads it to decide whether to build the menu and, if the fetch fails,
     * whether to leave the screen.
     */
    private boolean mDidSetupUIOnCreate;
    /**
     * Kept so that a rebuild can remove the previous listener before adding a new one. Without
     * this, each rebuild would stack another listener and one tap would select an item several
     * times.
     */
    private RecyclerView.OnItemTouchListener mItemTouchListener;
    public final static String IMAGE_GAME_TAG = "game_image_url";
    public final static String NAVIGATOR = "navigator";

    public final static String EMAIL_REQUIRED = "email.verified.required.contactUs";

    private LanravoModule.SaveAccountFlowListener mSaveAccountFlowListener = this;

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_help);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mUser = LanravoUserPreferences.instance(activity).getUser();
        mUserPrefs = LanravoUserPreferences.instance(activity);
        mPrefs = LanravoPreferences.instance(activity);
        Map<String, String> settings = mPrefs.getSettings();
        // The key check comes first so equals never runs on a missing value. The comparison is
        // case sensitive, so "true" in lower case counts as false.
        mEmailRequired = settings.containsKey(EMAIL_REQUIRED) && settings.get(EMAIL_REQUIRED).equals("TRUE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_help, container, false);

        setupBackground(mView, R.id.help_center_screen);

        // Without a cached user the menu is left unbuilt here, and onResume builds it once the API
        // returns a user.
        if (mUser != null) {
            mDidSetupUIOnCreate = true;
            setupHelpMenuRecycler();
            updateSupportMessageState();
        }

        return mView;
    }

    /**
     * Sets the list background to the theme's primary color at tertiary opacity. It wires a touch
     * listener that darkens an item's gradient on press and restores the normal gradient on click
     * or when the touch slides out. It may run more than once, and each run replaces the adapter
     * and the listener.
     */
    private void setupHelpMenuRecycler() {


        final RecyclerView recyclerView = byId(mView, R.id.help_menu_recycler);
        recyclerView.setBackgroundColor(LanravoStyleManager.applyOpacityToHexColor(
                ThemeStyleManager.getViewPrimaryColor(), ThemeStyleManager.getOpacityTertiary()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        final List<Pair<Integer, Integer>> menuItemsList = getMenuItemsList();
        recyclerAdapter = new AccountMenuRecyclerAdapter(getContext(), menuItemsList);

        recyclerView.setAdapter(recyclerAdapter);

        if (mItemTouchListener != null) {
            recyclerView.removeOnItemTouchListener(mItemTouchListener);
        }
        mItemTouchListener = new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.BaseItemClickListener() {


            @Override
            public void onTouchDown(View view, int position) {
                setButtonGradient(view, ThemeStyleManager.getDarkenedBtnGradientTwo());
            }

            @Override
            public void onItemClick(View view, int position) {
                // The menu list captured at build time bounds the position, so a position past its
                // end is ignored.
                if (position < menuItemsList.size()) {
                    Integer titleResId = menuItemsList.get(position).first;

                    if (titleResId == null) return;
                    onHelpItemSelected(titleResId);

                    // The normal gradient is restored only after the selection handler has run,
                    // undoing the darker pressed look.
                    setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo());

                }
            }

            @Override
            public void isSwipeOutside(View view, int position) {

                setButtonGradient(view, ThemeStyleManager.getBtnGradientTwo());

            }
        });
        recyclerView.addOnItemTouchListener(mItemTouchListener);

    }

    /**
     * Does nothing when the theme supplies no gradient, which leaves the item's current background
     * in place.
     */
    private void setButtonGradient(View view, GradientDrawable btnGradientTwo) {

        if (btnGradientTwo == null) return;

        LinearLayout linearLayout = byId(view, R.id.account_item_background_container);
        linearLayout.setBackground(btnGradientTwo);

    }

    /**
     * The order fixes the menu positions: reset tutorial; the game tutorial only when the settings
     * hold "tutorial_image_url"; FAQ; contact; and support messages only when the user allows
     * them. With neither optional row, contact sits at position 2; with both, there are five rows
     * and contact sits at position 3.
     */
    private List<Pair<Integer, Integer>> getMenuItemsList() {

        List<Pair<Integer, Integer>> menuItemsList = new ArrayList<>();

        menuItemsList.add(new Pair<>(R.string.skz_help_reset_tutorial, R.drawable.ic_help_reset_tutorial));

        if (mPrefs.getSettings().containsKey("tutorial_image_url")) {
            menuItemsList.add(new Pair<>(R.string.skz_help_game_tutorial, R.drawable.ic_help_game_tutorial));
        }
        menuItemsList.add(new Pair<>(R.string.skz_help_faq, R.drawable.ic_help_faqs));
        menuItemsList.add(new Pair<>(R.string.skz_help_contact, R.drawable.ic_help_contact_us));

        if (mUser != null && mUser.shouldShowSupportMessages()) {
            menuItemsList.add(new Pair<>(R.string.skz_help_support_messages, R.drawable.ic_help_speech_bubble));
        }

        return menuItemsList;
    }


    /**
     * Dispatches on the title string resource, the only identifier the menu pairs carry; an id
     * that matches none of these does nothing.
     */
    private void onHelpItemSelected(@StringRes int itemId) {
        if (itemId == R.string.skz_help_reset_tutorial) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: MENU_RESET_TUTORIALS"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_RESET_TUTORIALS");

            resetTutorial();
        } else if (itemId == R.string.skz_help_game_tutorial) {
            showGameTutorial();
        } else if (itemId == R.string.skz_help_faq) {
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: MENU_FAQs"));
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("MENU_FAQs");

            showFAQ();
        } else if (itemId == R.string.skz_help_contact) {
            contactLanravo();
        } else if (itemId == R.string.skz_help_support_messages) {
            showSupportMessages();
        }
    }


    /**
     * Clears the seen flags for the store, tickets (in both the user and the global preferences),
     * trophies, leaderboards and staff refund. It then confirms with a dialog and sends
     * "ResetBasicTutorials" to the React Native side.
     */
    private void resetTutorial() {
        mUserPrefs.setSeenStoreTutorial(false);
        mUserPrefs.setSeenTicketz(false);
        mPrefs.setSeenTicketz(false);
        mUserPrefs.setSeenTrophies(false);
        mUserPrefs.setSeenLeaderboards(false);
        mUserPrefs.setSeenStaffRefund(false);
        GeneralAlertDialog.newInstance(R.string.skz_help_reset_tutorial_successful, false,
                true, false
        ).show(getFragmentManager());

        HomeActivity.emitRCTDeviceEvent("ResetBasicTutorials");
    }

    private void contactLanravo() {

        // Reloads the user from preferences, which onResume's fetch may have updated since
        // onAttach.
        mUser = LanravoUserPreferences.instance(getActivity()).getUser();

        // Contact is blocked when the email is empty, or when verification is required and the
        // email is not yet verified.
        if (TextUtils.isEmpty(mUser.getEmail()) || (mEmailRequired && !mUser.isEmailVerified())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.skz_contact_us_account_required)
                    .setMessage(R.string.skz_contact_us_account_required_prompt)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("Next", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();

                    // Default navigator name; it is replaced by the NAVIGATOR argument when the
                    // fragment was given one.
                    String navigator = "LanravoSDK";

                    if (getArguments() != null && getArguments().containsKey(NAVIGATOR)) {
                        navigator = getArguments().getString(NAVIGATOR);
                    }

                    WritableMap dateOfBirthProps = Arguments.createMap();

                    dateOfBirthProps.putInt("minimumAge", 13);
                    dateOfBirthProps.putString("titleText", "Enter Your Date of Birth");
                    dateOfBirthProps.putString("navigator", navigator);


                    WritableMap emailVerify = Arguments.createMap();
                    emailVerify.putBoolean("shouldShowNavigation", true);
                    emailVerify.putBoolean("shouldShowOTANavBar", true);
                    emailVerify.putBoolean("shouldCheckEmail", true);
                    emailVerify.putBoolean("userDeposit", false);
                    emailVerify.putBoolean("inPurchaseVCFlow", false);
                    emailVerify.putString("navigator", navigator);


                    WritableMap accountSetup = Arguments.createMap();
                    accountSetup.putBoolean("shouldCheckEmailVerify", true);
                    accountSetup.putBoolean("shouldShowOTANavBar", true);
                    accountSetup.putString("navigator", navigator);

                    // This fragment is popped before the flow starts, so completion is handled
                    // through HomeActivity in invokeCompletion rather than through this screen's
                    // navigation.
                    getActivity().getSupportFragmentManager().popBackStack();

                    // Passes the prop maps for the date-of-birth, email-verification and
                    // account-setup steps, with this fragment as the listener that is told of
                    // completion.
                    LanravoModule.displaySaveAccountFlow(dateOfBirthProps, emailVerify, accountSetup
                            , mSaveAccountFlowListener, 0);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {

	        // User has email and verified - move to contactUsFragment
            navigateTo(ContactUsFragment.newInstance());
        }
    }


    /**
     * Navigates through the static home activity because this fragment was already popped off the
     * back stack when the save-account flow began.
     */
    @Override
    public void invokeCompletion() {

        // On Lanravo SDK completion - open contactUsFragment
        HomeActivity.getHomeActivity().navigateTo(ContactUsFragment.newInstance());

    }

    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        return new Callback<TournamentCategory[]>() {

            @Override
            public void success(TournamentCategory[] tournamentCategories, Response response) {

                int minZFee = Integer.MAX_VALUE;


                for (TournamentCategory category : tournamentCategories) {
                    if (category.getType().equalsIgnoreCase("Z")) {
                        for (Tournament tournament: category.getTournaments()) {
                            int fee = tournament.getZFee();
                            if (fee < minZFee) {
                                minZFee = fee;
                            }
                        }
                    }
                }

                hideProgressModal();
            }

            @Override
            public void failure(RetrofitError error) {
                hideProgressModal();
            }
        };
    }


    private void getTournaments() {

        showProgressModal();
        lanravoApi = LanravoApplicationDelegate.getApiClient().api();

        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    /**
     * Hands the pending section to the new FAQ screen once and clears it, so later FAQ taps open
     * the default page and the next resume does not reopen the FAQ.
     */
    private void showFAQ() {
        FAQFragment faqFragment = new FAQFragment();
        if (initialFAQSection != null) {
            faqFragment.setInitialPageTitle(initialFAQSection);
            initialFAQSection = null;
        }

        faqFragment.setTargetFragment(this, 0);
        navigateTo(faqFragment);
    }

    private void showGameTutorial() {
        DialogFragment pregame = new GameTutorialFragment();

        Bundle bundle = new Bundle();
        // The image URL comes from the same setting that decides whether the game tutorial row
        // exists. HELP marks the tutorial as opened from this menu.
        bundle.putString(GameTutorialFragment.PREGAME_TUTORIAL_IMAGE_URL, mPrefs.getSettings().get("tutorial_image_url"));
        bundle.putBoolean(HELP, true);
        pregame.setArguments(bundle);
        pregame.show(getFragmentManager(), IMAGE_GAME_TAG);
    }

    private void showSupportMessages() {
        navigateTo(SupportMessagesFragment.newInstance());
    }

    /**
     * The badge shows the unread count when the user allows support messages and 0 otherwise. It
     * needs recyclerAdapter, and each call shown here follows setupHelpMenuRecycler.
     */
    private void updateSupportMessageState() {
        int pendingSupportCount = 0;
        if (mUser != null && mUser.shouldShowSupportMessages()) {
            pendingSupportCount = LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages();
        } // else pendingSupportCount=0, which will make the badge invisible

        // Update the count (which may be zero and make the badge invisible).
        recyclerAdapter.updateBadgeCount(R.string.skz_help_support_messages, pendingSupportCount);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches the user on every resume; on success the user is saved to preferences before the
        // menu is compared and refreshed.
        LanravoApplicationDelegate.getApiClient().user().getUser(new Callback<User>() {
            @Override
            public void success(User user, Response response) {

                LanravoUserPreferences.instance(getActivity()).updateUser(user);

                // The check below reads oldUser only when the menu was already built. That happens
                // in onCreateView only with a non-null user, or here after a successful fetch.
                User oldUser = mUser;
                mUser = user;

                // If UI was not setup on "onCreateView" or if the support message visibility flag changed
                // then setup the recycler view.
                if (!mDidSetupUIOnCreate || oldUser.shouldShowSupportMessages() != mUser.shouldShowSupportMessages()) {
                    ContraUtils.log(getClass().getSimpleName(), "d", "Setting up UI in the onResume instead");
                    mDidSetupUIOnCreate = true;
                    setupHelpMenuRecycler();
                }

                // Update the support messages badge visibility and count
                updateSupportMessageState();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the menu stays as it was if it was built; otherwise the screen is
                // popped.
                if (!mDidSetupUIOnCreate) {
                    // The view was never set up, so go back instead of showing an empty screen.
                    getFragmentManager().popBackStack();
                }
            }
        });

        // Opens the FAQ right away when setInitialFAQSection supplied a section, without waiting
        // for the user fetch to finish.
        if (initialFAQSection != null) {
            showFAQ();
        }
    }


    /**
     * When set before the fragment resumes, onResume opens the FAQ at this page; otherwise the
     * next FAQ tap uses it.
     */
    public void setInitialFAQSection(String faqSection) {
        initialFAQSection = faqSection;
    }

    interface ContactLanraVoListener {
        void onContactLanraVo();
    }

}
