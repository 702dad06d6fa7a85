package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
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

    /** Once the player has a support ticket, Help shows the "Support messages" row; the user carries support's unread reply. */
    @Test
    public void helpShowsSupportMessagesOnceThePlayerHasATicket() {
        session.server.supportTickets(HomeScreens.userId()).add(JsonParser.parseString("{\"id\":\"1\",\"subject\":\"Gameplay\","
                + "\"comments\":[{\"id\":\"2\",\"message\":\"Your score is back\",\"from\":\"Support\",\"author_id\":\"support\"}]}"));
        HelpFragment help = openHelp();

        HomeScreens.until(() -> help.getView().findViewById(R.id.SUPPORT_MESSAGES) != null);
        View row = (View) help.getView().findViewById(R.id.SUPPORT_MESSAGES).getParent();
        while (row.findViewById(R.id.account_menu_badge_text) == null) row = (View) row.getParent();
        assertEquals("1", ((TextView) row.findViewById(R.id.account_menu_badge_text)).getText().toString());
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
