/*
 * Takes a snapshot of the platform's Build.VERSION values once, in the constructor, and keeps them
 * in final fields, with toString giving a one-line text form. Each value is read in its own try
 * block, so a failure on one is logged and leaves just that field at null or 0 while the others
 * are still filled.
 */
package unnamed;

import android.os.Build;

import com.milalor.mobile.sdk.utils.MilalorLogger;

/**
 * Represents the build version.
 */
public final class BuildVersion {

	protected static transient MilalorLogger.TaggedLogger log = MilalorLogger.withTag("MilalorVersion");

	public final String baseOs;
	public final String codename;
	public final String incremental;
	public final String release;
	public final String securityPatch;
	public final int previewSdkInt;
	public final int sdkInt;

	public BuildVersion() {
		super();

		// Values are gathered in locals first because a final field can be assigned only once, and
		// assigning it inside each try would leave it unassigned on the catch path, which the
		// language rejects.
		int sdk_int = 0;
		String baseOs = null, codename = null, incremental = null, release = null,
				securityPatch = null;
		int previewSdkInt = 0;

		try {
			baseOs = Build.VERSION.BASE_OS;
		} catch (Exception ex) {
			log.error("Version", ex);
		}
		try {
			codename = Build.VERSION.CODENAME;
		} catch (Exception ex) {
			log.error("Version", ex);
		}
		try {
			incremental = Build.VERSION.INCREMENTAL;
		} catch (Exception ex) {
			log.error("Version", ex);
		}
		try {
			release = Build.VERSION.RELEASE;
		} catch (Exception ex) {
			log.error("Version", ex);
		}
		try {
			securityPatch = Build.VERSION.SECURITY_PATCH;
		} catch (Exception ex) {
			log.error("Version", ex);
		}
		try {
			previewSdkInt = Build.VERSION.PREVIEW_SDK_INT;
		} catch (Exception ex) {
			log.error("Version", ex);
		}
		try {
			sdk_int = Build.VERSION.SDK_INT;
		} catch (Exception ex) {
			log.error("Version", ex);
		}

		this.baseOs = baseOs;
		this.codename = codename;
		this.incremental = incremental;
		this.release = release;
		this.securityPatch = securityPatch;
		this.previewSdkInt = previewSdkInt;
		this.sdkInt = sdk_int;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder("MilalorVersion{");
		sb.append("base_os=\'");
		StringAppender.appendParts(sb, baseOs, '\'', ", codename=\'");
		StringAppender.appendParts(sb, codename, '\'', ", incremental=\'");
		StringAppender.appendParts(sb, incremental, '\'', ", release=\'");
		StringAppender.appendParts(sb, release, '\'', ", security_patch=\'");
		StringAppender.appendParts(sb, securityPatch, '\'', ", preview_sdk_int=");
		// The two integer values follow their labels without quote marks, unlike the string
		// values.
		sb.append(previewSdkInt);

		sb.append(", sdk_int=");
		sb.append(sdkInt);

		sb.append('}');
		return sb.toString();
	}

}
