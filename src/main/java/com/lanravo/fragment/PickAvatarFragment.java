/*
 * Lets the user pick a profile picture from the device's images and edit their username, then
 * sends both to the server and either notifies a listener or starts a first match. A picked image
 * has its EXIF orientation read, is loaded through Picasso into a Target, turned upright and kept
 * in mBitmap; the Next button writes it to a JPEG file and uploads it. The server callbacks chain:
 * a finished avatar upload sends the username update when the name changed, and either step then
 * requests tournament categories and launches the home screen with the cheapest one when
 * mStartGameOnFinish is set, or completes the flow otherwise. User, preferences and API clients
 * are filled in onAttach, before the view is built; the start-game flag must be set before the
 * view is created, because the background setup reads it.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.activity.WelcomeActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.Tournament;
import com.lanravo.model.TournamentCategory;
import com.lanravo.model.User;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ResizeCompressTransformation;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;
import com.lanravo.widget.FontEditText;
import com.lanravo.widget.FontTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class PickAvatarFragment extends OverlayDialogFragment
{
    /**
     * Keys for the arguments bundle filled by newInstance and read in onActivityCreated,
     * setupBackgroundView and onCreateView.
     */
    private static final String ARG_FULLSCREEN = ".fullscreen";
    private static final String ARG_BG_ID     = ".backgroundID";
    private static final String ARG_LAYOUT_ID = ".layoutID";

    /**
     * Request code for the image chooser; onActivityResult handles a result only when it carries
     * this code together with RESULT_OK.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int AVATAR_HEIGHT = 650;
    private static final String TAG = "PICK_AVATAR_FRAGMENT";

    private LanravoPreferences     lanravoPrefs;
    private LanravoUserPreferences mPrefs;
    /**
     * Set only when the target fragment implements PickAvatarListener; it stays null otherwise,
     * and completeFlow then skips the notification.
     */
    private PickAvatarListener    mListener;

    /**
     * Replaced by the server's copy after a username update or a user refresh, and each of those
     * copies is also written to preferences.
     */
    private User   mUser;
    private UserApi mUserApi;
    private LanravoApi lanravoApi;

    private ImageView mAvatar;
    private Bitmap    mBitmap;

    /**
     * EXIF orientation of the last picked image, set by determineOrientation before the image load
     * starts and read by rotate when the bitmap arrives.
     */
    private int   mOrientation;
    private AccountAuthController mAuthController;

    /**
     * Cheapest tournament found in a category response; joinMatch serializes it into the home
     * screen intent.
     */
    private Tournament minCostTournament;

    private FontEditText mUsername;
    /**
     * Looked up from the root view when the username field is tapped or changes focus; the
     * back-key and editor-action listeners act only once it is non-null.
     */
    private View         mFooter;
    private String requestTransactionId = UUID.randomUUID().toString();

    // Determines if the fragment will start a game when it completes
    private boolean mStartGameOnFinish = false;

    /**
     * Layout and background are resource IDs; onCreateView inflates the layout, and the background
     * image is loaded only when no game starts on finish.
     */
    public static PickAvatarFragment newInstance(int layoutID, int backgroundID, boolean isFullscreen) {
        PickAvatarFragment fragment = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutID);
        args.putInt(ARG_BG_ID, backgroundID);
        args.putBoolean(ARG_FULLSCREEN, isFullscreen);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gets the user from the fragment's preferences and assigns it to 'mUser'
     * @param context the context to use for preferences
     */
    private void assignLanravoUserFields(Context context)
    {
        // Get reference to the user and their preferences for later
        lanravoPrefs = LanravoPreferences.instance(context);
        mPrefs = LanravoUserPreferences.instance(context);
        mUser  = mPrefs.getUser();
        mUserApi = LanravoApplicationDelegate.getApiClient().user();
        lanravoApi = LanravoApplicationDelegate.getApiClient().api();

        // Use the target fragment as listener if it implements the listener interface
        if (getTargetFragment() instanceof PickAvatarListener) {
            mListener = (PickAvatarListener) getTargetFragment();
        }
    }

    /**
     * The progress modal shown here stays up until the category callback launches the match, shows
     * the retry dialog or completes the flow.
     */
    private void beginFTUEMatch() {
        ProgressModalDialog.show(getFragmentManager());
        lanravoApi.getTournamentCategories(getTournamentCategoryCallback());
    }

    /**
     * Only the fullscreen form dismisses itself; in the other form the host keeps showing the
     * fragment and is told through the listener.
     */
    private void completeFlow() {
        if (isFullscreen()) {
            dismiss();
        }

        if (mListener != null) {
            mListener.onPickComplete(mUser);
        }
        LanravoModule.pushPlayerProfileOTA();
    }

    /**
     * Reads the orientation tag from the picked content, defaulting to ORIENTATION_NORMAL when the
     * tag is absent. If the resolver returns no stream, mOrientation keeps the value from an
     * earlier pick. On IOException an error dialog is shown, yet onActivityResult still goes on to
     * load the image.
     */
    private void determineOrientation(@NonNull Uri dataUri) {
        InputStream imageStream = null;

        //  Determine the orientation
        try {
            imageStream = getContext().getContentResolver().openInputStream(dataUri);
            if (imageStream != null) {
                ExifInterface exif = new ExifInterface(imageStream);
                // The stream is closed as soon as the EXIF data is parsed; the finally block
                // closes it again and ignores errors, so an exception at any step still releases
                // it.
                imageStream.close();
                mOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        }
        catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e,
                    "Failed to get photo orientation!");
            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).show(getFragmentManager());
        }
        finally {
            if (imageStream != null) {
                try { imageStream.close(); } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Success takes one of three paths, checked in order: a changed username, a game start, or a
     * plain refresh and completion.
     */
    private Callback<User> getAvatarCallback() {
        return new LanravoCallback<User>(getActivity()) {
            @Override
            public void failure(LanravoError error) {
                ProgressModalDialog.dismiss(getFragmentManager());
                GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).show(getFragmentManager());
            }

            @Override
            public void success(User user) {
                // A username change takes priority over starting a game; the username callback
                // checks mStartGameOnFinish itself, so the match still starts after the rename.
                if (hasUpdatedUsername()) {
                    updateUsername();
                }
                else if (mStartGameOnFinish) {
                    beginFTUEMatch();
                }
                else {
                    // The refresh runs in the background while completeFlow runs at once; the
                    // refresh callback dismisses the progress modal shown by uploadAvatar and
                    // stores the fresh user.
                    mUserApi.getUser(mUser.getId(), getUserCallback());
                    completeFlow();
                    LanravoModule.updateUser();
                }
            }
        };
    }

    @NonNull
    private Callback<TournamentCategory[]> getTournamentCategoryCallback() {
        // Activity and fragment manager are captured when the callback is built and reused by both
        // responses.
        FragmentActivity activity = getActivity();
        FragmentManager fm = getFragmentManager();
        return new Callback<TournamentCategory[]>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                ProgressModalDialog.dismiss(fm);

                // Positive builds a fresh callback and repeats the request, so the user can retry
                // as often as they like; negative gives up on the match and completes the flow.
                GeneralAlertDialog.NoticeDialogListener mListener = new GeneralAlertDialog.NoticeDialogListener() {

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        LanravoApplicationDelegate.getApiClient().api().getTournamentCategories(getTournamentCategoryCallback());
                    }

                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        completeFlow();
                    }
                };

                ContraUtils.log(getClass().getSimpleName(), "e",retrofitError.getMessage()+" "+retrofitError.getMessage());
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(retrofitError, retrofitError.getMessage());
                // The listener is registered through a static setter on GeneralAlertDialog, not on
                // the dialog instance.
                GeneralAlertDialog.setListener(mListener);
                dialog.show(activity.getSupportFragmentManager());
            }

            @Override
            public void success(TournamentCategory[] tournamentCategories, Response response) {
                // Scans only categories whose type equals "Z", ignoring case, and keeps the
                // tournament with the smallest Z fee; the strict less-than keeps the first of
                // equal fees, e.g. fees 5, 0, 0 select the second tournament.
                int min = Integer.MAX_VALUE;
                for(TournamentCategory tc : tournamentCategories){
                    if(tc.getType().equalsIgnoreCase("Z")){
                        for(Tournament t : tc.getTournaments()){
                            if(t.getZFee()<min) {
                                min = t.getZFee();
                                minCostTournament = t;
                            }
                        }
                    }
                }

                // With a tournament, joinMatch dismisses the progress modal and starts the home
                // screen; without one, the modal is dismissed here and the flow ends without a
                // match.
                if (minCostTournament != null) {
                    joinMatch();
                }
                else {
                    ProgressModalDialog.dismiss(fm);
                    ContraUtils.log(getClass().getSimpleName(), "e","Can't get Practice tournament!!!");
                    completeFlow();
                }
            }
        };
    }

    @NonNull
    private Callback<User> getUpdateUserCallback() {
        FragmentActivity activity = getActivity();
        FragmentManager fm = getFragmentManager();
        // The old name is read when the request is built, before mUser is replaced, so the auth
        // controller can map the old name to the new one.
        String oldUsername = mUser.getUsername();
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The auth controller is updated with the captured old name first, then mUser and
                // preferences take the server's version.
                mAuthController.updateUserName(oldUsername, user.getUsername());
                mUser = user;
                mPrefs.updateUser(mUser);

                if (mStartGameOnFinish) {
                    beginFTUEMatch();
                }
                else {
                    // Without a match, chat is disconnected, the progress modal closed and the
                    // user refreshed before the flow completes.
                    LanravoModule.disconnectChat();
                    ProgressModalDialog.dismiss(fm);
                    LanravoModule.updateUser();
                    completeFlow();

                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Any failure of the update is reported with the already-exists message, showing
                // only an OK button.
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(getString(R.string.skz_username_already_exists));
                GeneralAlertDialog.setShowCancelButton(false);
                GeneralAlertDialog.setShowOkButton(true);
                dialog.show(activity.getSupportFragmentManager());
                ProgressModalDialog.dismiss(fm);
            }
        };
    }

    /**
     * Refreshes the stored user after an avatar upload; both outcomes dismiss the progress modal,
     * and a failure only reports, leaving mUser and preferences as they were.
     */
    private Callback<User> getUserCallback() {
        FragmentManager fm = getFragmentManager();
        return new Callback<User>() {
            @Override
            public void failure(RetrofitError error) {
                GeneralAlertDialog.newInstance(R.string.skz_error_updating_user_information, false, true).show(fm);
                ContraUtils.log(getClass().getSimpleName(),"e","Failed to update user information after changing avatar");
                ProgressModalDialog.dismiss(fm);
            }

            @Override
            public void success(User user, Response response) {
                mUser = user;
                mPrefs.updateUser(user);
                ProgressModalDialog.dismiss(fm);
            }
        };
    }

    /**
     * Checks to see if the Avatar's mUsername has been updated.
     * @return true if the original mUsername and the current mUsername in the TextView are different,
     * return false otherwise.
     */
    private boolean hasUpdatedUsername() {
        // Exact, case-sensitive comparison without trimming, so "Sam" against "sam", or a trailing
        // space, counts as a change.
        String oldUsername = mUser.getUsername();
        String newUsername = mUsername.getText().toString();
        return !oldUsername.equals(newUsername);
    }

    /** Shows why the typed username can't be sent, if it is longer than 26 or shorter than 2. */
    private boolean showUsernameLengthError() {
        // Returning true means a dialog was shown and the caller should stop. Example: a
        // 27-character name shows the exceed-limit dialog, an empty or 1-character name shows the
        // too-short dialog, and 2 to 26 characters return false.
        int length = mUsername.getText().toString().length();
        if (length > 26) {
            GeneralAlertDialog.newInstance(R.string.skz_username_length_exceed_limit,false,true).show(getFragmentManager());
            return true;
        }
        if (length < 2) {
            GeneralAlertDialog.newInstance(R.string.skz_username_length_too_short,false,true).show(getFragmentManager());
            return true;
        }
        return false;
    }


    private void joinMatch() {
        // Nothing is started once the fragment has no activity.
        if (getActivity() == null) {
            return;
        }

        ProgressModalDialog.dismiss(getFragmentManager());

        Intent startFTUE = new Intent(getActivity(), HomeActivity.class);
        startFTUE.putExtra("BEGIN_FTUE_MATCH", true);
        // The tournament is passed as a JSON string under FTUE_TOURNAMENT, next to the flag that
        // asks the home screen to begin the match.
        startFTUE.putExtra("FTUE_TOURNAMENT", Lanravo.GSON.toJson(minCostTournament));
        safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(this, startFTUE);

        // Only a welcome-screen host is finished; any other host stays beneath the home screen.
        if (getActivity() instanceof WelcomeActivity) {
            getActivity().finish();
        }

        // Overrides the transition of the activity start just made, sliding the new screen in from
        // the right.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Maps the stored EXIF orientation to a rotation angle; any other value, such as a mirrored or
     * undefined orientation, returns the bitmap unchanged.
     */
    private Bitmap rotate(Bitmap b)
    {
        Bitmap result = b;

        switch(mOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                ContraUtils.log(TAG,"d","EXIF: rotating 90");
                result = rotateImage(b, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ContraUtils.log(TAG, "d", "EXIF: rotating 180");
                result = rotateImage(b, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ContraUtils.log(TAG, "d", "EXIF: rotating 270");
                result = rotateImage(b, 270);
                break;
        }

        return result;
    }

    /**
     * createBitmap applies the rotation matrix and returns a new bitmap whose sides swap for 90
     * and 270, e.g. 400x300 becomes 300x400; the filter flag smooths the resampling.
     */
    private Bitmap rotateImage(Bitmap b, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    private void setOnClickListeners(View fragView) {
        // Opens a chooser over ACTION_GET_CONTENT for any image type; the pick comes back through
        // onActivityResult with SELECT_PICTURE.
        byIdWithClick(fragView, R.id.skz_avatar_choose, v -> {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_SELECT_FROM_LIBRARY");
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            safedk_DialogFragment_startActivityForResult_57578c14a21f974104dfe9533858bc73(this,
                    Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        });

        byIdWithClick(fragView, R.id.skz_btn_next, v -> {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_EDIT_INFO_SUBMIT");

            // Next decides in priority order: upload a picked image, send a changed username, go
            // straight home when the skip preference is "YES", or else start the match or complete
            // the flow.
            if (mBitmap != null) {
                // If they selected a Bitmap, the username is going to be uploaded
                // when the server has finished receiving the avatar picture
                if (!hasUpdatedUsername() || !showUsernameLengthError()) {
                    uploadAvatar();
                }
            }
            else if (hasUpdatedUsername()) {
                // If they changed the username but didn't select a Bitmap, the username
                // will need to be updated separately
                if (!showUsernameLengthError()) {
                    updateUsername();
                }
            }
            else if("YES".equalsIgnoreCase(lanravoPrefs.getSkipFTUE())){
                // The activity is finished before the home screen starts, and the same activity
                // object still serves as the context for the start call.
                Intent intent = new Intent(getActivity(),HomeActivity.class);
                getActivity().finish();
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(getActivity(), intent);
            }
            else {
                // After all potential callbacks have been handled, start the game if specified,
                // otherwise just complete the flow.
                if (mStartGameOnFinish) {
                    beginFTUEMatch();
                }
                else {
                    completeFlow();
                }
            }
        });
    }

    private void setUsernameKeyboardListeners()
    {
        // A tap hides the footer, and the lookup also stores it for the back-key and editor-action
        // listeners below.
        mUsername.setOnClickListener(view -> {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("PROFILE_CHANGE_USERNAME");
            View rootView = view.getRootView();
            mFooter = rootView.findViewById(R.id.skz_fragment_ftue_intro_footer);

            if (mFooter != null) { mFooter.setVisibility(View.GONE); }
        });

        // Hide the footer while the username field has focus, show it again otherwise
        mUsername.setOnFocusChangeListener((view, isFocused) -> {
            View rootView = view.getRootView();
            mFooter = rootView.findViewById(R.id.skz_fragment_ftue_intro_footer);
            if (isFocused) {
                if (mFooter != null) {
                    mFooter.setVisibility(View.GONE);
                }
            }
            else if (mFooter != null) { mFooter.setVisibility(View.VISIBLE); }

        });

        // If the back button was pressed to hide the keyboard,
        // show the 'Next' behavior in the footer again
        mUsername.setKeyImeChangeListener((view, keyEvent) -> {
            // Uses the footer stored by the tap or focus listener; before either has run, mFooter
            // is null and nothing happens.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && mFooter != null) {
                mFooter.setVisibility(View.VISIBLE);
            }
        });

        // If the Enter button was pressed to hide the keyboard,
        // show the 'Next' behavior in the footer again
        mUsername.setOnEditorActionListener((view, actionCode, keyEvent) -> {
            if (actionCode == EditorInfo.IME_ACTION_DONE && mFooter != null) {
                mFooter.setVisibility(View.VISIBLE);
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the footer is shown.
            return false;
        });

        // When the user may not change the name, the field is disabled and its compound drawables
        // removed; this reads mUsername, so setupViewContent must run first.
        if (!mUser.getCanUpdateUsername()) {
            mUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mUsername.setEnabled(false);
        }
    }

    /**
     * Loads the background from the arguments, or hides it and locks scrolling
     * when a game is started on finish.
     */
    private void setupBackgroundView(View fragView) {
        ImageView bgImage = (ImageView) byId(fragView, R.id.skz_pick_avatar_bg);

        if (!mStartGameOnFinish) {
            // The background resource ID comes from the arguments set in newInstance; fit() scales
            // the image to the view's measured size.
            int bgID = getArguments().getInt(ARG_BG_ID);
            Picasso.get().load(bgID).fit().into(bgImage);
        }
        else {
            ScrollView container = (ScrollView) byId(fragView, R.id.contents_container);
            container.setBackground(null);
            container.setVerticalScrollBarEnabled(false);
            container.setOnTouchListener((view, event) -> true);

            // INVISIBLE rather than GONE keeps the image's space in the layout.
            bgImage.setVisibility(View.INVISIBLE);
        }
    }

    private void setupPickAvatarTheme(View fragView) {
        // The casts expect these IDs to exist as these view types; onCreateView calls this only
        // for fragment_pick_avatar.
        TextView premierText = (FontTextView) byId(fragView, R.id.you_can_always_change);
        TextView instructionText = (FontTextView) byId(fragView, R.id.skz_pick_name_and_avatar);
        Button next = (Button) byId(fragView, R.id.skz_btn_next);
        LinearLayout modal = (LinearLayout) byId(fragView, R.id.skz_ftue_modal_bg);
        FrameLayout container = (FrameLayout) byId(fragView, R.id.container);
        // Color 0 is fully transparent, so whatever is behind the container shows through.
        container.setBackgroundColor(0);
        modal.setBackgroundColor(ThemeStyleManager.getViewSecondaryColor());
        instructionText.setTextColor(ThemeStyleManager.getTextColorSecondary());
        mUsername.setTextColor(ThemeStyleManager.getTextColorSecondary());
        next.setTextColor(ThemeStyleManager.getTextColorPrimary());
        mUsername.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        next.setTypeface(ThemeStyleManager.getFontSecondary(getContext()));
        premierText.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));
        instructionText.setTypeface(ThemeStyleManager.getFontPrimary(getContext()));
        ImageView arrow = fragView.findViewById(R.id.arrow_ftue);
        Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.bounce);
        arrow.setAnimation(pulse);
    }

    /**
     * Fill in the User's information in the view. This includes the mUsername and the avatar.
     */
    private void setupViewContent(View fragView) {
        mAvatar = (ImageView) byId(fragView, R.id.skz_avatar);
        mUsername = (FontEditText) byId(fragView, R.id.username_field);

        // The server avatar loads asynchronously; a later pick replaces it through mAvatarTarget.
        Picasso.get().load(mUser.getAvatarUrl()).into(mAvatar);
        mUsername.setText(mUser.getUsername());
    }

    private void updateUsername() {
        // Checked here because this is reached both from the Next button and from the avatar
        // upload callback.
        if (mUser.getCanUpdateUsername()) {
            UserApi.UserPatch userPatch = new UserApi.UserPatch();
            userPatch.username = mUsername.getText().toString();
            mUserApi.updateUser(mUser.getId(), userPatch, getUpdateUserCallback());
            // The update callback dismisses this modal, except when it starts a match, where the
            // category callback dismisses it instead.
            ProgressModalDialog.show(getFragmentManager());
        }
        else {
            GeneralAlertDialog.newInstance(R.string.skz_username_can_change_once, false, true).show(getFragmentManager());
        }
    }

    private void uploadAvatar() {
        // Start the upload process
        TypedFile file;
        try {
            // The file is written first; on IOException neither the modal nor the request starts,
            // and the catch reports the error.
            file = new TypedFile("image/jpeg",writeBitmapToFile(mBitmap));
            ProgressModalDialog.show(getFragmentManager());
            mUserApi.setAvatar(mUser.getId(), file, getAvatarCallback());
        }
        catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to upload avatar!");
            GeneralAlertDialog.newInstance(R.string.skz_update_avatar_error, false, true).show(getFragmentManager());
            ProgressModalDialog.dismiss(getFragmentManager());
        }
    }

    private File writeBitmapToFile(Bitmap b) throws IOException
    {
        // Fixed name in the app-specific external pictures directory, so each upload overwrites
        // the previous file.
        File f = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES),"avatar.jpg");
        // mkdirs creates every directory along the path, then delete removes whatever sits at
        // avatar.jpg itself, so the stream below writes a fresh file into an existing directory.
        f.mkdirs();
        f.delete();

        // write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        // Quality 75 on the 0 to 100 JPEG scale.
        b.compress(Bitmap.CompressFormat.JPEG, 75 /*quality*/, fos);

        // remember close the FileOutput
        fos.flush();
        fos.close();

        return f;
    }


    /**
     * Picasso keeps only a weak reference to a Target, so this one is held in a field; otherwise
     * it could be collected before the picked image arrives.
     */
    private Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            ProgressModalDialog.dismiss(getFragmentManager());
        }

        @Override
        public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
            ProgressModalDialog.dismiss(getFragmentManager());
            // Storing the rotated bitmap is also what makes the Next button take the upload path.
            mBitmap = rotate(b);
            mAvatar.setImageBitmap(mBitmap);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            ProgressModalDialog.show(getFragmentManager());
        }
    };

    // ---------------------------------------------------------------------------------------------
    //
    //      LIFECYCLE EVENT METHODS
    //
    // ---------------------------------------------------------------------------------------------




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fullscreen comes from the arguments; otherwise the host's title bar shows the
        // edit-profile title.
        if (getArguments().getBoolean(ARG_FULLSCREEN)) {
            setFullscreen(true);
        }
        else {
            // Show the edit profile title in the title bar
            getActivity().setTitle(R.string.skz_profile_edit_title);
            ContraUtils.log(getClass().getSimpleName(), "d", String.format("Title: %s", getActivity().getTitle()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks and other request codes are ignored, and a missing result intent also
        // returns without changes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                if (data == null) {
                    return;
                }

                Uri selectedImageUri = data.getData();

                // Orientation is read synchronously before the load starts, so rotate in
                // mAvatarTarget sees this image's value; the load passes through
                // ResizeCompressTransformation before reaching the target.
                determineOrientation(selectedImageUri);

                // Grab the Bitmap from the data received
                Picasso.get().load(selectedImageUri).transform(new ResizeCompressTransformation()).into(mAvatarTarget);
            }
        }
    }

    /**
     * Assigns the user and API references once the fragment is attached
     * @param context the Context to use to inject references
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate and onCreateView, which read mUser and the API clients.
        assignLanravoUserFields(context);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE resizes the window when the keyboard opens; onDestroy puts the host window
        // back to ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mAuthController = AccountAuthController.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout passed in the arguments
        int contentsID = getArguments().getInt(ARG_LAYOUT_ID);
        // The layout ID from the arguments decides the content; attachToRoot is false because the
        // fragment manager attaches the returned view.
        View fragView = inflater.inflate(contentsID, container, false);

        // setupViewContent must run before the keyboard listeners and the theme setup, which both
        // use mUsername.
        setupBackgroundView(fragView);
        setupViewContent(fragView);
        setUsernameKeyboardListeners();
        setOnClickListeners(fragView);

        if(contentsID == R.layout.fragment_pick_avatar){
            setupPickAvatarTheme(fragView);
        }

        return fragView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The host activity outlives the fragment, so its input mode is reset here.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * If {@code startGameOnFinish} is true, a game will be started as soon as
     * this fragment finishes. By default this is false.
     * @param startGameOnFinish whether to start a game when this fragment finishes
     */
    public void setStartGameOnFinish(boolean startGameOnFinish) {
        // Read when the background is built and by the callbacks that end the flow, so it must be
        // set before the view is created.
        mStartGameOnFinish = startGameOnFinish;
    }

    /**
     * Logs the call, returns without starting anything for a null intent, and otherwise delegates
     * to Context.startActivity.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Same pattern as above for a result-returning start; the request code is passed through
     * unchanged.
     */
    public static void safedk_DialogFragment_startActivityForResult_57578c14a21f974104dfe9533858bc73(DialogFragment fragment,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Same pattern, starting the activity from the fragment instead of from a context.
     */
    public static void safedk_DialogFragment_startActivity_0251cb431c6f9594189c235686e2cb6e(DialogFragment fragment,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/DialogFragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    //
    //      SUB-INTERFACES; CALLBACKS
    //
    // ---------------------------------------------------------------------------------------------

    interface PickAvatarListener {
        /**
         * Called from completeFlow with the current mUser, which already holds any server copy
         * stored by the callbacks.
         */
        void onPickComplete(User user);
    }
}
