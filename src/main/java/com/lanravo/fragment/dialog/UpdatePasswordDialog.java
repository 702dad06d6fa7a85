/*
 * Lets the signed-in user change their password. Both fields reject spaces, and Update sends the
 * old and new password in a UserPatch for the stored user's id while a progress modal shows. On
 * success the locally stored account password is replaced, the progress modal and this dialog
 * close and a confirmation alert appears; on failure only the progress modal closes and the error
 * is logged. mPrefs and mUserApi are set in onAttach and authController in onCreate, all before
 * the view exists.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.User;
import com.lanravo.sso.AccountAuthController;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;

import retrofit.Callback;
import retrofit.LanravoError;

public class UpdatePasswordDialog extends OverlayDialogFragment {

	private EditText mCurrentPassword;
	private EditText mUpdatedPassword;
	private LanravoUserPreferences mPrefs;
	private UserApi mUserApi;
	private AccountAuthController authController;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPrefs = LanravoUserPreferences.instance(activity);
		mUserApi = LanravoApplicationDelegate.getApiClient().user();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authController = AccountAuthController.getInstance(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_update_password, container, false);

		mCurrentPassword = OverlayDialogFragment.byId(rootView, R.id.current_password);
		mUpdatedPassword = OverlayDialogFragment.byId(rootView, R.id.updated_password);

		Button update = OverlayDialogFragment.byId(rootView, R.id.Update_Button);
		Button cancel = OverlayDialogFragment.byId(rootView, R.id.Cancel_Button);

		cancel.setOnClickListener(view -> dismiss());
		update.setOnClickListener(new View.OnClickListener() {
			// Captured when the listener is created during onCreateView, then used to show the
			// progress modal on each click.
			final FragmentManager fragmentManager = getFragmentManager();

			@Override
			public void onClick(View v) {
				// If either field is empty the click does nothing, with no message.
				if (isValidString(mUpdatedPassword) && isValidString(mCurrentPassword)) {
					UserApi.UserPatch updateRequest = new UserApi.UserPatch();
					updateRequest.password = mUpdatedPassword.getText().toString();
					updateRequest.old_password = mCurrentPassword.getText().toString();

					ProgressModalDialog.show(fragmentManager);
					// Needs mPrefs.getUser() to return a user; its id selects the account to
					// patch.
					mUserApi.updateUser(mPrefs.getUser().getId(), updateRequest, getUpdateUserCallback());

				}
			}
		});

		// Remove spaces from Password / Current Password
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// If any inserted character is a space character, the whole insertion is replaced
				// by "" and dropped; returning null keeps the input as typed. Pasting "ab c"
				// therefore inserts nothing.
				for (int i = start; i < end; i++) {
					if (Character.isSpaceChar(source.charAt(i))) {
						return "";
					}
				}
				return null;
			}
		};
		// setFilters replaces any filters the fields had before, including any set in the layout.
		mCurrentPassword.setFilters(new InputFilter[] { filter });
		mUpdatedPassword.setFilters(new InputFilter[] { filter });

		return rootView;
	}

	private Callback<User> getUpdateUserCallback() {
		// Activity and manager are read at click time and held by the callback, so it still has
		// them when the response arrives.
		final FragmentActivity activity = getActivity();
		final FragmentManager fragmentManager = getFragmentManager();

		return new LanravoCallback<User>(activity) {
			@Override
			public void success(User user) {
				// The new password is read from the field again when the response arrives, not
				// taken from the request.
				authController.updateAccountPassword(user.getUsername(),
						mUpdatedPassword.getText().toString());
				ProgressModalDialog.dismiss(fragmentManager);
				UpdatePasswordDialog.this.dismiss();
				GeneralAlertDialog.newInstance(R.string.skz_updated_password, false, true, false).show(fragmentManager);
			}

			@Override
			public void failure(LanravoError lanravoError) {
				// The dialog stays open with the fields as entered, so the user can submit again.
				ProgressModalDialog.dismiss(fragmentManager);
				ContraUtils.log("UpdatePasswordDialog", "e", "Error on submit updated password: " + lanravoError.getMessage());
			}
		};
	}

	/**
	 * Checks if user did not enter something into the password fields
	 * @param editText the password field to check
	 * @return whether user typed something into the field
	 */
	private Boolean isValidString(EditText editText) {
		// A null field or a null Editable both count as empty.
		Editable editable = (editText == null) ? null : editText.getText();

		if (editable == null) {
			return false;
		}

		String s = editable.toString();
		return s != null && s.length() > 0;
	}
}
