// Stand-in for com.velvetec.client.keySet (an obfuscated name in the VelveTec geolocation compliance client SDK),
// written for this build: only the named member that com.velvetec.internal calls (on VelveTecClient.values, which
// the stand-in client leaves null): the location service type of the running geolocation.
package com.velvetec.client;

public abstract class keySet {

    public abstract com.velvetec.internal.IVelveTecClient$LocationServiceType BuildConfig();
}
