/*
 * Buffers native breadcrumbs in a static bounded queue and later replays them to React Native as
 * device events. Adding a breadcrumb copies its attributes, tags the caller's class and appends
 * under the list's own lock, while copyBreadcrumbMessages reads messages without draining
 * anything. flushToReact empties the queue at once and emits the drained entries 500 ms later on
 * the main thread; entries drained while the React instance is inactive, or when a failure occurs,
 * are not put back.
 */
package com.lanravo.util;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LanravoNativeBreadcrumbs {

	private static final int MAX_QUEUED = 100;
	private static final List<Breadcrumb> sQueue = new CopyOnWriteArrayList<>();

	private LanravoNativeBreadcrumbs() {}

	public static void addBreadcrumb(String message, Map<String, String> attributes) {
		addBreadcrumb(message, null, attributes);
	}
	
	public static void addBreadcrumb(String message, Class<?> clazz, Map<String, String> attributes) {
		Map<String, String> merged = attributes != null ? new HashMap<>(attributes) : new HashMap<>();
		if (clazz != null) {
			// This replaces any "class" entry the caller passed.
			merged.put("class", clazz.getSimpleName());
		}
		Breadcrumb b = new Breadcrumb(message, merged.isEmpty() ? null : merged);
		synchronized (sQueue) {
			// Example: with 100 held, index 0 (the oldest) is removed before the add, so the size
			// stays at 100.
			if (sQueue.size() >= MAX_QUEUED) {
				sQueue.remove(0);
			}
			sQueue.add(b);
		}
	}

	/** Messages only, oldest first. */
	public static List<String> copyBreadcrumbMessages() {
		synchronized (sQueue) {
			List<String> out = new ArrayList<>(sQueue.size());
			for (Breadcrumb b : sQueue) {
				if (b.message != null && !b.message.isEmpty()) {
					out.add(b.message);
				}
			}
			return out;
		}
	}

	private static void emitBreadcrumb(ReactContext reactContext, Breadcrumb b) {
		if (!reactContext.hasActiveCatalystInstance()) {
			return;
		}
		WritableMap map = Arguments.createMap();
		map.putString("message", b.message);
		if (b.attributes != null) {
			for (Map.Entry<String, String> e : b.attributes.entrySet()) {
				// Entries with a null key or value are skipped, and an attribute named "message"
				// overwrites the message put above.
				if (e.getKey() != null && e.getValue() != null) {
					map.putString(e.getKey(), e.getValue());
				}
			}
		}
		reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
				.emit(LanravoConstants.NATIVE_BREADCRUMB, map);
	}

	private static final long FLUSH_DELAY_MS = 500;

	public static void flushToReact(ReactContext reactContext) {
		List<Breadcrumb> snapshot;
		synchronized (sQueue) {
			// Copying and clearing under one lock means breadcrumbs added from here on wait for
			// the next flush.
			snapshot = new ArrayList<>(sQueue);
			sQueue.clear();
		}
		if (snapshot.isEmpty()) {
			return;
		}

		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			try {
				if (!reactContext.hasActiveCatalystInstance()) {
					return;
				}
				for (Breadcrumb b : snapshot) {
					emitBreadcrumb(reactContext, b);
				}
			} catch (Throwable t) {
				ContraUtils.log("LanravoNativeBreadcrumbs", "e", t, "flushToReact failed");
			}
		}, FLUSH_DELAY_MS);
	}

	private static class Breadcrumb {
		final String message;
		final Map<String, String> attributes;

		Breadcrumb(String message, Map<String, String> attributes) {
			this.message = message;
			this.attributes = attributes != null
					? attributes
					: Collections.emptyMap();
		}
	}
}
