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
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.RecyclerViewFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialogType;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Trophy;
import com.lanravo.model.User;
import com.lanravo.model.UserProfile;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.trophies.TrophyAdapter;
import com.lanravo.util.AutoResizeTextView;
import com.lanravo.util.ContraUtils;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists another user's earned trophies. It marks those the current user has also claimed, by their
 * positions in that list.
 */
public class GeneralTrophiesFragment extends RecyclerViewFragment {

    public static final String USER_ID = ".userID";

    private ImageView mAvatar;
    private AutoResizeTextView mUserName;
    private ProgressBar trophiesProgress;
    private FontTextView progressLbl;
    private UserApi mUserApi;

    private String MY_TROPHIES = "mytrophies";
    private String INDEX_OF_OTHER_TROPHIES = "othertrophies";
    private User user;
    private Trophy[] mOtherUserTrophies;
    private int[] mIndexOfOtherTrophies;
    private String mOtherUserId;
    private UserProfile mUserProfile;
    private ArrayList<String> mOtherUserEarnedTrophyIds;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.skz_trophies_title);

        // initialize the array list to hold the ids of other user's earned trophies
        mOtherUserEarnedTrophyIds = new ArrayList<>();

        // get Trophies state
        if (savedInstanceState != null && savedInstanceState.containsKey(MY_TROPHIES)) {
            Parcelable[] savedTrophies = savedInstanceState.getParcelableArray(MY_TROPHIES);
            mOtherUserTrophies = Arrays.copyOf(savedTrophies, savedTrophies.length, Trophy[].class);
            mIndexOfOtherTrophies = savedInstanceState.getIntArray(INDEX_OF_OTHER_TROPHIES);
            mOtherUserId = savedInstanceState.getString(USER_ID);

            setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
        } else {
            getTrophies();
        }

        // get a separately reference to UserProfile to access 'name' & 'trophies_total' if it is to be displayed
        checkUserProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the other user's id passed into this fragment as argument.
        if (getArguments() != null && getArguments().containsKey(USER_ID)) {
            mOtherUserId = getArguments().getString(USER_ID);

            // retrieve the user object (shall be my profile) from preference
            user = LanravoUserPreferences.instance(getActivity()).getUser();
        } else {
            ContraUtils.log(getClass().getSimpleName(), "d", "Existing USER_ID must be guaranteed!");
        }

        // set up the api client
        ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        mUserApi = apiClient.user();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(USER_ID, mOtherUserId);
        // the indexes are set only once both trophy lists have loaded
        if (mOtherUserTrophies != null && mIndexOfOtherTrophies != null) {
            outState.putParcelableArray(MY_TROPHIES, mOtherUserTrophies);
            outState.putIntArray(INDEX_OF_OTHER_TROPHIES, mIndexOfOtherTrophies);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.skz_fragment_trophies_for_other_user, container, false);

        ImageView trophiesBg = byId(rootView, R.id.skz_trophy_bg);
        Picasso.get().load(R.drawable.bg_app).fit().into(trophiesBg);

        trophiesProgress = byId(rootView, R.id.skz_trophy_progressbar);
        progressLbl = byId(rootView, R.id.skz_trophy_progress_lbl);

        mAvatar = byId(rootView, R.id.skz_trophies_other_user_avatar);
        mUserName = byId(rootView, R.id.skz_trophies_other_user_name);
        mUserName.setMinTextSize(80f);

        setRecyclerView(byId(rootView, R.id.skz_trophy_recyclerview));
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));

        return rootView;
    }

    /**
     * get the userProfile object if it doesn't exist
     */
    private void checkUserProfile() {
        // don't query the network in case the profile has been retrieved previously
        if (mUserProfile != null) return;

        ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        UserApi userApi = apiClient.user();
        userApi.getUserProfile(mOtherUserId, new retrofit.Callback<UserProfile>() {

            // Captured when the request starts. isAdded is checked again because the reply can
            // arrive after detach.
            final FragmentActivity activity = getActivity();

            @Override
            public void success(UserProfile userProfile, Response response) {
                if (activity != null && isAdded()) {
                    // store the user profile retrieved
                    mUserProfile = userProfile;
                    updateHeader();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ContraUtils.log(getClass().getSimpleName(), "d", "Error in getting profile for trophy-home of other user.");
            }
        });
    }

    /**
     * return only the claimed trophies
     */
    private Trophy[] filterEarnedTrophies(Trophy[] trophies) {
        // add the earned trophies to this list
        List<Trophy> earnedTrophies = new ArrayList<Trophy>();

        // Ids are appended in the same order as the returned array. Position i in
        // mOtherUserEarnedTrophyIds matches mOtherUserTrophies[i], which filterIndexOfEarned
        // relies on. Unclaimed trophies are dropped, so an empty or all-unclaimed input gives an
        // empty array.
        for (Trophy _trophy : trophies) {
            if (_trophy.isClaimed()) {
                earnedTrophies.add(_trophy);
                // add the id of each earned trophy to the list
                mOtherUserEarnedTrophyIds.add(_trophy.getId());
            }
        }

        return earnedTrophies.toArray(new Trophy[earnedTrophies.size()]);
    }

    private void filterIndexOfEarned(Trophy[] myTrophies) {
        // convert from array to list so as to use 'indexOf'
        List<Trophy> lstOfAllTrophies = Arrays.asList(myTrophies);
        List<Integer> lstIndexOfEarnedTrophies = new ArrayList<Integer>();

        for (Trophy _trophy : lstOfAllTrophies) {
            if (_trophy.isClaimed()) {
                int indexInOtherTrophies = mOtherUserEarnedTrophyIds.indexOf(_trophy.getId());

                // if the id of this trophy already exists
                if (indexInOtherTrophies != -1) {
                    lstIndexOfEarnedTrophies.add(indexInOtherTrophies);
                }
            }
        }

        int[] indexOfEarned = new int[lstIndexOfEarnedTrophies.size()];
        for (int i = 0; i < indexOfEarned.length; i++) {
            indexOfEarned[i] = lstIndexOfEarnedTrophies.get(i);
        }
        mIndexOfOtherTrophies = indexOfEarned;
    }

    /**
     * get other's trophies
     */
    private void getTrophies() {
        // show progress dialog
        ProgressModalDialog.show(getFragmentManager());

        // request call to 'userid' mytrophy to get trophies for a specified user
        mUserApi.getTrophies(mOtherUserId, new Callback<Trophy[]>() {

            final FragmentActivity activity = getActivity();
            // Kept so the modal and alerts can still be handled after detach, when
            // getFragmentManager() no longer returns a manager.
            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] result, Response response) {
                if (activity != null && isAdded()) {
                    mOtherUserTrophies = filterEarnedTrophies(result);

                    // call another api to get trophies for myself so as to mark those that have been earned by me among others earned
                    updateMyTrophies(activity);
                } else {
                    ProgressModalDialog.dismiss(fragmentManager);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // close progress dialog
                ProgressModalDialog.dismiss(fragmentManager);

                if (activity != null && isAdded()) {
                    // error message to be displayed with an option for user to retry
                    GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            // exit dialog and retry getting trophies
                            dialog.dismiss();
                            // Retrying also calls checkUserProfile. That call does nothing once
                            // the profile has loaded.
                            getTrophies();
                            checkUserProfile();
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) {
                        }
                    };
                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                    GeneralAlertDialog.setListener(listener);
                    dialog.show(fragmentManager);
                }
            }
        });
    }

    /**
     * set data
     */
    private void updateHeader() {
        // set data
        int iTrophyEarned = mUserProfile.getTrophiesEarned();
        int iTrophyTotal = mUserProfile.getTrophiesTotal();

        // avatar present or absent
        Picasso.get().load(mUserProfile.getAvatarUrl()).fit().into(mAvatar);
        mUserName.setText(mUserProfile.getUsername());

        // Example: 3 of 12 earned gives 25. With 0 of 0, the float division yields NaN, which the
        // int cast turns into 0.
        trophiesProgress.setProgress((int) (((float) iTrophyEarned / (float) iTrophyTotal) * 100));
        progressLbl.setText(String.format(getString(R.string.skz_progressbar_format), iTrophyEarned, iTrophyTotal));
    }

    /**
     * Make network call to get trophies for myself
     */
    private void updateMyTrophies(final FragmentActivity activity) {
        // Called only from getTrophies' success, after mOtherUserTrophies is set.
        mUserApi.getTrophies(user.getId(), new Callback<Trophy[]>() {

            final FragmentManager fragmentManager = getFragmentManager();

            @Override
            public void success(Trophy[] result, Response response) {
                // close progress dialog
                ProgressModalDialog.dismiss(fragmentManager);

                if (activity != null && isAdded()) {
                    // calculate the indexes of my earned trophies among the other user's earned trophies
                    filterIndexOfEarned(result);

                    // set the adapter & display
                    setAdapter(new TrophyAdapter(getActivity(), mOtherUserTrophies, mIndexOfOtherTrophies));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // close progress dialog
                ProgressModalDialog.dismiss(fragmentManager);

                if (activity != null && isAdded()) {
                    // when network failure occurs fetching user's trophies
                    GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {

                        @Override
                        public void onDialogPositiveClick(DialogFragment dialog) {
                            // close dialog & retry fetching my trophies
                            dialog.dismiss();
                            // Retries only this second request. The other user's list from the
                            // first request is kept.
                            updateMyTrophies(activity);

                            // refresh profile
                            checkUserProfile();
                        }

                        @Override
                        public void onDialogNegativeClick(DialogFragment dialog) { }
                    };

                    GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
                    GeneralAlertDialog.setListener(listener);
                    dialog.show(fragmentManager);
                }
            }
        });
    }
}
