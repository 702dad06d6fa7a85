/*
 * Exposes DirectedScrollView to JS: props pass straight through to the view, commands arrive by id
 * or by name, and the view's scroll events are registered as direct events under ScrollView's
 * names. Commands sent by name are resolved through the shared helper in
 * SpotlightMaskedViewManager. That helper looks the name up in getCommandsMap and then calls the
 * id-based receiveCommand, so the ids in the map must stay in step with the switch.
 */
package com.lanravo.react.packages.directedScroll;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.ScrollEventType;
import com.lanravo.react.views.SpotlightMaskedViewManager;
import com.lanravo.util.ContraUtils;

import java.util.Map;

/**
 * Manager of DirectedScrollView ("DirectedScrollView"). Commands: scrollTo(x, y, animated) in dp,
 * zoomToStart(animated) and zoomToFit(animated). Events: onScroll, onScrollBeginDrag,
 * onScrollEndDrag, onMomentumScrollBegin and onMomentumScrollEnd, as for ScrollView.
 */
public class DirectedScrollViewManager extends ViewGroupManager<DirectedScrollView> {
    public static final String REACT_CLASS = "DirectedScrollView";
    private static final String TAG = "DirectedScrollViewManager";

    /**
     * These ids are both the values in getCommandsMap and the case labels in receiveCommand;
     * renumbering one without the other makes named commands land on the wrong case.
     */
    public static final int COMMAND_SCROLL_TO = 1;
    public static final int COMMAND_ZOOM_TO_START = 2;
    public static final int COMMAND_ZOOM_TO_FIT = 3;

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected DirectedScrollView createViewInstance(ThemedReactContext reactContext) {
        return new DirectedScrollView(reactContext);
    }

    /**
     * Both zoom scale props fall back to 1 when unset or cleared from JS.
     */
    @ReactProp(name = "minimumZoomScale", defaultFloat = 1f)
    public void setMinimumZoomScale(DirectedScrollView view, float minimumZoomScale) {
        view.setMinimumZoomScale(minimumZoomScale);
    }

    @ReactProp(name = "maximumZoomScale", defaultFloat = 1f)
    public void setMaximumZoomScale(DirectedScrollView view, float maximumZoomScale) {
        view.setMaximumZoomScale(maximumZoomScale);
    }

    @ReactProp(name = "scrollEnabled", defaultBoolean = true)
    public void setScrollEnabled(DirectedScrollView view, boolean scrollEnabled) {
        view.setScrollEnabled(scrollEnabled);
    }

    @ReactProp(name = "pinchGestureEnabled", defaultBoolean = true)
    public void setPinchGestureEnabled(DirectedScrollView view, boolean pinchGestureEnabled) {
        view.setPinchGestureEnabled(pinchGestureEnabled);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "scrollTo", COMMAND_SCROLL_TO,
                "zoomToStart", COMMAND_ZOOM_TO_START,
                "zoomToFit", COMMAND_ZOOM_TO_FIT);
    }

    @Override
    public void receiveCommand(DirectedScrollView view, int commandId, ReadableArray args) {
        switch (commandId) {
            case COMMAND_SCROLL_TO:
                // Animated defaults to true when only x and y are sent, because the size check
                // short-circuits before getBoolean(2) is read; e.g. [100, 50] scrolls animated to
                // (100, 50), while [100, 50, false] jumps there.
                view.scrollTo(args.getDouble(0), args.getDouble(1), args.size() < 3 || args.getBoolean(2));
                break;
            case COMMAND_ZOOM_TO_START:
                // Goes to the origin (0, 0); null or empty args count as animated, and only a
                // first argument of false turns the animation off.
                view.scrollTo(0, 0, args == null || args.size() == 0 || args.getBoolean(0));
                break;
            case COMMAND_ZOOM_TO_FIT:
                // Same rule for the animated flag as above: missing args mean animated.
                view.zoomToFit(args == null || args.size() == 0 || args.getBoolean(0));
                break;
            default:
                // Unknown ids are logged as warnings and otherwise ignored.
                ContraUtils.log(TAG, "w", "Unknown command " + commandId);
                break;
        }
    }

    /**
     * Commands sent by name; a name that is a number is taken as the command id.
     */
    @Override
    public void receiveCommand(DirectedScrollView view, String commandId, ReadableArray args) {
        SpotlightMaskedViewManager.receiveCommandByName(this, view, commandId, args, TAG);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Keys are the native event names the view dispatches and values are the JS prop names, so
        // a component passing onScroll and the others receives these events directly on itself.
        return MapBuilder.<String, Object>builder()
                .put(ScrollEventType.getJSEventName(ScrollEventType.SCROLL), MapBuilder.of("registrationName", "onScroll"))
                .put(ScrollEventType.getJSEventName(ScrollEventType.BEGIN_DRAG), MapBuilder.of("registrationName", "onScrollBeginDrag"))
                .put(ScrollEventType.getJSEventName(ScrollEventType.END_DRAG), MapBuilder.of("registrationName", "onScrollEndDrag"))
                .put(ScrollEventType.getJSEventName(ScrollEventType.MOMENTUM_BEGIN), MapBuilder.of("registrationName", "onMomentumScrollBegin"))
                .put(ScrollEventType.getJSEventName(ScrollEventType.MOMENTUM_END), MapBuilder.of("registrationName", "onMomentumScrollEnd"))
                .build();
    }
}
