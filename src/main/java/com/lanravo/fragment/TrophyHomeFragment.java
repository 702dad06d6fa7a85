/*
 * Shows a user's trophies in two tabs, unclaimed and claimed, under a header bar that shows earned
 * against total trophies, and lets the signed-in user claim awarded trophies. onCreate picks whose
 * trophies to show, from an argument or the stored user. onActivityCreated then either restores
 * the array saved by onSaveInstanceState or fetches it with awarded trophies moved first, and in
 * both cases fetches the profile for the header. The trophyItems array is the shared state: the
 * tab buttons, claims and the tutorial all read it, and each filter builds a new adapter from it.
 * A claim goes through onTrophyClaim, whose success opens a dialog, and onTrophyClaimClicked then
 * merges the returned trophy into the array.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.TrophyClaimedDialog;
import com.lanravo.fragment.dialog.TrophyTutorialDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.trophies.TrophyTutorialListener;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ContraUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.LanravoError;

public class TrophyHomeFragment extends RecyclerViewFragment implements BackStackMonitor, TrophyAdapter.OnTrophyClickListener, TrophyClaimListener, TrophyTutorialListener {

    private FontTextView progressLbl;
    private ProgressBar trophiesProgress;

    private TrophyAdapter trophiesItemAdapter;

    private FontButton upcomingBtn;
    private FontButton completedBtn;

    /**
     * Full trophy list for the user, with awarded ones first after a fetch. It is null until it is
     * loaded or restored, which the tab buttons check before filtering.
     */
    private Trophy[] trophyItems;
    private UserProfile userProfile;

    private LanravoUserPreferences prefs;
    /**
     * Bundle keys. USER_ID is used both in the fragment arguments and in the saved state.
     */
    private static final String USER_ID = ".userID";
    private static final String TROPHIES = ".userTrophies";

    private User user;

    private String userId;

    /**
     * Builds a fresh adapter from trophyItems on each call. true keeps trophies whose state is
     * CLAIMED in any letter case, and false keeps every other state, including AWARDED. For
     * example, states AWARDED, CLAIMED and some state X with false yield AWARDED and X.
     */
    private void filterTrophiesCollectionByClaimState(boolean areTrophiesClaimed) {
        List<Trophy> filteredTrophyList = new ArrayList<>();

        for (Trophy trophy : trophyItems) {
            boolean isTrophyClaimed = trophy.getState().equalsIgnoreCase("CLAIMED");
            if (areTrophiesClaimed == isTrophyClaimed) {
                filteredTrophyList.add(trophy);
            }
        }

        final Trophy[] filteredTrophies = new Trophy[filteredTrophyList.size()];
        filteredTrophyList.toArray(filteredTrophies);

        trophiesItemAdapter = new TrophyAdapter(getActivity(), filteredTrophies, this);
        setAdapter(trophiesItemAdapter);

    }

    private void getUserProfile() {
        // The profile only feeds the header. A failure changes nothing, so the header keeps its
        // previous values.
        LanravoApplicationDelegate.getApiClient().user().getUserProfile(userId, new LanravoCallback<UserProfile>(getActivity()) {
            @Override public void success(UserProfile profile) {
                userProfile = profile;
                updateHeader();
            }

            @Override public void failure(LanravoError lanravoError) {
            }
        });
    }

    /**
     * True when at least one trophy has the state AWARDED; an empty array gives false.
     */
    private boolean hasAvailableTrophiesCollection() {
        Trophy[] trophies = trophyItems;
        for (Trophy trophy : trophies) {
            if (trophy.getState().equalsIgnoreCase("AWARDED")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserting each awarded trophy at index 0 puts the awarded ones first in reverse order of
     * arrival, while the others keep their order: A1, U, A2 becomes A2, A1, U.
     */
    private Trophy[] moveAwardedTrophiesTop(Trophy[] originalTrophies) {
        List<Trophy> trophyCollection = new ArrayList<>();
        for (Trophy trophy : originalTrophies) {
            if (trophy.getState().equalsIgnoreCase("AWARDED")) {
                trophyCollection.add(0, trophy);
            } else {
                trophyCollection.add(trophy);
            }
        }

        final Trophy[] reorderedTrophies = new Trophy[trophyCollection.size()];
        trophyCollection.toArray(reorderedTrophies);
        return reorderedTrophies;
    }

    /**
     * Swaps in the given object for any entry whose id matches, ignoring case, and assigns a new
     * array. If no id matches, the contents stay the same.
     */
    private void updateClaimedTrophy(Trophy claimedTrophy) {
        List<Trophy> trophyCollection = new ArrayList<Trophy>();
        for (Trophy trophy : trophyItems) {
            if (trophy.getId().equalsIgnoreCase(claimedTrophy.getId())) {
                trophyCollection.add(claimedTrophy);
            } else {
                trophyCollection.add(trophy);
            }
        }
        trophyItems = new Trophy[trophyCollection.size()];
        trophyCollection.toArray(trophyItems);
    }

    private void updateHeader() {
        final int trophiesEarned = userProfile.getTrophiesEarned();
        final int totalTrophies = userProfile.getTrophiesTotal();

        // The float cast stops integer division from truncating to zero. For example, 3 of 12
        // gives 25.0, the bar gets 25 and the label reads 3/12.
        float progress = ((float) trophiesEarned / (float) totalTrophies) * 100;

        trophiesProgress.setProgress((int) progress);
        progressLbl.setText(trophiesEarned + "/" + totalTrophies);
    }

    @Override public String getTitle() {
        return "TROPHY";
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.skz_trophies_title);
        // With a saved list, the trophies, the user id and the adapter come from the bundle, and
        // no progress dialog or fetch runs.
        if (savedInstanceState != null && savedInstanceState.containsKey(TROPHIES)) {
            Parcelable[] savedTrophies = savedInstanceState.getParcelableArray(TROPHIES);
            // getParcelableArray returns Parcelable[], so copyOf with Trophy[].class produces an
            // array of the correct element type.
            trophyItems = Arrays.copyOf(savedTrophies, savedTrophies.length, Trophy[].class);
            userId = savedInstanceState.getString(USER_ID);
            setAdapter(new TrophyAdapter(getActivity(), savedInstanceState, this));
        } else {

            ProgressModalDialog.show(getFragmentManager());
            // The manager and activity are captured before the async call, so the callbacks use
            // these instances when the response arrives.
            final FragmentManager fragmentManager = getFragmentManager();
            final FragmentActivity activity = getActivity();

            LanravoApplicationDelegate.getApiClient().user().getTrophies(userId, new LanravoCallback<Trophy[]>(activity) {
                @Override public void success(Trophy[] thisTrophyItems) {
                    ProgressModalDialog.dismiss(fragmentManager);
                    //put awarded item on the top
                    trophyItems = moveAwardedTrophiesTop(thisTrophyItems);

                    // After a fetch the unclaimed tab is shown, which matches the upcoming button
                    // selected in onCreateView.
                    filterTrophiesCollectionByClaimState(false);

                    // Display the tutorial
                    if (!prefs.hasSeenTrophies() && hasAvailableTrophiesCollection()) {
                        final DialogFragment tutorial = TrophyTutorialDialog.newInstance();
                        tutorial.setTargetFragment(TrophyHomeFragment.this, 0);
                        tutorial.show(fragmentManager, "tutorial");
                    }
                }

                @Override public void failure(LanravoError lanravoError) {
                    ProgressModalDialog.dismiss(fragmentManager);
                }
            });
        }

        // Runs on both branches, so the header is refreshed from the server even after a restore.
        getUserProfile();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = LanravoUserPreferences.instance(getActivity());
        // A user id in the arguments shows that user's trophies; without one, the stored user is
        // used.
        if (getArguments() != null && getArguments().containsKey(USER_ID)) userId = getArguments().getString(USER_ID);
        else {
            user = prefs.getUser();
            userId = user.getId();
        }
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("trackEventForUser: TROPHIES_VIEW"));
        LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("TROPHIES_VIEW");
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.skz_fragment_trophy_home, container, false);

        ImageView trophyBg = byId(layout, R.id.skz_trophy_bg);
        Picasso.get().load(R.drawable.bg_app).fit().into(trophyBg);
        trophiesProgress = byId(layout, R.id.skz_trophy_progressbar);
        progressLbl = byId(layout, R.id.skz_trophy_progress_lbl);

        setRecyclerView(byId(layout, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        upcomingBtn = byIdWithClick(layout, R.id.UPCOMING, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (trophyItems != null) {
                    completedBtn.setSelected(false);
                    upcomingBtn.setSelected(true);
                    filterTrophiesCollectionByClaimState(false);
                }
            }
        });

        // The initial tab is upcoming, which matches the unclaimed list that a fetch shows first.
        upcomingBtn.setSelected(true);

        completedBtn = byIdWithClick(layout, R.id.COMPLETED, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (trophyItems != null) {
                    completedBtn.setSelected(true);
                    upcomingBtn.setSelected(false);
                    filterTrophiesCollectionByClaimState(true);
                }
            }
        });

        completedBtn.setSelected(false);

        return layout;
    }

    @Override public void onDetach() {
        super.onDetach();
        HomeActivity.emitRCTDeviceEvent("HomeScreenDidAppear");
    }

    @Override public boolean onBackPressed() {
        return false;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved until the list has loaded, so a restore before then fetches again.
        if (trophyItems != null) {
            outState.putParcelableArray(TROPHIES, trophyItems);
            outState.putString(USER_ID, userId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override public void onTrophyClaim(final Trophy trophy) {
        // A claim is sent only when the user on screen is the signed-in user and the trophy's
        // state is AWARDED; any other tap does nothing.
        if (userId.equalsIgnoreCase(prefs.getUser().getId()) && trophy.getState().equalsIgnoreCase("AWARDED")) {
            final UserApi userApi = LanravoApplicationDelegate.getApiClient().user();
            final Trophy req = Trophy.createClaimTrophy();
            final FragmentActivity activity = getActivity();
            final FragmentManager fragmentManager = getFragmentManager();

            ProgressModalDialog.show(fragmentManager);

            final String userId_ = userId;

            userApi.claimTrophy(userId_, trophy.getId(), req, new LanravoCallback<Trophy>(activity) {
                @Override public void success(Trophy claimedTrophy) {
                    ProgressModalDialog.dismiss(fragmentManager);
                    // Fetches the profile again so the header count includes the new claim. The
                    // dialog shown next gets the returned trophy and has this fragment as its
                    // target.
                    getUserProfile();

                    claimedTrophy.getState();

                    final DialogFragment dialog = TrophyClaimedDialog.newInstance(claimedTrophy);
                    dialog.setTargetFragment(TrophyHomeFragment.this, 0);
                    dialog.show(fragmentManager, "claimed");

                    // The stored unclaimed count drops by one for each successful claim.
                    prefs.decrementUnclaimedTrophiesCount();
                }

                @Override public void failure(LanravoError lanravoError) {
                    ProgressModalDialog.dismiss(fragmentManager);
                }
            });
        }
    }

    @Override public void onTrophyClaimClicked(Trophy trophy) {

        // Merges the claimed trophy into trophyItems and shows the unclaimed list again, which
        // drops the trophy if its new state is CLAIMED.
        LanravoModule.updateUser();
        updateClaimedTrophy(trophy);

        filterTrophiesCollectionByClaimState(false);
    }

    @Override public void onTrophyTutorialClicked() {
        Trophy[] trophies = trophyItems;
        // Relies on awarded trophies sitting first, so only index 0 is checked and claimed when it
        // is awarded; an empty list does nothing.
        if (trophies.length > 0 && trophies[0].getState().equalsIgnoreCase("AWARDED")) onTrophyClaim(trophyItems[0]);
    }

}
