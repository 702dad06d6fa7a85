package com.lanravo.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.lanravo.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LanravoUserPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the singletons of an earlier test in this JVM hold that test's application
        ReflectionHelpers.setStaticField(LanravoUserPreferences.class, "sInstance", null);
        LanravoPreferences.clearInstance();
    }

    @Test
    public void signedInUserIsReadBackByAnotherInstanceAndClearedOnSignOut() {
        // as the API client reads it from the server
        User user = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson("{\"id\":\"1001\",\"username\":\"player1001\",\"z_balance\":250}", User.class);
        LanravoUserPreferences.instance(context).updateUser(user);

        // a new process, or a support screen with its own instance, reads the same user
        ReflectionHelpers.setStaticField(LanravoUserPreferences.class, "sInstance", null);
        LanravoUserPreferences other = new LanravoUserPreferences(context);
        assertEquals("1001", other.getUser().getId());
        assertEquals("player1001", other.getUsername());
        assertEquals(250, other.getUser().getZBalance());
        assertEquals("1001", LanravoPreferences.instance(context).getCurrentUserId());

        other.updateUser(null);
        assertNull(LanravoUserPreferences.instance(context).getUser());
        assertNull(LanravoPreferences.instance(context).getCurrentUserId());
    }
}
