/*
 * Reads a full-backup-content XML document into two rule lists. parseTag sends each exclude
 * element to mExcludes and each include element to mIncludes through readTag, and passes any other
 * tag name to the helper's skip. Each rule records the domain and path attributes and whether it
 * excludes. BackupRules.contains looks up a rule by that exact pair.
 */
package com.lanravo.model;

import com.lanravo.util.XmlParseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FullBackupContent implements XmlParseHelper.XmlParsable {

    /**
     * A null namespace makes parser.require skip the namespace check, so tags match by name alone.
     */
    private static final String NS = null;
    private static final String DOMAIN = "domain";
    private static final String PATH = "path";
    private static final String EXCLUDE = "exclude";
    private static final String INCLUDE = "include";
    private static final String FULL_BACKUP_CONTENT = "full-backup-content";

    private final BackupRules mExcludes = new BackupRules();
    private final BackupRules mIncludes = new BackupRules();

    /**
     * Expects the parser on the start tag of an empty include or exclude element and leaves it on
     * the matching end tag. A child element or non-whitespace text makes nextTag or the second
     * require throw XmlPullParserException. A missing attribute comes back as null.
     */
    private BackupRule readTag(XmlPullParser parser, boolean isExclude) throws IOException, XmlPullParserException {
        String containingTag = isExclude ? EXCLUDE : INCLUDE;
        parser.require(XmlPullParser.START_TAG, NS, containingTag);
        String domain = parser.getAttributeValue(null, DOMAIN);
        String path = parser.getAttributeValue(null, PATH);
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, NS, containingTag);
        return isExclude ? new Exclude(domain, path) : new Include(domain, path);
    }

    public BackupRules getExcludes() {
        return mExcludes;
    }

    public BackupRules getIncludes() {
        return mIncludes;
    }

    @Override
    public String getRootTagName() {
        return FULL_BACKUP_CONTENT;
    }

    @Override
    public void parseTag(XmlParseHelper helper, String name) throws IOException, XmlPullParserException {
        switch (name) {
            case EXCLUDE:
                mExcludes.add(readTag(helper.getParser(), true));
                break;
            case INCLUDE:
                mIncludes.add(readTag(helper.getParser(), false));
                break;
            default:
                helper.skip();
                break;
        }
    }

    private static class Exclude extends BackupRule {
        private Exclude(String domain, String path) {
            super(domain, path, true);
        }
    }

    private static class Include extends BackupRule {
        private Include(String domain, String path) {
            super(domain, path, false);
        }
    }

    public abstract static class BackupRule {

        private final String domain;
        private final boolean exclude;
        private final String path;

        private BackupRule(String domain, String path, boolean exclude) {
            this.exclude = exclude;
            this.domain = domain;
            this.path = path;
        }

        public String getDomain() {
            return domain;
        }

        public String getPath() {
            return path;
        }

        public boolean isExclude() {
            return exclude;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(),
                    "%s (Domain: %s, Path: %s)",
                    exclude ? "Exclude" : "Include",
                    domain,
                    path);
        }
    }

    /**
     * The private constructor means only FullBackupContent creates these lists; callers reach them
     * through getExcludes and getIncludes.
     */
    public static class BackupRules extends ArrayList<BackupRule> {
        private BackupRules() {

        }

        /**
         * Needs both strings to equal a rule's domain and path exactly. A null argument returns
         * false at once, and a rule with a null attribute never matches.
         */
        public boolean contains(String domain, String path) {
            if (domain == null || path == null) {
                return false;
            }

            for (BackupRule rule : this) {
                if (domain.equals(rule.getDomain()) && path.equals(rule.getPath())) {
                    return true;
                }
            }

            return false;
        }
    }
}
