/*
 * Shows one support ticket with its comment thread and lets the user post a reply to it.
 * newInstance hands the ticket to the fragment. onCreateView fills the header from it, then
 * requests the thread for the signed-in user while a progress dialog is up. The reply button works
 * in two steps tracked by mIsComposing: the first tap reveals the input, later taps submit the
 * text. After a successful submit, the callback shows a dialog whose confirm button leaves the
 * screen.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.SupportTicketComment;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.support.SupportMessageDetailsAdapter;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontButton;
import com.lanravo.widget.FontTextView;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

public class SupportMessageDetailsFragment extends BaseHomeFragment {
  /**
   * Tag for the loading dialog shown while the comment thread is fetched.
   */
  private static final String TAG_CHECK_CODE = "CHECK_CODE";
  UserApi mUserApi;
  FontTextView mDate;
  FontTextView mSubject;
  FontTextView mFrom;
  FontTextView mTo;
  FontTextView mTicketID;
  EditText mReplyContent;
  FontButton mSubmitButton;
  RecyclerView mList;
  ProgressModalDialog progressModalDialog;
  SupportTicket supportTicket;
  /**
   * False until the first reply tap reveals the input; nothing in this class sets it back to
   * false.
   */
  boolean mIsComposing;

  /**
   * The ticket is set on the field directly, and onCreateView dereferences it, so the fragment has
   * to be created through this method.
   */
  public static SupportMessageDetailsFragment newInstance(SupportTicket supportTicket) {
    SupportMessageDetailsFragment fragment = new SupportMessageDetailsFragment();
    fragment.supportTicket = supportTicket;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View messageView = inflater.inflate(R.layout.skz_fragment_support_message_details, container, false);
    // These preferences supply the user ID for the comments request below.
    final LanravoUserPreferences lanravoUserPreferences = new LanravoUserPreferences(getActivity().getApplicationContext());

    mDate = (FontTextView) byId(messageView, R.id.skz_message_details_date);
    mSubject = (FontTextView) byId(messageView, R.id.skz_message_details_subject);
    mFrom = (FontTextView) byId(messageView, R.id.skz_message_details_from);
    mTo = (FontTextView) byId(messageView, R.id.skz_message_details_to);
    mTicketID = (FontTextView) byId(messageView, R.id.skz_message_details_ticket_id);
    mReplyContent = (EditText) byId(messageView, R.id.skz_reply_content);

    mDate.setText(SupportMessageAdapter.formatDate(supportTicket.getCreated_at()));
    mSubject.setText(supportTicket.getSubject());
    // From and To stay blank until the thread loads and fills them from its first entry.
    mFrom.setText("");
    mTo.setText("");
    mTicketID.setText(supportTicket.getId());
    mReplyContent.setTextColor(Color.BLACK);

    mSubmitButton = (FontButton) byId(messageView, R.id.support_message_reply_button);

    mList = (RecyclerView) byId(messageView, R.id.skz_support_messages_list);

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mList.setLayoutManager(layoutManager);

    mUserApi = LanravoApplicationDelegate.getApiClient().user();

    // This local dialog is dismissed by both callbacks below, so loading ends on success and on
    // failure alike.
    final ProgressModalDialog progressModalDialog = ProgressModalDialog.newInstance();
    progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);

    ViewUtils.byIdWithClick(messageView, R.id.support_message_reply_button, mReplyEmailListener);

    mUserApi.getSupportTicketComments(lanravoUserPreferences.getUser().getId(), supportTicket.getId(), new Callback<SupportTicket[]>() {
      @Override
      public void success(SupportTicket[] supportTickets, Response response) {
        // An empty array leaves From and To blank and shows an empty list.
        if (supportTickets.length > 0) {
          mFrom.setText(supportTickets[0].getFrom());
          mTo.setText(supportTickets[0].getTo());
        }

        // Each successful load counts as one read message, so a stored count of 3 becomes 2.
        float messageCount = LanravoUserPreferences.instance(getContext()).getUnreadSupportMessages() - 1;
        LanravoUserPreferences.instance(getContext()).setUnreadSupportMessages(messageCount);
        SupportMessageDetailsAdapter adapter = new SupportMessageDetailsAdapter(Arrays.asList(supportTickets));
        mList.setAdapter(adapter);
        progressModalDialog.dismiss();
      }

      @Override
      public void failure(RetrofitError error) {
        ContraUtils.log(getClass().getSimpleName(), "e", error, "Could not get Support Message Comments");
        progressModalDialog.dismiss();
        // The toast is skipped when the fragment is no longer attached to an activity.
        if (getActivity() != null) {
          Toast.makeText(getActivity(), "Could not load messages", Toast.LENGTH_LONG).show();
        }
      }
    });

    return messageView;
  }

  private View.OnClickListener mReplyEmailListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      // The first tap only reveals the input and relabels the button as submit; the request is
      // sent from the second tap on.
      if (!mIsComposing) {

        mIsComposing = true;
        mReplyContent.setVisibility(View.VISIBLE);
        mSubmitButton.setText(getResources().getText(R.string.skz_contact_us_submit));
        mReplyContent.requestFocus();
        // Asks for the keyboard on the field that just took focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mReplyContent, InputMethodManager.SHOW_IMPLICIT);

      } else {

        LanravoUserPreferences prefs = LanravoUserPreferences.instance(getActivity());
        // The ticket ID is read back from the header text, which onCreateView set from the ticket.
        LanravoApplicationDelegate.getApiClient().user().
            addSupportTicketComment(prefs.getUser().getId(), mTicketID.getText().toString(),
                new SupportTicketComment(mReplyContent.getText().toString()),
                getAddSupportTicketCommentCallback());
        showProgressModal();
      }
    }
  };

  private Callback<SupportTicket> getAddSupportTicketCommentCallback() {
    // The manager is captured when the callback is built, and later used for both the dialog and
    // the back-stack pop.
    final FragmentManager fragmentManager = getFragmentManager();
    return new LanravoCallback<SupportTicket>(getActivity(), false) {
      @Override
      public void success(SupportTicket obj) {
        hideProgressModal();

        GeneralAlertDialog.NoticeDialogListener listener = new GeneralAlertDialog.NoticeDialogListener() {
          @Override
          public void onDialogPositiveClick(DialogFragment dialog) {
            // The positive button pops the back stack, leaving the details screen after the reply
            // is sent.
            fragmentManager.popBackStack();
          }

          @Override
          public void onDialogNegativeClick(DialogFragment dialog) {

          }
        };

        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(R.string.skz_contact_us_success_title, R.string.skz_contact_us_success_message, R.string.skz_sign_in_okay);
        // With the cancel button hidden, the confirm button is the only action the dialog offers.
        dialog.setShowCancelButton(false);
        dialog.setListener(listener);
        dialog.show(fragmentManager);
      }

      @Override
      public void failure(LanravoError lanravoError) {
        // On failure only the progress modal is hidden; the reply text and composing state stay as
        // they were, so the user can submit again.
        hideProgressModal();
      }
    };
  }
}
