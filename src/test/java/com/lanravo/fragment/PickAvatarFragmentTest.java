package com.lanravo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.lanravo.R;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.testing.HomeScreens;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickAvatarFragmentTest extends HomeScreens {
    /**
     * Edit profile: a picture picked from the gallery is cut to a 650 square avatar and uploaded.
     * The picture is portrait, 1000x2000, with its left quarter red: the avatar keeps the whole
     * width, so its left edge is red. No progress overlay is left behind.
     */
    @Test
    public void aPickedPictureIsUploadedAsTheAvatar() throws Exception {
        Bitmap picture = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int y = 0; y < 2000; y++) {
            for (int x = 0; x < 250; x++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        PickAvatarFragment screen = pickedOnEditProfile(picture);
        HomeScreens.tap(screen.getView().findViewById(R.id.skz_btn_next));

        HomeScreens.until(() -> !HomeScreens.player(session).get("avatar_url").isJsonNull());
        HomeScreens.gone(home, PickAvatarFragment.class);
        // the progress overlay shown for the upload goes once the user is refreshed
        HomeScreens.gone(home, ProgressModalDialog.class);
        JsonElement url = HomeScreens.player(session).get("avatar_url");
        Bitmap avatar;
        try (InputStream in = new URL(url.getAsString()).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            avatar = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
        }
        assertNotNull(avatar);
        assertEquals(650, avatar.getWidth());
        assertEquals(650, avatar.getHeight());
        int leftEdge = avatar.getPixel(40, 325);
        assertTrue("left edge " + Integer.toHexString(leftEdge), Color.red(leftEdge) > 200 && Color.blue(leftEdge) < 60);
    }

    /** Edit profile with the backend gone: the upload fails, the error shows and no progress overlay is left. */
    @Test
    public void aFailedUploadLeavesNoProgressOverlay() throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        PickAvatarFragment screen = pickedOnEditProfile(picture);
        session.server.stop();
        HomeScreens.tap(screen.getView().findViewById(R.id.skz_btn_next));

        HomeScreens.shown(home, GeneralAlertDialog.class);
        HomeScreens.gone(home, ProgressModalDialog.class);
    }

    /** Edit profile with the picture picked from the gallery and shown, past home's start-up. */
    private PickAvatarFragment pickedOnEditProfile(Bitmap picture) throws Exception {
        File file = new File(home.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        home.gotoDestination("EditProfile", null, null);
        PickAvatarFragment screen = HomeScreens.shown(home, PickAvatarFragment.class);
        HomeScreens.tap(screen.getView().findViewById(R.id.skz_avatar_choose));
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        HomeScreens.until(() -> ((android.widget.ImageView) screen.getView().findViewById(R.id.skz_avatar)).getDrawable() != null);
        HomeScreens.pastStartUp();
        return screen;
    }
}
