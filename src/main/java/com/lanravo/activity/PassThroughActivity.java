package com.lanravo.activity;

import android.os.Bundle;

import com.lanravo.R;

/**
 * Light screen placed over the game. Its layout only holds the fragment container
 * contents_container; subclasses may replace it with their own layout.
 */
public class PassThroughActivity extends LanravoInternalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_through);
    }
}
