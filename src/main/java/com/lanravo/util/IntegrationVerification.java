package com.lanravo.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanravo.LanravoControlCenter;
import com.lanravo.model.FullBackupContent;
import com.lanravo.storage.LanravoAssetManager;

import java.io.IOException;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Checks at initialization that the host app extends a Lanravo activity. When backup is allowed, it
 * also checks that the backup rules keep the "ota" file out.
 */
@Singleton
public class IntegrationVerification {

	private static final String TAG = "IntegrationVerification";
	private static final String FILE = "file";

	@Inject Context mContext;
	@Inject LanravoAssetManager mAssetManager;

	@Inject
	IntegrationVerification() {}

	// --------------------------------------------------
	// Private Methods
	// --------------------------------------------------

	private boolean verifyActivity(LanravoControlCenter.InitializationListener listener) {
		return verifyIsLanravoActivity(listener);
	}

	/**
	 * Calls listener.onError and returns false in two cases: the game activity class cannot be
	 * loaded, or no class in its chain is in the com.lanravo. package.
	 */
	private boolean verifyIsLanravoActivity(LanravoControlCenter.InitializationListener listener) {
		Class<?> gameActivity = null;

		try {
			gameActivity = Class.forName(GameUtils.getGameActivityClassName(mContext));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (gameActivity == null) {
			listener.onError("Integration Error:\nLanravo game activity cannot be found in application's manifest file", LanravoConstants.AppDisabledMode.INTEGRATION_ERROR);
			return false;
		}

		final Class<?> hostGameActivity = gameActivity;
		// walk up the class hierarchy until a Lanravo class or android.app.Activity is reached
		Class<?> gameActivityParent = gameActivity.getSuperclass();
		// The walk stops at android.app.Activity or at a class whose superclass is null, and that
		// last class is never tested for the prefix.
		while (gameActivityParent != null && !gameActivity.getName().equals("android.app.Activity")) {
			if (gameActivity.getName().startsWith("com.lanravo.")) {
				return true;
			}
			gameActivity = gameActivityParent;
			gameActivityParent = gameActivity.getSuperclass();
		}

		// The simple name reported is that of the host game activity.
		listener.onError(
				String.format(Locale.getDefault(),
						"Integration Error:\nThe %s class must inherit from LanravoActivity or LanravoNativeActivity instead of Activity",
						hostGameActivity.getSimpleName()),
						LanravoConstants.AppDisabledMode.INTEGRATION_ERROR);
		return false;
	}

	private void verifyManifest() {
		verifyBackupRules();
	}
	// --------------------------------------------------
	// Public Methods
	// --------------------------------------------------

	public boolean verify(LanravoControlCenter.InitializationListener listener) {
		// Manifest checks run only after the activity check passes.
		if (! verifyActivity(listener)) {
			return false;
		}

		verifyManifest();
		return true;
	}

	/**
	 * Returns early only when the package is found and FLAG_ALLOW_BACKUP is clear. If the package
	 * lookup fails, the rules are still checked.
	 */
	public void verifyBackupRules() {
		try {
			final PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			final boolean allowBackup = (info.applicationInfo.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
			if(!allowBackup){
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// getting application's android:fullBackupContent attribute value from its resource id and invoking reflection
		try {
			// Reads the fullBackupContent resource id from the app's ApplicationInfo by
			// reflection.
			int fullBackupResId = Class.forName("android.content.pm.ApplicationInfo")
					.getDeclaredField("fullBackupContent")
					.getInt(mContext.getApplicationInfo());

			FullBackupContent fullBackupContent = mAssetManager.getResourceFileData(fullBackupResId, FullBackupContent.class);
			if(!verifyFullBackupContent(fullBackupContent)){
				// RuntimeException is not in the catch list below, so it propagates to the caller.
				throw new RuntimeException("Integration Error: " +
						"Please follow the minimum Auto Backup rules matching res/xml/backup_rules.xml in your fullBackupContent file");
			}

		} catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException |
				InstantiationException | IOException | XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null counts as valid. Otherwise "ota" must appear in the excludes and must not appear in the
	 * includes.
	 */
	public boolean verifyFullBackupContent(FullBackupContent fullBackupContent) {
		if(fullBackupContent == null) {
			// no fullBackupContent rules to check
			return true;
		}

		// the "ota" file must not be included in the backup
		boolean lanravoAllowedInRules = !fullBackupContent.getIncludes().contains(FILE, "ota");

		// the "ota" file must be excluded from the backup
		boolean excludeAllowsLanravoFile = fullBackupContent.getExcludes().contains(FILE, "ota");

		return lanravoAllowedInRules && excludeAllowsLanravoFile;
	}
	// --------------------------------------------------
}
