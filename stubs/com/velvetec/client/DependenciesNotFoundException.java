// Stand-in for com.velvetec.client.DependenciesNotFoundException (the VelveTec geolocation compliance client SDK),
// written for this build: what VelveTecClient.getInstance declares when libraries it needs are missing (the
// stand-in needs none, so it never throws it).
package com.velvetec.client;

public class DependenciesNotFoundException extends Exception {

    public DependenciesNotFoundException(String message) {
        super(message);
    }
}
