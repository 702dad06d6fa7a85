package com.lanravo.example;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;

import java.math.BigDecimal;

/**
 * A short host game: its activity extends LanravoActivity (as a game embedding the SDK does), names
 * itself in the manifest meta-data lanravo_game_activity, launches the SDK from a button and, once
 * the SDK has started a match, reports its progress and its final score.
 */
public class ExampleGameActivity extends LanravoActivity {

    public static final int PLAY_BUTTON_ID = 0x0ca7e001;
    public static final int SCORE_BUTTON_ID = 0x0ca7e002;

    private int mScore;
    private TextView mScoreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(20, 40, 90));

        TextView title = new TextView(this);
        title.setText("Example Game");
        title.setTextColor(Color.WHITE);
        title.setTextSize(32);
        root.addView(title);

        mScoreView = new TextView(this);
        mScoreView.setTextColor(Color.WHITE);
        mScoreView.setText("Score: 0");
        root.addView(mScoreView);

        Button play = new Button(this);
        play.setId(PLAY_BUTTON_ID);
        play.setText("Play for prizes");
        play.setOnClickListener(v -> Lanravo.launch(this));
        root.addView(play);

        Button score = new Button(this);
        score.setId(SCORE_BUTTON_ID);
        score.setText("Score a point");
        score.setOnClickListener(v -> scorePoint());
        root.addView(score);

        setContentView(root);
    }

    /** During a match: the running score goes to the server, the final one ends the match. */
    private void scorePoint() {
        if (!Lanravo.isMatchInProgress()) {
            return;
        }
        mScore++;
        mScoreView.setText("Score: " + mScore);
        Lanravo.updatePlayersCurrentScore(this, BigDecimal.valueOf(mScore), Lanravo.getMatchInfo(this).getId());
        if (mScore >= 3) {
            Lanravo.displayTournamentResultsWithScore(this, BigDecimal.valueOf(mScore), Lanravo.getMatchInfo(this).getId());
            mScore = 0;
        }
    }
}
