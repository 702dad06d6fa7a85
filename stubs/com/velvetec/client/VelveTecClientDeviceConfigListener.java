// Stand-in for com.velvetec.client.VelveTecClientDeviceConfigListener (the VelveTec geolocation compliance client SDK),
// written for this build: told that location services are off; it answers true to cancel the geolocation.
package com.velvetec.client;

import java.util.Set;

public interface VelveTecClientDeviceConfigListener {
    boolean onLocationServicesDisabled(Set<IVelveTecClient.LocationServiceType> locationServiceTypes);
}
