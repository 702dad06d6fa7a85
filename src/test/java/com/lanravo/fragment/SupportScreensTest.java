/*
 * Exercises the support screens reached from home: Contact Us, the support message list and a
 * ticket's details. Each test moves between screens with home.gotoDestination and waits with
 * HomeScreens.until for data from the server. It interacts through HomeScreens.tap, then reads the
 * requests recorded by session.server to check what was sent. The home activity, the session and
 * the player record come from the HomeScreens base class. The reply test first creates a ticket
 * through the API client, so the list has a row to open.
 */
package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.testing.HomeScreens;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest extends HomeScreens {
    /** Contact us: the subjects come from the server; Submit sends the message as a ticket. */
    @Test
    public void contactUsSendsASupportMessage() {
        // No extra arguments, so this is the plain Contact Us entry with no match attached.
        home.gotoDestination("ContactUs", null, null);
        ContactUsFragment screen = HomeScreens.shown(home, ContactUsFragment.class);
        Spinner subjects = screen.getView().findViewById(R.id.contact_us_category);
        // The spinner has no adapter until the subject list arrives from the server.
        HomeScreens.until(() -> subjects.getAdapter() != null);
        // Three subjects are expected; selecting position 1 must put Gameplay in the ticket's
        // subject, which is checked below.
        assertEquals(3, subjects.getAdapter().getCount());
        subjects.setSelection(1);
        ((EditText) screen.getView().findViewById(R.id.contact_us_content_text)).setText("My score was lost");
        HomeScreens.tap(screen.getView().findViewById(R.id.contact_us_submit));

        // the success notice
        HomeScreens.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The success notice is the latest AlertDialog, and its title is read through the
        // AppCompat title view id.
        assertEquals(home.getString(R.string.skz_contact_us_success_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The first POST to the player's support_tickets path carries the ticket as JSON, parsed
        // here so its fields can be compared.
        JsonObject ticket = JsonParser.parseString(session.server.requests("POST", "/v1/users/" + HomeScreens.userId() + "/support_tickets").get(0).body).getAsJsonObject();
        assertEquals("Gameplay", ticket.get("subject").getAsString());
        assertEquals("My score was lost", ticket.get("message").getAsString());
    }

    /** Contact us from JS with a match but no reported player: Submit sends the ticket for that match. */
    @Test
    public void contactUsFromJsWithAMatchOnlySendsTheTicket() {
        // The third argument is the map JS would pass, holding only a match id and no reported
        // player.
        home.gotoDestination("ContactUs", null, JavaOnlyMap.of("matchId", "m-42"));
        ContactUsFragment screen = HomeScreens.shown(home, ContactUsFragment.class);
        Spinner subjects = screen.getView().findViewById(R.id.contact_us_category);
        HomeScreens.until(() -> subjects.getAdapter() != null);
        ((EditText) screen.getView().findViewById(R.id.contact_us_content_text)).setText("My score was lost");
        HomeScreens.tap(screen.getView().findViewById(R.id.contact_us_submit));

        // No notice is awaited here; the test only waits until the server has recorded the ticket
        // POST.
        HomeScreens.until(() -> !session.server.requests("POST", "/v1/users/" + HomeScreens.userId() + "/support_tickets").isEmpty());
        String ticket = session.server.requests("POST", "/v1/users/" + HomeScreens.userId() + "/support_tickets").get(0).body;
        // The body doubles as the failure message, so a mismatch shows what was actually sent.
        assertTrue(ticket, ticket.contains("m-42"));
    }

    /** Support messages: the player's tickets from the server; a row opens the ticket, whose reply is sent. */
    @Test
    public void supportMessagesListTicketsAndAReplyIsSent() {
        // Set by the Retrofit success callback and read by the polling below; the empty failure
        // callback leaves it unset.
        AtomicBoolean sent = new AtomicBoolean();
        // Creates the ticket through the API client rather than the UI, so the list holds exactly
        // one entry when it opens.
        LanravoApplicationDelegate.getApiClient().user().sendSupportTicket(HomeScreens.userId(),
                SupportTicket.createContactUsSupportTicket("Account", "I cannot sign in"), new Callback<SupportTicket>() {
                    @Override public void success(SupportTicket ticket, Response response) {
                        sent.set(true);
                    }

                    @Override public void failure(RetrofitError error) {
                    }
                });
        HomeScreens.until(sent::get);

        home.gotoDestination("SupportMessages", null, null);
        SupportMessagesFragment list = HomeScreens.shown(home, SupportMessagesFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.skz_messages_holder);
        // Waits for the adapter and for a bound first row, since the tap needs that row's view.
        HomeScreens.until(() -> rows.getAdapter() != null && rows.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, rows.getAdapter().getItemCount());
        HomeScreens.tap(rows.findViewHolderForAdapterPosition(0).itemView);

        SupportMessageDetailsFragment details = HomeScreens.shown(home, SupportMessageDetailsFragment.class);
        assertEquals("Account", ((TextView) details.getView().findViewById(R.id.skz_message_details_subject)).getText().toString());
        // The reply button is tapped twice, once before the reply text is entered and once after;
        // only the request sent after the text is checked.
        HomeScreens.tap(details.getView().findViewById(R.id.support_message_reply_button));
        ((EditText) details.getView().findViewById(R.id.skz_reply_content)).setText("Still broken");
        HomeScreens.tap(details.getView().findViewById(R.id.support_message_reply_button));

        GeneralAlertDialog notice = HomeScreens.shown(home, GeneralAlertDialog.class);
        // The reply is looked up under the support_tickets/ path, separate from the ticket
        // creation path used above, and carries its text in body.
        JsonObject comment = JsonParser.parseString(session.server.requests("POST", "/v1/users/" + HomeScreens.userId() + "/support_tickets/").get(0).body).getAsJsonObject();
        assertEquals("Still broken", comment.get("body").getAsString());

        // OK goes back to the list; the ticket reopened shows the reply in its thread, from the player
        HomeScreens.tap(notice.getDialog().findViewById(R.id.skz_error_button_retry));
        RecyclerView listAgain = HomeScreens.shown(home, SupportMessagesFragment.class).getView().findViewById(R.id.skz_messages_holder);
        // The list loads again after returning, so the row is awaited before it is tapped.
        HomeScreens.until(() -> listAgain.findViewHolderForAdapterPosition(0) != null);
        HomeScreens.tap(listAgain.findViewHolderForAdapterPosition(0).itemView);
        RecyclerView thread = HomeScreens.shown(home, SupportMessageDetailsFragment.class).getView().findViewById(R.id.skz_support_messages_list);
        // The thread loads asynchronously; the reply is expected as its first row.
        HomeScreens.until(() -> thread.findViewHolderForAdapterPosition(0) != null);
        View reply = thread.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Still broken", ((TextView) reply.findViewById(R.id.skz_support_message_body)).getText().toString());
        // The sender shown must match the username in the player's server record.
        assertEquals(HomeScreens.player(session).get("username").getAsString(),
                ((TextView) reply.findViewById(R.id.skz_message_details_from)).getText().toString());
    }
}
