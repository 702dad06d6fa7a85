/*
 * Asks for a new username and checks only its length before handing it to the registered listener.
 * Confirm rejects text over 26 characters or empty text with a toast and keeps the dialog open;
 * otherwise it forwards the text and dismisses. Cancel just dismisses.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.storage.LanravoUserPreferences;

public class UpdateUsernameDialog extends OverlayDialogFragment {
	private EditText mEditText;

	private LanravoUserPreferences mPrefs;
	private UsernameUpdateListener updateListener;
	private UserApi mUserApi;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mPrefs = LanravoUserPreferences.instance(activity);
		mUserApi = LanravoApplicationDelegate.getApiClient().user();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_update_username, container, false);
		mEditText = OverlayDialogFragment.byId(rootView, R.id.username);

		Button confirm = OverlayDialogFragment.byId(rootView, R.id.confirm);
		Button cancel = OverlayDialogFragment.byId(rootView, R.id.CANCEL);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UpdateUsernameDialog.this.dismiss();
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 27 characters gets the limit message, 26 is accepted, and 0 gets the empty
				// message. Whitespace-only text counts as non-empty.
				final int MAX_CHAR = 26;
				if(mEditText.getText().toString().length() > MAX_CHAR) {
					placeholderToast(getString(R.string.skz_username_length_exceed_limit));
				}
				else if(mEditText.getText().toString().length() == 0) {
					placeholderToast(getString(R.string.skz_username_length_null));
				}
				else {
					// setUpdateListener must have been called before a valid confirm, because
					// updateListener is used here without a null check.
					updateListener.updateUsername(mEditText.getText().toString());
					UpdateUsernameDialog.this.dismiss();
				}
			}
		});
		return rootView;
	}

	/**
	 * Replaces any listener set earlier; only the last one receives the username.
	 */
	public void setUpdateListener(UsernameUpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Receives the exact text from the field, untrimmed; the dialog dismisses right after and does
	 * nothing else with it.
	 */
	public interface UsernameUpdateListener {
		void updateUsername(String username);
	}
}
