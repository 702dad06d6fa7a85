package com.lanravo.storage;

/**
 * Kind of over-the-air file being downloaded. The constant names travel through intent and job
 * extras (name() / valueOf()), so they must not be renamed.
 */
public enum OtaPackageType {
    JsBundle,
    Theme,
    ImagePrefetchList
}
