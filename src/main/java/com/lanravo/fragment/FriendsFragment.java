/*
 * Shows a friend-invitation screen. Once the activity exists, it loads stored preferences and the
 * current user, shows a progress modal and requests that user's invitation. The callback then
 * either fills the reward and text views or pops the back stack. A failed request falls back to
 * the invitation last saved in preferences, which each successful display refreshes. Tapping the
 * invite button shares the invitation's message text through a system chooser, and detaching hides
 * any progress modal still showing.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.ApiClient;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.FriendInvitation;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;

import java.text.DecimalFormat;

import retrofit.LanravoError;

public class FriendsFragment extends ThemeableFragment implements View.OnClickListener {
    private static final String ARG_SEEN = ".seenInvite";

    private FontButton inviteButton;
    private FriendInvitation friendInvitation;
    private TextView rewardValue;
    private UserApi userApi;
    private View rootView;

    private LanravoPreferences prefs;
    private User user;

    /**
     * Builds the callback for the invitation request. Each path ends by showing the screen or
     * popping the back stack, and checks isAdded before touching views or the activity.
     */
    private LanravoCallback<FriendInvitation> getFriendInviteCallback() {
        return new LanravoCallback<FriendInvitation>(this.getActivity()) {
            @Override
            public void failure(LanravoError lanravoError) {
                // The modal is hidden before the isAdded check, so it closes even when the
                // fragment has already left its activity.
                hideProgressModal();

                if (!isAdded()) {
                    return;
                }

                // On failure, the invitation saved by an earlier successful display is reused; the
                // screen closes only when none is stored.
                if (prefs != null) {
                    friendInvitation = prefs.getFriendInvitation();

                    if (friendInvitation != null) {
                        setupScreenForFriendInvite();
                        return;
                    }
                }

                // no invitation available, go back
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void success(FriendInvitation friendInvite) {
                // The result is kept even when the fragment is no longer added; in that case the
                // modal is left for onDetach to hide.
                friendInvitation = friendInvite;

                if (!isAdded()) {
                    return;
                }

                hideProgressModal();
                if (friendInvitation != null) {
                    setupScreenForFriendInvite();
                } else {
                    // no invitation available, go back
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        };
    }

    /**
     * The flag is written into the bundle after the bundle is attached, so it still lands in the
     * fragment's arguments.
     */
    public static FriendsFragment newInstance(boolean seenInvite) {
        FriendsFragment fragment = new FriendsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fragment.getArguments().putBoolean(ARG_SEEN, seenInvite);
        return fragment;
    }

    private void setupScreenForFriendInvite() {
        if (!isAdded()) {
            return;
        }

        // The pattern has no minimum integer digits and no grouping separator, so 5 gives "$5.00",
        // 0.5 gives "$.50" and 1234.5 gives "$1234.50".
        String formattedFriendInvitationDollarAmount = new DecimalFormat("$##.00").format(friendInvitation.getSenderAmount());
        rewardValue.setText(formattedFriendInvitationDollarAmount);

        FontTextView field = byId(rootView, R.id.in_bonus_cash);
        String string = getString(R.string.skz_friend_invitation_in_bonus_cash);
        if (null != field) {
            field.setText(string);
        }

        field = byId(rootView, R.id.description);
        string = this.getString(R.string.skz_friend_invitation_for_each_friend);
        if (null != field) {
            field.setText(string);
        }

        // Save the friendinvite so when the user comes back we have it
        if (prefs != null) {
            prefs.saveFriendInvitation(friendInvitation);
        }

    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_friends);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Preferences and the user are loaded before the request because the user id goes into it
        // and the failure callback reads prefs.
        prefs = LanravoPreferences.instance(this.getActivity());

        ApiClient apiClient = LanravoApplicationDelegate.getApiClient();
        user = LanravoUserPreferences.instance(this.getActivity().getBaseContext()).getUser();

        // build out API
        userApi = apiClient.user();

        // The modal stays up until the callback or onDetach hides it.
        showProgressModal();

        userApi.getFriendInvitation(user.getId(), getFriendInviteCallback());
    }

    @Override
    public void onClick(View view) {

        // Before the invitation has loaded, or when none exists, a tap does nothing.
        if (friendInvitation != null) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, friendInvitation.getImessage());
            safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(this, Intent.createChooser(sendIntent, this.getString(R.string.skz_capture_age_prompt_your)));
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_friends_invitation, container, false);
        inviteButton = rootView.findViewById(R.id.inviteButton);
        rewardValue = rootView.findViewById(R.id.rewardValue);

        // We have to add a click listener to the button
        inviteButton.setOnClickListener(this);

        if (rootView != null) {
            setupBackground(rootView, R.id.fragment_friends_invitation_background);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hideProgressModal();
    }

    /**
     * Writes a debug log line, then starts the given intent from the fragment; a null intent is
     * ignored.
     */
    public static void safedk_Fragment_startActivity_d519b2d71bdac81b1d20f350086c68e6(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        fragment.startActivity(intent);
    }
}
