/*
 * Shows the signed-in user's support tickets in a vertical list, with an empty-state panel, and
 * has a link that asks for confirmation before opening a web page in another app. onCreate loads
 * the two fonts from assets first, so onCreateView can apply them to the empty-state texts.
 * onCreateView reads the stored user, shows a modal progress dialog and requests that user's
 * tickets. Both the success and the failure callback dismiss that dialog and set the empty panel's
 * visibility.
 */
package com.lanravo.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.util.ContraUtils;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SupportMessagesFragment extends BaseHomeFragment {

    /**
     * Tag under which the progress dialog is added to the fragment manager while the tickets load.
     */
    private static final String TAG_CHECK_CODE = "CHECK_CODE";

    UserApi mUserApi;

    User mUser;

    RecyclerView mList;

    private Typeface themedFontTitle;
    private Typeface themedFontRegular;

    private Context mContext;
    private LinearLayout mEmptyView;
    private TextView mEmptyTitleText;
    private TextView mEmptyDescText;
    ProgressModalDialog progressModalDialog;

    public static SupportMessagesFragment newInstance() {
        return new SupportMessagesFragment();
    }

    // Logs the call and starts the activity, skipping a null intent
    private static void startActivityWithLog(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_support_messages);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fonts are loaded once per fragment instance here, before onCreateView applies them.
        mContext = getActivity().getApplicationContext();
        themedFontTitle = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        themedFontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.skz_fragment_support_messages, container, false);
        // The user is read from stored preferences each time the view is created, and its id keys
        // the ticket request below.
        mUser = new LanravoUserPreferences(getActivity().getApplicationContext()).getUser();

        // The dialog is built once per view and shown only when the link is tapped; "No" just
        // dismisses it.
        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The view intent targets a fixed web address, and the dialog is dismissed
                        // whether or not an app handled it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.gameportal.example/"));
                        try {
                            startActivityWithLog(SupportMessagesFragment.this, intent);
                        } catch (ActivityNotFoundException e) {
                            // No app can view the URL; the dialog just closes.
                        }
                        dialog.dismiss();
                    }
                })
                .setMessage("Would you like to view this page in your browser?")
                .create();

        byIdWithClick(result, R.id.skz_lanravo_link, new View.OnClickListener() {
            @Override public void onClick(View v) {
                alert.show();
            }
        });

        mList = byId(result, R.id.skz_messages_holder);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(linearLayoutManager);
        mEmptyView = byId(result, R.id.empty_messages_container);
        mEmptyTitleText = (TextView) result.findViewById(R.id.skz_empty_title);
        mEmptyDescText = (TextView) result.findViewById(R.id.skz_empty_desc);

        mEmptyTitleText.setTypeface(themedFontTitle);
        mEmptyDescText.setTypeface(themedFontRegular);

        mUserApi = LanravoApplicationDelegate.getApiClient().user();

        // The progress dialog is shown before the request starts and is dismissed in both
        // callbacks, so it stays up until the server answers or the request fails.
        progressModalDialog = ProgressModalDialog.newInstance();
        progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);
        mUserApi.getSupportTickets(mUser.getId(), new Callback<SupportTicket[]>() {
            @Override public void success(SupportTicket[] supportTickets, Response response) {

                // Arrays.asList wraps the returned array without copying, so the adapter shows the
                // tickets in the order the server sent them.
                SupportMessageAdapter adapter = new SupportMessageAdapter(Arrays.asList(supportTickets));
                mList.setAdapter(adapter);
                boolean isEmpty = supportTickets.length == 0;

                // INVISIBLE hides the panel but keeps its layout space. For example, three tickets
                // give isEmpty false and hide the panel, while zero tickets show it.
                mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
                progressModalDialog.dismiss();
            }

            @Override public void failure(RetrofitError retrofitError) {
                // On any request error the empty panel is shown, so a failed load looks the same
                // as having no tickets. The error is logged with the class name as the tag.
                mEmptyView.setVisibility(View.VISIBLE);
                ContraUtils.log(getClass().getSimpleName(), "e", retrofitError, "Could not get Support Messages");
                progressModalDialog.dismiss();
            }
        });

        return result;
    }
}
