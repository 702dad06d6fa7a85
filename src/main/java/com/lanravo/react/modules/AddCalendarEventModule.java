/*
 * Gives JavaScript a method that writes a calendar event, with an optional reminder, straight into
 * the Calendar provider and reports the outcome through a promise. addEventToCalendar first checks
 * the write and read calendar permissions and requests them one after the other when they are
 * missing. A denial is stored in SharedPreferences, so a later call with write access still
 * missing rejects at once with a hint to use Settings. The insert uses the primary calendar, falls
 * back to the first calendar at or above contributor access, and rejects with NO_CALENDAR if it
 * finds neither.
 */
package com.lanravo.react.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.PermissionUtils;

/**
 * Native Android module that adds events to the device calendar by
 * inserting them directly into the Calendar provider.
 */
@ReactModule(name = AddCalendarEventModule.REACT_CLASS)
public class AddCalendarEventModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * The name JavaScript uses for this module; getName returns the same string as a literal.
     */
    public static final String REACT_CLASS = "SKZCalendarHelper";
    private static final String PREFS_NAME = "LanravoCalendarPrefs";
    /**
     * Written only when a permission request is denied; read to skip prompting again.
     */
    private static final String PREF_KEY_CALENDAR_PERMISSION_ASKED = "calendar_permission_asked";
    private final ReactApplicationContext reactContext;
    /**
     * This field and the next are overwritten by each addEventToCalendar call; only the
     * settings-denial branch reads eventPromise.
     */
    private Promise eventPromise;
    private ReadableMap pendingConfig;

    public AddCalendarEventModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;

        // Registers for activity events; both callbacks below are empty, so permission results
        // arrive only through PermissionUtils observers.
        reactContext.addActivityEventListener(this);
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}

    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public String getName() {
        return "SKZCalendarHelper";
    }

    /**
     * Adds an event to Android Calendar by inserting directly into the Calendar database.
     * The calendar app is not opened.
     *
     * @param config  ReadableMap containing event details from React Native
     * @param promise Promise to resolve/reject with result to React Native
     */
    private void addEventToCalendarDatabase(ReadableMap config, Promise promise) {
        try {
            final android.content.ContentResolver cr = reactContext.getContentResolver();
            // The pattern expects milliseconds and a literal Z, read as UTC, so a date string
            // without the ".SSS" part throws ParseException and ends in the ERROR rejection below.
            final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault());
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));

            // -1 is the not-found value that both calendar lookups return.
            long calendarId = getDefaultCalendarId();
            if (calendarId == -1) {
                promise.reject("NO_CALENDAR", "No default calendar found");
                return;
            }

            android.content.ContentValues values = new android.content.ContentValues();

            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            // The stored time zone is the device's, while DTSTART and DTEND are absolute epoch
            // milliseconds taken from the UTC parse.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.STATUS, 1);

            // Each event field is optional, and a key that is absent leaves its column unwritten.
            if (config.hasKey("title")) {
                values.put(CalendarContract.Events.TITLE, config.getString("title"));
            }
            if (config.hasKey("description")) {
                values.put(CalendarContract.Events.DESCRIPTION, config.getString("description"));
            }
            if (config.hasKey("startDate")) {
                java.util.Date startDate = sdf.parse(config.getString("startDate"));
                values.put(CalendarContract.Events.DTSTART, startDate.getTime());
            }
            if (config.hasKey("endDate")) {
                java.util.Date endDate = sdf.parse(config.getString("endDate"));
                values.put(CalendarContract.Events.DTEND, endDate.getTime());
            }
            if (config.hasKey("location")) {
                values.put(CalendarContract.Events.EVENT_LOCATION, config.getString("location"));
            }

            // A null uri means the provider did not create the row, which leads to the
            // INSERT_FAILED rejection.
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // The row id of the new event, taken from the last segment of the returned uri,
                // links the reminder to it.
                long eventId = Long.parseLong(uri.getLastPathSegment());

                if (config.hasKey("alarmOffsetMinutes")) {
                    int alarmMinutes = config.getInt("alarmOffsetMinutes");
                    final android.content.ContentValues reminders = new android.content.ContentValues();

                    reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
                    reminders.put(CalendarContract.Reminders.MINUTES, alarmMinutes);
                    reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    // The result of the reminder insert is not checked, so the promise still
                    // resolves if only this insert fails.
                    cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);
                }

                promise.resolve("Event added successfully to calendar");
            } else {
                promise.reject("INSERT_FAILED", "Failed to insert event into calendar");
            }

        } catch (Exception e) {
            // Parse errors, type mismatches from getString or getInt, and provider exceptions all
            // end here with code ERROR and the exception message.
            promise.reject("ERROR", "Error adding event to calendar database: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first calendar whose access level is at least CAL_ACCESS_CONTRIBUTOR; with no
     * sort order, which qualifying calendar comes first is up to the provider. Any exception is
     * swallowed and gives -1.
     */
    private long getAnyWritableCalendarId() {
        try {
            final android.content.ContentResolver cr = reactContext.getContentResolver();
            final String[] projection = {CalendarContract.Calendars._ID};
            final String selection = "calendar_access_level >= ?";  // 500 = contributor access
            final String[] selectionArgs = {String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)};

            Cursor cursor = cr.query(
                    CalendarContract.Calendars.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                final int idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                final long calendarId = cursor.getLong(idIndex);

                // The cursor is closed on both paths, before the id is returned and when no row
                // matched.
                cursor.close();
                return calendarId;
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {}

        return -1;
    }

    /**
     * Looks for the calendar flagged primary; no row, a null cursor or an exception all fall back
     * to getAnyWritableCalendarId, so the only result that means not found is that method's -1.
     */
    private long getDefaultCalendarId() {
        try {
            final android.content.ContentResolver cr = reactContext.getContentResolver();
            final String[] projection = new String[]{CalendarContract.Calendars._ID};
            final String selection = CalendarContract.Calendars.IS_PRIMARY + " = ?";
            final String[] selectionArgs = new String[]{"1"};

            Cursor cursor = cr.query(
                    CalendarContract.Calendars.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex(CalendarContract.Calendars._ID);
                long calendarId = cursor.getLong(idIndex);
                cursor.close();
                return calendarId;
            }

            if (cursor != null) {
                cursor.close();
            }

            return getAnyWritableCalendarId();

        } catch (Exception e) {
            return getAnyWritableCalendarId();
        }
    }

    private SharedPreferences getPreferences() {
        // A private preferences file that stores only the permission-asked flag.
        return reactContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean hasAskedForPermission() {
        return getPreferences().getBoolean(PREF_KEY_CALENDAR_PERMISSION_ASKED, false);
    }

    private void markPermissionAsked() {
        getPreferences().edit().putBoolean(PREF_KEY_CALENDAR_PERMISSION_ASKED, true).apply();
    }

    /**
     * Adds the event described by config to the calendar database.
     *
     * @param config  ReadableMap containing event details from React Native
     * @param promise Promise to resolve/reject with result to React Native
     */
    private void openCalendarIntent(ReadableMap config, Promise promise) {
        try {
            // addEventToCalendarDatabase already catches its own exceptions and settles the
            // promise, so this catch only handles failures outside that method's try.
            addEventToCalendarDatabase(config, promise);
        } catch (Exception e) {
            promise.reject("ERROR", "Error adding event to calendar: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void addEventToCalendar(final ReadableMap config, final Promise promise) {
        pendingConfig = config;
        eventPromise = promise;

        PermissionUtils permissionUtils = LanravoApplicationDelegate.getPermissionUtils();

        // With both permissions already granted, the event is inserted at once and no prompt is
        // shown.
        if (permissionUtils.hasPermission(Manifest.permission.WRITE_CALENDAR)
                && permissionUtils.hasPermission(Manifest.permission.READ_CALENDAR)) {
            openCalendarIntent(config, promise);
        } else if (hasAskedForPermission() && !permissionUtils.hasPermission(Manifest.permission.WRITE_CALENDAR)) {
            eventPromise.reject("PERMISSION_DENIED_SETTINGS",
                    "Calendar permissions are denied. Please enable calendar access in Settings.");
        } else {
            // WRITE_CALENDAR is requested here, then READ_CALENDAR if still missing; on grant the insert runs.
            permissionUtils.requestPermission(
                    Manifest.permission.WRITE_CALENDAR,
                    new PermissionUtils.PermissionObserver() {
                        @Override
                        public void onPermissionResult(String permission, boolean isGranted) {
                            // After the write grant, the same observer is reused for the read
                            // request, so it runs a second time: with read granted and present, it
                            // takes the next branch and inserts the event.
                            if (isGranted && !permissionUtils.hasPermission(Manifest.permission.READ_CALENDAR)) {
                                permissionUtils.requestPermission(Manifest.permission.READ_CALENDAR, this);
                            } else if (isGranted) {
                                openCalendarIntent(config, promise);
                            } else {
                                // A denial of either permission stores the flag and rejects, so a
                                // later call with write access still missing takes the settings
                                // branch above.
                                markPermissionAsked();
                                promise.reject("PERMISSION_DENIED",
                                        "Calendar permissions denied");
                            }
                        }
                    }
            );
        }
    }
}
