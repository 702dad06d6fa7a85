// Stand-in for com.singular.sdk.SingularConfig (Singular's attribution SDK, served only from Singular's own
// repository), written for this build: only the members the SDK calls. The API key, secret and global properties.
package com.singular.sdk;

import java.util.HashMap;
import java.util.Map;

public class SingularConfig {
    final String apiKey;
    final String secret;
    final Map<String, String> globalProperties = new HashMap<>();

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    /** overrideExisting: whether the value replaces one already set under the key. */
    public SingularConfig withGlobalProperty(String key, String value, boolean overrideExisting) {
        if (overrideExisting || !globalProperties.containsKey(key)) {
            globalProperties.put(key, value);
        }
        return this;
    }
}
