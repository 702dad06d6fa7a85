package com.lanravo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.google.gson.JsonObject;
import com.lanravo.example.ExampleGameActivity;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.testing.StandInMatches;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilTest {

    /**
     * A cash match asks for attestation before the game starts. Without working Play services
     * (as here) the served library gives no verdict: the match still goes to the game, and the
     * phone stays unattested.
     */
    @Test
    public void cashMatchOnAPhoneWithoutPlayServicesStaysUnattested() throws Exception {
        ReactBridgeHarness bridge = ReactBridgeHarness.launch();
        try {
            JsonObject tournament = bridge.server.tournaments().get("1").deepCopy();
            tournament.addProperty("is_cash", true);
            JsonObject match = StandInMatches.join(bridge.server, "1");
            bridge.call("SKZReactVersusManager", "passControlToPublisherForJoin",
                    StandInMatches.readable(tournament), StandInMatches.readable(match));
            ReactBridgeHarness.runUntil(() -> shadowOf(bridge.activity).peekNextStartedActivity() != null);

            assertEquals(ExampleGameActivity.class.getName(),
                    shadowOf(bridge.activity).getNextStartedActivity().getComponent().getClassName());
            Application app = RuntimeEnvironment.getApplication();
            assertEquals(LanravoPreferences.ATTESTATION_STATE_UNKNOWN,
                    LanravoPreferences.instance(app).getAttestationState(false));
        } finally {
            bridge.stop();
        }
    }

    /**
     * Bundles and themes are checked against the SDK's own key: well-formed ones signed with any
     * other key are rejected, as a file and as text.
     */
    @Test
    public void bundleAndThemeSignedWithAnotherKeyAreRejected() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair otherKey = generator.generateKeyPair();

        // bundle: code, then a 370-character section: an 18-character preamble, the Base64
        // signature of the code (padded with line breaks), and a 3-character postamble
        String code = "__d(function(){console.log('home')});\n";
        String signature = Base64.getEncoder().encodeToString(sign(otherKey, code.getBytes(StandardCharsets.UTF_8)));
        char[] padding = new char[370 - 18 - 3 - signature.length()];
        Arrays.fill(padding, '\n');
        String bundle = code + "/*---SIGNATURE---\n" + signature + new String(padding) + "*/\n";
        File bundleFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "index.android.bundle");
        Files.write(bundleFile.toPath(), bundle.getBytes(StandardCharsets.UTF_8));
        assertFalse(SecurityUtil.verifyJsBundleSignature(bundleFile));
        assertFalse(SecurityUtil.verifyJsBundleSignature(bundle));

        char[] colors = new char[400];
        Arrays.fill(colors, 'c');
        String payload = "{colors:" + new String(colors) + "}";
        String theme = "{\"payload\":\"" + payload + "\",\"signature\":\""
                + Base64.getEncoder().encodeToString(sign(otherKey, payload.getBytes(StandardCharsets.UTF_8))) + "\"}";
        assertFalse(SecurityUtil.verifyThemeJsonSignature(theme));
    }

    private static byte[] sign(KeyPair key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data);
        return signer.sign();
    }
}
