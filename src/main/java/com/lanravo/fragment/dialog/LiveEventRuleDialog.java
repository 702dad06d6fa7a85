/*
 * Shows a fullscreen rules dialog for one tournament, listing its name and a row per prize, and
 * lets the user acknowledge the rules. setTournament must be called before the view is created,
 * because onCreateView reads the tournament's name and prizes with no null check. onAttach loads
 * the user preferences and adopts the target fragment as listener when it implements RuleListener.
 * Pressing submit records the tournament as seen only when the checkbox is ticked, then dismisses
 * the dialog and notifies the listener with the same tournament.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Tournament;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.NumberUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LiveEventRuleDialog extends OverlayDialogFragment {

    private CheckBox seenRuleCheckBox;
    private RuleListener listener;
    private TextView matchTitle;
    View rootView;
    private LinearLayout prizesGroup;
    private Tournament tournament;
    private LanravoUserPreferences prefs;

    public LiveEventRuleDialog() {
    }

    public static LiveEventRuleDialog newInstance() {
        LiveEventRuleDialog fragment = new LiveEventRuleDialog();
        return fragment;
    }

    /**
     * Inflates one row per prize into prizesGroup. A non-empty custom prize list takes priority,
     * and the cash prize list is used only when custom prizes are null or empty.
     */
    private void setPrizeViews() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View scrollviewItem;

        List<Tournament.CustomPrize> customPrizes = tournament.getCustomPrizes();
        List<Tournament.Prize> prizes = tournament.getPrizes();

        if (customPrizes != null) {
            // Sorts the custom prizes in place by descending position, because the comparator is
            // o2 - o1; for example, positions 3, 1, 2 become 3, 2, 1.
            Collections.sort(customPrizes, new Comparator<Tournament.CustomPrize>() {
                @Override
                public int compare(Tournament.CustomPrize o1, Tournament.CustomPrize o2) {
                    return o2.getPosition() - o1.getPosition();
                }
            });
        }

        if (customPrizes != null && customPrizes.size() > 0) {
            // Walking the descending list from its end adds rows in ascending position. With the
            // sorted list [3, 2, 1], i = 2 adds position 1 first.
            for (int i = customPrizes.size() - 1; i >= 0; i--) {
                scrollviewItem = inflater.inflate(R.layout.scrollview_live_event_prizes, null);
                // Striping follows the index i, not the row order. With three custom prizes the
                // rows for i = 2, 1, 0 come out plain, light, plain.
                if (i % 2 == 1) {
                    scrollviewItem.setBackgroundColor(getResources().getColor(R.color.skz_live_event_rule_prize_light));
                }
                ((TextView) byId(scrollviewItem, R.id.skz_live_event_rule_prize)).setText(customPrizes.get(i).getName());
                ((TextView) byId(scrollviewItem, R.id.skz_live_event_rule_position)).setText(NumberUtils.ordinal(customPrizes.get(i).getPosition()) + getString(R.string.skz_prize_place));
                prizesGroup.addView(scrollviewItem);
            }
        } else {
            // Cash prizes are added in the order the tournament returns them, without sorting, and
            // odd indexes get the light background.
            for (int i = 0; i < prizes.size(); i++) {
                scrollviewItem = inflater.inflate(R.layout.scrollview_live_event_prizes, null);
                if (i % 2 == 1) {
                    scrollviewItem.setBackgroundColor(getResources().getColor(R.color.skz_live_event_rule_prize_light));
                }
                ((TextView) byId(scrollviewItem, R.id.skz_live_event_rule_prize)).setText(String.format(getResources().getString(R.string.skz_tournament_cash_prize_double), prizes.get(i).getCashPrize()));
                ((TextView) byId(scrollviewItem, R.id.skz_live_event_rule_position)).setText(NumberUtils.ordinal(prizes.get(i).getPosition()) + getString(R.string.skz_prize_place));
                prizesGroup.addView(scrollviewItem);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The submit listener needs prefs, so it must be set here before any click can happen.
        prefs = LanravoUserPreferences.instance(activity);
        // A null target fails instanceof, so no listener is set in that case. A listener from
        // setListener called before attach is replaced when the target implements RuleListener.
        if (getTargetFragment() instanceof RuleListener) {
            this.listener = (RuleListener) getTargetFragment();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setFullscreen(true);
        rootView = inflater.inflate(R.layout.fragment_live_event_rule, container, false);
        seenRuleCheckBox = byId(rootView, R.id.seen_rule_checkBox);
        matchTitle = byId(rootView, R.id.match_title);
        matchTitle.setText(tournament.getName());
        prizesGroup = byId(rootView, R.id.match_prizes_group);
        // prizesGroup must be assigned before this call, because setPrizeViews adds its rows to
        // it.
        setPrizeViews();

        byIdWithClick(rootView, R.id.skz_seen_rule_submit, mSubmitSeenPref);
        return rootView;
    }

    /**
     * Saves the seen flag first, then dismisses, then notifies. The listener therefore runs after
     * the dialog has been asked to close.
     */
    private View.OnClickListener mSubmitSeenPref = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (seenRuleCheckBox.isChecked()) {
                prefs.setSeenLiveEvents(tournament.getId());
            }
            LiveEventRuleDialog.this.dismiss();
            if (listener != null) {
                listener.ruleSeen(tournament);
            }
        }
    };

    /**
     * Sets the listener directly. onAttach overrides it whenever the target fragment implements
     * RuleListener.
     */
    public void setListener(RuleListener listener) {
        this.listener = listener;
    }

    public void setTournament(Tournament tournament) {
        this.tournament = tournament;
    }


    /**
     * Implemented by the caller to learn which tournament's rules were acknowledged once submit is
     * pressed.
     */
    public interface RuleListener {
        void ruleSeen(Tournament tournament);
    }
}
