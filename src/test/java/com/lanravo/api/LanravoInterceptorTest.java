package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanravo.Lanravo;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.activity.LoadingActivity;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.testing.SdkSession;
import com.lanravo.testing.SdkTestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The SDK started by the game against a backend (the stand-in, behind StandInFront) that refuses
 * the settings because the device's clock is wrong.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoInterceptorTest {
    private SdkSession sdk;
    private StandInFront front;

    @After
    public void tearDown() {
        front.stop();
        sdk.stop();
    }

    @Test
    public void wrongDeviceTimeScreenShowsTheServersMessage() throws Exception {
        sdk = SdkSession.newProcess();
        front = new StandInFront(sdk.server.url()).start();
        SdkTestEnv.installHostGame(front.url(), ExampleGameActivity.class);
        front.answer("GET /v1/settings", 403,
                "[{\"name\":\"INVALID_DEVICE_TIME\",\"message\":\"Your clock is 2 hours off\",\"param\":null}]");

        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Lanravo.launch(game);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        Intent screen = sdk.nextActivity(loading);
        assertEquals(AppDisabledActivity.class.getName(), screen.getComponent().getClassName());
        Robolectric.buildActivity(AppDisabledActivity.class, screen).setup();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your clock is 2 hours off", shadowOf(prompt).getMessage().toString());
    }
}
