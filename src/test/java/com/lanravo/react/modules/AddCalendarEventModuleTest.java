/*
 * Checks the calendar bridge module end to end. JS calls addEventToCalendar through the React
 * bridge harness, and the module asks for calendar permissions when it needs them. Its writes go
 * to a fake calendar content provider registered under the CalendarContract authority, which
 * answers every query with one calendar and records each inserted event or reminder in static
 * lists that the tests read back. The tests cover three paths: permissions granted up front, the
 * permission result arriving after the call, and a refusal that makes a later call be rejected
 * with another code.
 */
package com.lanravo.react.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lanravo.react.ReactBridgeHarness;
import com.lanravo.react.ReactBridgeHarness.RecordingPromise;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SKZCalendarHelper: puts a tournament's start into the player's calendar, with a reminder. */
@RunWith(RobolectricTestRunner.class)
public class AddCalendarEventModuleTest {
    private static final String MODULE = "SKZCalendarHelper";

    /** The device's calendar: one primary calendar (id 3); keeps what is inserted. */
    public static final class Calendar extends ContentProvider {
        /**
         * Static so the tests can read what was written through the class rather than through the
         * provider instance Robolectric creates; onCreate empties it for each new provider.
         */
        static final List<ContentValues> events = new ArrayList<>();
        static final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Each test's setUp registers a new provider, and clearing here keeps rows inserted by
            // an earlier test out of the next test's assertions.
            events.clear();
            reminders.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets this same single row, whatever its URI, selection or arguments, so
            // the module's calendar lookup always finds id 3.
            MatrixCursor calendars = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            calendars.addRow(new Object[]{3L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are routed by exact URI: only Reminders.CONTENT_URI goes to reminders, and
            // anything else, including the events URI, counts as an event.
            List<ContentValues> table = uri.equals(CalendarContract.Reminders.CONTENT_URI) ? reminders : events;
            table.add(values);
            // Ids are 40 plus the table's new size, so the first event comes back with id 41. The
            // reminder test relies on the module reading the event id from this returned URI.
            return ContentUris.withAppendedId(uri, 40 + table.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ReactBridgeHarness bridge;

    @Before
    public void setUp() throws Exception {
        // The launched bridge gives the module its activity, and registering the provider for the
        // calendar authority sends all of the module's calendar reads and writes in the test to
        // Calendar.
        bridge = ReactBridgeHarness.launch();
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        bridge.stop();
    }

    /**
     * Start and end are one hour apart in UTC. The reminder offset is a double because JS numbers
     * arrive over the bridge as doubles.
     */
    private static JavaOnlyMap finalEvent() {
        return JavaOnlyMap.of("title", "Grand final", "startDate", "2027-03-01T18:00:00.000Z",
                "endDate", "2027-03-01T19:00:00.000Z", "alarmOffsetMinutes", 15.0);
    }

    @Test
    public void eventAndItsReminderGoIntoThePrimaryCalendar() {
        // Granting both permissions before the call lets the module write at once, without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        RecordingPromise promise = new RecordingPromise();
        bridge.call(MODULE, "addEventToCalendar", finalEvent(), promise);

        assertEquals("Event added successfully to calendar", promise.value);
        ContentValues event = Calendar.events.get(0);
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Grand final", event.getAsString(CalendarContract.Events.TITLE));
        // The module parses the ISO start string into epoch milliseconds. The end value is
        // 3,600,000 ms later, matching the one-hour gap between the two strings.
        assertEquals(1803924000000L, (long) event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(1803927600000L, (long) event.getAsLong(CalendarContract.Events.DTEND));
        ContentValues reminder = Calendar.reminders.get(0);
        // 41 is the id the provider returned for the first event (40 + 1), so the reminder is tied
        // to the event just inserted.
        assertEquals(41L, (long) reminder.getAsLong(CalendarContract.Reminders.EVENT_ID));
        // The 15.0 double sent by JS is stored as the integer minute count.
        assertEquals(15, (int) reminder.getAsInteger(CalendarContract.Reminders.MINUTES));
    }

    @Test
    public void permissionAskedForOnceThenGrantedAddsTheEventOnce() {
        RecordingPromise promise = new RecordingPromise();
        // Without permissions the module asks for them, and the promise stays open until the
        // result delivered below.
        bridge.call(MODULE, "addEventToCalendar", finalEvent(), promise);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR);
        // Granting on the shadow first lets the module's own permission check pass; then the
        // result for request code 0 with both grants resumes the pending add.
        bridge.activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertEquals("Event added successfully to calendar", promise.value);
        // One settlement shows the pending call finished exactly once and was not also rejected
        // when permissions were first missing.
        assertEquals(1, promise.settlements);
        assertEquals(1, Calendar.events.size());
    }

    @Test
    public void refusedPermissionRejectsAndLaterCallsPointToTheSettings() {
        RecordingPromise refused = new RecordingPromise();
        bridge.call(MODULE, "addEventToCalendar", finalEvent(), refused);
        bridge.activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        RecordingPromise later = new RecordingPromise();
        // A call made after a refusal gets a different code, telling JS to send the player to the
        // system settings instead of asking again.
        bridge.call(MODULE, "addEventToCalendar", finalEvent(), later);

        assertEquals("PERMISSION_DENIED", refused.rejectCode);
        assertEquals("PERMISSION_DENIED_SETTINGS", later.rejectCode);
        assertTrue(Calendar.events.isEmpty());
    }
}
