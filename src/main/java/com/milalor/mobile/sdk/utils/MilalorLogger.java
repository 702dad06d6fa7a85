/*
 * Routes tagged SDK log messages either to a registered listener or to Android's Log under one
 * fixed tag, dropping any whose level is below a shared minimum. withTag returns a TaggedLogger
 * whose level methods first check isLoggable and then call emit, which formats the caller's
 * message and prefixes it with the tag and method name. The minimum level and the listener are
 * static, so every TaggedLogger sees changes made through setMinLevel and setLogListener.
 */
package com.milalor.mobile.sdk.utils;

import android.util.Log;

import com.milalor.mobile.sdk.MilalorSettings;

import java.util.Locale;

public final class MilalorLogger {
    public static final int LEVEL_NONE = 0;

    public interface IMilalorLog {
        void onLog(int level, String tag, String message, Throwable e);
    }

    private static IMilalorLog logListener;
    /**
     * Starts at VERBOSE so nothing is filtered until setMinLevel is called; isLoggable compares it
     * directly with Android Log level constants.
     */
    private static int minLevel = MilalorSettings.LogLevel.VERBOSE.priority;

    /**
     * A fixed US locale keeps numbers and decimals formatted the same whatever the device locale
     * is.
     */
    private static final Locale formatLocale = Locale.US;

    public static void setMinLevel(MilalorSettings.LogLevel level) {
        // A null level is treated as INFO through a recursive call.
        if (level == null) {
            setMinLevel(MilalorSettings.LogLevel.INFO);
            return;
        }

        minLevel = level.priority;
    }

    public static TaggedLogger withTag(String tag) {
        return new TaggedLogger(tag);
    }

    public static boolean isLoggable(int level) {
        // If minLevel is 4 (Log.INFO), debug at 3 is dropped while warn at 5 and error at 6 pass.
        return level >= minLevel;
    }

    public static void setLogListener(IMilalorLog logListener) {
        // Setting null sends output back to Android Log.
        MilalorLogger.logListener = logListener;
    }

    public final static class TaggedLogger {
        protected final String tag;

        protected TaggedLogger(String tag) {
            this.tag = tag;
        }

        public final void debug(String method, String messageFmt, Object... msgArgs) {
            if (!isLoggable(Log.DEBUG))
                return;

            emit(Log.DEBUG, method, messageFmt, null, msgArgs);
        }

        /**
         * Passes no format arguments, so messageFmt is formatted with an empty argument list, and
         * the method name is fixed to initialize.
         */
        public final void initError(String messageFmt, Throwable exception) {
            if (!isLoggable(Log.ERROR))
                return;

            emit(Log.ERROR, "initialize", messageFmt, exception);
        }

        public final void info(String method, String messageFmt, Object... msgArgs) {
            if (!isLoggable(Log.INFO))
                return;

            emit(Log.INFO, method, messageFmt, null, msgArgs);
        }

        public final void verbose(String method, String messageFmt, Object... msgArgs) {
            if (!isLoggable(Log.VERBOSE))
                return;

            emit(Log.VERBOSE, method, messageFmt, null, msgArgs);
        }

        public final void warn(String method, String messageFmt, Object... msgArgs) {
            if (!isLoggable(Log.WARN))
                return;

            emit(Log.WARN, method, messageFmt, null, msgArgs);
        }

        public final void error(String method, Throwable e) {
            if (!isLoggable(Log.ERROR))
                return;

            // An empty format yields only the prefix, such as "Net.connect() → [!] Error : ", and
            // the throwable carries the detail.
            emit(Log.ERROR, method, "", e);
        }

        public final void errorMessage(String method, String messageFmt, Object... msgArgs) {
            if (!isLoggable(Log.ERROR))
                return;

            emit(Log.ERROR, method, messageFmt, null, msgArgs);
        }

        private void emit(int level, String method, String messageFmt, Throwable exception, Object... msgArgs) {
            String linePattern = "%s.%s() → %s";

            // Tag Net, method connect, level WARN and format "code %d" with argument 5 produce
            // "Net.connect() → [!] Warning : code 5".
            if (level == Log.WARN) {
                linePattern = "%s.%s() → [!] Warning : %s";
            } else if (level == Log.ERROR) {
                linePattern = "%s.%s() → [!] Error : %s";
            }

            String message = String.format(formatLocale, linePattern, tag, method, String.format(formatLocale, messageFmt, msgArgs));

            // A listener receives each message in place of Android Log, together with any
            // throwable.
            if (logListener != null) {
                logListener.onLog(level, "MILALOR-SDK", message, exception);
            } else {
                Log.println(level, "MILALOR-SDK", message);
                // Without a listener the line is printed first, and if a throwable is present it
                // is written again through the Log method matching the level, which adds its stack
                // trace; levels outside these five cases get only the plain line.
                if (null != exception) {
                    switch (level) {
                        case Log.VERBOSE:
                            Log.v("MILALOR-SDK", message, exception);
                            break;

                        case Log.DEBUG:
                            Log.d("MILALOR-SDK", message, exception);
                            break;

                        case Log.INFO:
                            Log.i("MILALOR-SDK", message, exception);
                            break;

                        case Log.WARN:
                            Log.w("MILALOR-SDK", message, exception);
                            break;

                        case Log.ERROR:
                            Log.e("MILALOR-SDK", message, exception);
                            break;

                    }
                }
            }
        }
    }
}
