/*
 * Tests EventBatchManager on its own. manager() feeds it settings through a proxy of the
 * preferences interface and installs a callback that records each batch in mSent and each dropped
 * batch in mMissed, answering every send with mServerUp. Tests add events by id, trigger sendBatch
 * or scheduleBatchTimer, and use elapse to move Robolectric's clock and run the manager's own
 * handler thread, then count what was sent. Each test must call manager() first, since tearDown
 * shuts down mManager.
 */
package com.lanravo.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.lanravo.storage.PreferencesManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The batching rules: size and time thresholds, retries and the drop after the last retry. The
 * manager hands its batches to a recording callback (EventIngestionService's place), so the test
 * decides whether a send succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBatchManagerTest {
    private final Map<String, String> mSettings = new HashMap<>();
    /**
     * Each entry is one batch as passed to onSendBatch, keyed by event id; the tests compare key
     * sets.
     */
    private final List<Map<String, JSONObject>> mSent = new ArrayList<>();
    private final List<Map<String, JSONObject>> mMissed = new ArrayList<>();
    /**
     * The outcome every send reports; set to false to make sends fail.
     */
    private boolean mServerUp = true;
    private EventBatchManager mManager;

    private EventBatchManager manager(String batchSize, String intervalSeconds) {
        mSettings.put("analytics.event.ingestion.batch.size", batchSize);
        mSettings.put("analytics.event.ingestion.batch.interval.seconds", intervalSeconds);
        mSettings.put("analytics.event.ingestion.max.retry.attempts", "2");
        mSettings.put("analytics.event.ingestion.retry.delay.seconds", "5");
        // The proxy answers getSettings with mSettings and null for any other method, so the
        // manager sees only the four ingestion settings put here.
        PreferencesManager.LanravoManager prefs = (PreferencesManager.LanravoManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PreferencesManager.LanravoManager.class},
                (proxy, method, args) -> "getSettings".equals(method.getName()) ? mSettings : null);
        mManager = new EventBatchManager(new EventIngestionSettings(prefs));
        mManager.setCallback(new EventBatchManager.BatchSendCallback() {
            @Override
            public void onSendBatch(Map<String, JSONObject> events, EventBatchManager.SendResultCallback onResult) {
                mSent.add(events);
                // onResult is called inline, before onSendBatch returns, which lets the tests
                // assert on mSent right after sendBatch.
                onResult.onResult(mServerUp);
            }

            @Override
            public void onSendEventsMissed(Map<String, JSONObject> failedEvents) {
                mMissed.add(failedEvents);
            }
        });
        return mManager;
    }

    @After
    public void tearDown() {
        mManager.shutdown();
    }

    private void add(String... ids) {
        for (String id : ids) {
            // Each event is an empty JSON object; only its id matters to these tests.
            mManager.addEvent(new JSONObject(), id);
        }
    }

    /** Lets the clock run for the given time and the batch thread do what fell due. */
    private void elapse(long seconds) {
        // Idling the main looper moves the shared clock; the handler thread's looper is then idled
        // separately so tasks that fell due on it run, and reflection is needed because that
        // thread is private.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        try {
            Field thread = EventBatchManager.class.getDeclaredField("mHandlerThread");
            thread.setAccessible(true);
            shadowOf(((HandlerThread) thread.get(mManager)).getLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fullBatchesGoAtOnceAndTheRestWhenTheIntervalEnds() {
        manager("2", "10");
        add("a", "b", "c", "d", "e");

        mManager.sendBatch();
        // A batch holds at most the batch size; full batches follow at once, in id order.
        assertEquals(2, mSent.size());
        assertEquals(Set.of("a", "b"), mSent.get(0).keySet());
        assertEquals(Set.of("c", "d"), mSent.get(1).keySet());

        // Trace with size 2 and interval 10 s: five events give [a,b] and [c,d] at once, e stays
        // pending, is not sent at 9 s, goes at 10 s, and leaves 0 pending.
        elapse(9);
        assertEquals(2, mSent.size());
        elapse(1);
        assertEquals(3, mSent.size());
        assertEquals(Set.of("e"), mSent.get(2).keySet());
        assertEquals(0, mManager.getCurrentBatchSize());
    }

    @Test
    public void aSecondTimerKeepsTheFirstDeadline() {
        // Batch size 10 leaves only the timer to send. a is added and the timer set at 0 s; b is
        // added at 6 s and the timer set again. One batch with both events at 10 s shows the
        // second call kept the 0 s deadline rather than moving it to 16 s.
        manager("10", "10");
        add("a");
        mManager.scheduleBatchTimer();
        elapse(6);
        add("b");
        mManager.scheduleBatchTimer();

        elapse(4);
        assertEquals(1, mSent.size());
        assertEquals(2, mSent.get(0).size());
    }

    @Test
    public void aFailedBatchIsRetriedAfterTheDelayThenReportedMissedAndDropped() {
        manager("10", "10");
        mServerUp = false;
        add("a", "b");

        // Trace with retry delay 5 s: the first send fails at 0 s, nothing more by 4 s, the first
        // retry at 5 s and the second at 10 s; then onSendEventsMissed gets the same ids and the
        // batch is empty.
        mManager.sendBatch();
        assertEquals(1, mSent.size());
        elapse(4);
        assertEquals(1, mSent.size());
        elapse(1);
        assertEquals(2, mSent.size());
        elapse(5);
        // max.retry.attempts 2: the first send and two retries, then the events are given up.
        assertEquals(3, mSent.size());
        assertEquals(1, mMissed.size());
        assertEquals(mSent.get(0).keySet(), mMissed.get(0).keySet());
        assertEquals(0, mManager.getCurrentBatchSize());

        // After the drop, a new event goes out alone and succeeds, showing the dropped events are
        // not sent again and no further miss is reported.
        mServerUp = true;
        add("c");
        mManager.sendBatch();
        assertEquals(Set.of("c"), mSent.get(3).keySet());
        assertEquals(1, mMissed.size());
    }

    @Test
    public void aSendDuringTheRetryDelaySendsTheFailedBatchOnlyOnce() {
        manager("10", "10");
        mServerUp = false;
        add("a");

        mManager.sendBatch();
        // The second sendBatch comes while the failed batch waits for its retry delay; it must not
        // send the same events again, so mSent stays at one.
        mManager.sendBatch();
        assertEquals(1, mSent.size());
    }
}
