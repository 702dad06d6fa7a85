package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.model.SettingCell;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.testing.HomeScreens;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest extends HomeScreens {
    private HelpFragment openHelp() {
        home.gotoDestination("HelpCenterMenu", null, null);
        // the new Help replaces the screen shown, so that an earlier Help is not taken for it
        shadowOf(Looper.getMainLooper()).idle();
        HelpFragment help = HomeScreens.shown(home, HelpFragment.class);
        RecyclerView menu = help.getView().findViewById(R.id.help_menu_recycler);
        HomeScreens.until(() -> menu.getAdapter() != null && menu.findViewHolderForAdapterPosition(0) != null);
        return help;
    }

    /** Help's "reset tutorials" row marks the tutorials unseen again. */
    @Test
    public void resettingTheTutorialsMarksThemUnseen() {
        LanravoUserPreferences prefs = LanravoUserPreferences.instance(RuntimeEnvironment.getApplication());
        prefs.setSeenTrophies(true);
        HelpFragment help = openHelp();

        HomeScreens.touch(help.getView().findViewById(R.id.help_menu_recycler), 0);

        assertNotNull(HomeScreens.shown(home, GeneralAlertDialog.class));
        assertFalse(prefs.hasSeenTrophies());
    }

    /** With a tutorial picture in the settings, Help's "game tutorial" row shows it; OK closes it. */
    @Test
    public void theGameTutorialIsShownFromHelp() {
        LanravoPreferences prefs = LanravoPreferences.instance(RuntimeEnvironment.getApplication());
        List<Map<String, String>> cells = new ArrayList<>();
        for (Map.Entry<String, String> e : prefs.getSettings().entrySet()) {
            cells.add(Map.of("key", e.getKey(), "value", e.getValue()));
        }
        cells.add(Map.of("key", "tutorial_image_url", "value", session.server.url() + "/tutorial.png"));
        Gson gson = new Gson();
        prefs.updateSettings(gson.fromJson(gson.toJson(cells), SettingCell[].class));
        HelpFragment help = openHelp();

        HomeScreens.touch(help.getView().findViewById(R.id.help_menu_recycler), 1);

        GameTutorialFragment tutorial = HomeScreens.shown(home, GameTutorialFragment.class);
        HomeScreens.tap(tutorial.getView().findViewById(R.id.ok_button));
        HomeScreens.gone(home, GameTutorialFragment.class);
    }

    /** FAQ (from JS): the subjects from the help pages the server names; a subject's page is shown. */
    @Test
    public void theFaqShowsTheServersHelpPages() {
        String base = "/help/categories";
        session.server.supportInfo().addProperty("help_categories_url", session.server.url() + base);
        session.server.publishFile(base, "[{\"title\":\"Fairness\",\"id\":\"7\"},{\"title\":\"Payments\",\"id\":\"8\"}]"
                .getBytes(StandardCharsets.UTF_8), "application/json");
        session.server.publishFile(base + "/7", "[{\"title\":\"Is it fair?\",\"body\":\"Every player gets the same game.\"}]"
                .getBytes(StandardCharsets.UTF_8), "application/json");

        home.gotoDestination("FAQ", null, null);
        FAQFragment faq = HomeScreens.shown(home, FAQFragment.class);
        Spinner subjects = faq.getView().findViewById(R.id.skz_faq_spinner);
        HomeScreens.until(() -> subjects.getAdapter() != null);
        assertEquals(2, subjects.getAdapter().getCount());
        assertEquals("Fairness", subjects.getSelectedItem());

        WebView page = faq.getView().findViewById(R.id.skz_faq_context_body);
        HomeScreens.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertEquals(String.format(home.getString(R.string.skz_faq_subject_format), "Is it fair?", "Every player gets the same game."), html);
    }

    /** FAQ's contact button, then back within the second it waits: the FAQ is left and nothing opens. */
    @Test
    public void leavingTheFaqRightAfterContactOpensNothing() {
        home.gotoDestination("FAQ", null, null);
        FAQFragment faq = HomeScreens.shown(home, FAQFragment.class);
        HomeScreens.tap(faq.getView().findViewById(R.id.skz_contact_custom_service));
        home.getSupportFragmentManager().popBackStack();
        HomeScreens.gone(home, FAQFragment.class);

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(null, HomeScreens.find(home.getSupportFragmentManager(), ContactUsFragment.class));
    }

    /** Once the player has a support ticket, Help shows the "Support messages" row; the user carries support's unread reply. */
    @Test
    public void helpShowsSupportMessagesOnceThePlayerHasATicket() {
        session.server.supportTickets(HomeScreens.userId()).add(JsonParser.parseString("{\"id\":\"1\",\"subject\":\"Gameplay\","
                + "\"comments\":[{\"id\":\"2\",\"message\":\"Your score is back\",\"from\":\"Support\",\"author_id\":\"support\"}]}"));

        helpShowsSupportBadge("1");
    }

    /**
     * Help's "Support messages" badge counts the threads support answered that the player has not read: on the
     * visit after support answers two tickets (one of them twice), and after each thread is read.
     */
    @Test
    public void helpsSupportBadgeCountsTheUnreadThreads() {
        JsonArray tickets = session.server.supportTickets(HomeScreens.userId());
        for (String id : new String[]{"1", "2"}) {
            tickets.add(JsonParser.parseString("{\"id\":\"" + id + "\",\"subject\":\"Gameplay\",\"comments\":[]}"));
        }
        helpShowsSupportBadge("");
        for (int ticket : new int[]{0, 1, 1}) {
            tickets.get(ticket).getAsJsonObject().getAsJsonArray("comments").add(JsonParser.parseString(
                    "{\"id\":\"1" + ticket + "\",\"message\":\"We are on it\",\"from\":\"Support\",\"author_id\":\"support\"}"));
        }

        helpShowsSupportBadge("2");
        readSupportThread(0);
        helpShowsSupportBadge("1");
        readSupportThread(1);
        helpShowsSupportBadge("");
    }

    /** Help opened from JS shows this on its "Support messages" row's badge ("" for none) once it has refreshed the user. */
    private void helpShowsSupportBadge(String badge) {
        HelpFragment help = openHelp();
        HomeScreens.until(() -> {
            View label = help.getView().findViewById(R.id.SUPPORT_MESSAGES);
            if (label == null) {
                return false;
            }
            View row = (View) label.getParent();
            while (row.findViewById(R.id.account_menu_badge) == null) row = (View) row.getParent();
            return badge.equals(row.findViewById(R.id.account_menu_badge).getVisibility() != View.VISIBLE ? ""
                    : ((TextView) row.findViewById(R.id.account_menu_badge_text)).getText().toString());
        });
    }

    /** Support messages opened from JS; the thread in this row is opened and read. */
    private void readSupportThread(int position) {
        home.gotoDestination("SupportMessages", null, null);
        RecyclerView rows = HomeScreens.shown(home, SupportMessagesFragment.class).getView().findViewById(R.id.skz_messages_holder);
        HomeScreens.until(() -> rows.findViewHolderForAdapterPosition(position) != null);
        HomeScreens.tap(rows.findViewHolderForAdapterPosition(position).itemView);
        RecyclerView thread = HomeScreens.shown(home, SupportMessageDetailsFragment.class).getView().findViewById(R.id.skz_support_messages_list);
        HomeScreens.until(() -> thread.getAdapter() != null);
    }

    /** Help left scrolled down (a short landscape screen) comes back from the FAQ where it was left. */
    @Test
    @Config(qualifiers = "w470dp-h160dp")
    public void helpComesBackScrolledAsItWasLeft() {
        HelpFragment help = openHelp();
        RecyclerView menu = help.getView().findViewById(R.id.help_menu_recycler);
        int last = menu.getAdapter().getItemCount() - 1;
        menu.scrollToPosition(last);
        HomeScreens.until(() -> ((LinearLayoutManager) menu.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        home.gotoDestination("FAQ", null, null);
        HomeScreens.shown(home, FAQFragment.class);
        home.getSupportFragmentManager().popBackStack();

        HelpFragment back = HomeScreens.shown(home, HelpFragment.class);
        RecyclerView backMenu = back.getView().findViewById(R.id.help_menu_recycler);
        HomeScreens.until(() -> backMenu.findViewHolderForAdapterPosition(last) != null);
    }
}
