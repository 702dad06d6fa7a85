/*
 * Restarts the Lanravo UI. relaunch starts a new RelaunchActivity and finishes the caller, and the
 * new activity shows the styled background before it calls Lanravo.launch.
 */
package com.lanravo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;
import com.lanravo.R;
import com.lanravo.Lanravo;
import com.lanravo.util.LanravoStyleManager;
import com.squareup.picasso.Picasso;

public class RelaunchActivity extends AppCompatActivity {


    public static void relaunch(Activity activity) {
        Intent i = new Intent(activity, RelaunchActivity.class);
        // The wrapper logs the call and skips it only on a null intent, which cannot happen here
        // because the intent was just built.
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, i);
        activity.finish();
    }

    private void setupBackground() {
        ImageView bg = findViewById(R.id.background_container);

        // Only Drawable and Uri results are applied; any other type, including null, leaves the
        // view as the layout set it.
        Object background = LanravoStyleManager.getBackground(this);

        if (background instanceof Drawable) {
            if (bg != null) {
                bg.setBackground(((Drawable) background));
            }
        } else if (background instanceof Uri) {
            if (bg != null) {
                // Picasso loads asynchronously, so the image may appear after Lanravo.launch has
                // already run.
                Picasso.get().load(((Uri) background)).into(bg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain background_container; otherwise findViewById returns null and
        // setupBackground changes nothing.
        setContentView(R.layout.skz_background_view);

        setupBackground();

        Lanravo.launch(RelaunchActivity.this);
    }

    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent i){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(i == null){
            return;
        }
        activity.startActivity(i);
    }
}
