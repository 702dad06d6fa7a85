/*
 * Exposes SpotlightMaskedView to JS and routes three kinds of input to it. Props mostly pass
 * straight to the view's setters. Commands arrive by id or by name, where the name path resolves
 * through receiveCommandByName to the same switch. Touches relayed from elsewhere go through
 * onSpotlightMaskTouch, which finds the view by React tag on the UI thread and answers through a
 * callback. A static volatile flag sits beside these, so code on any thread can read or set
 * whether the CTA was touched; the per-view didTouchCTA prop is separate and goes to the view
 * itself.
 */
package com.lanravo.react.views;

import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * React Native manager of SpotlightMaskedView ("SpotlightMaskedView"). It also holds the
 * "CTA touched" flag that every spotlight shares: once the highlighted element was touched no
 * spotlight animates again until a view resets the flag.
 */
public class SpotlightMaskedViewManager extends ViewGroupManager<SpotlightMaskedView> {
    public static final String REACT_CLASS = "SpotlightMaskedView";
    private static final String TAG = "SpotlightMaskedViewManager";

    /**
     * Each id is both a value in getCommandsMap and a case in receiveCommand, and numeric names
     * parsed in receiveCommandByName land on these same cases.
     */
    public static final int COMMAND_REMEASURE = 1;
    public static final int COMMAND_START_FADE_ANIMATION = 2;
    public static final int COMMAND_STOP_REPEATING_TASK = 3;
    public static final int COMMAND_START_ANIMATION_AFTER_INTERVAL = 4;

    /**
     * Static and volatile, so all instances share one value and a write on one thread is seen by
     * reads on another; it is not synchronised beyond that.
     */
    private static volatile boolean sDidTouchCTA;

    public static boolean getDidTouchCTA() {
        return sDidTouchCTA;
    }

    public static void setDidTouchCTA(boolean didTouchCTA) {
        sDidTouchCTA = didTouchCTA;
    }

    /**
     * Relays a touch on the mask with the given tag to its view: a touch on the highlighted element
     * (touchInside) stops the spotlight, any other touch fades it and lets it start again. The
     * callback then gets whether the CTA now counts as touched, or false when the view is gone.
     */
    public static void onSpotlightMaskTouch(final int reactTag, final ReadableMap event, final boolean touchInside, final Callback callback) {
        // Looks up the live React context through the application delegate; with no context there
        // is no UI manager to query, so the callback gets false at once.
        final ReactContext reactContext = LanravoApplicationDelegate.getReactController().getReactInstanceManager().getCurrentReactContext();
        if (reactContext == null) {
            callback.invoke(false);
            return;
        }
        // The UI block runs later on the UI thread, after pending view operations, so the lookup
        // sees the current view hierarchy and the caller is answered asynchronously.
        reactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
            @Override
            public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                View view;
                try {
                    // resolveView throws for an unknown tag, e.g. a mask already unmounted; that
                    // case is logged and then treated like a view of the wrong type.
                    view = nativeViewHierarchyManager.resolveView(reactTag);
                } catch (IllegalViewOperationException e) {
                    ContraUtils.log(TAG, "e", e, "No spotlight with tag " + reactTag);
                    view = null;
                }
                // The callback is invoked once on each path here: false for a missing or
                // non-spotlight view, otherwise the view's own flag.
                if (!(view instanceof SpotlightMaskedView)) {
                    callback.invoke(false);
                    return;
                }
                final SpotlightMaskedView spotlight = (SpotlightMaskedView) view;
                // didTouchCTA is read after stopRepeatingTask, so the callback reports the view's
                // state after this touch has been handled.
                spotlight.stopRepeatingTask(touchInside);
                callback.invoke(spotlight.didTouchCTA());
            }
        });
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected SpotlightMaskedView createViewInstance(ThemedReactContext reactContext) {
        return new SpotlightMaskedView(reactContext);
    }

    @ReactProp(name = "insets")
    public void setInsets(SpotlightMaskedView view, ReadableMap insets) {
        view.setInsets(insets);
    }

    /**
     * React tags of the elements to highlight; entries that are not numbers are skipped.
     */
    @ReactProp(name = "maskRef")
    public void setMaskRef(SpotlightMaskedView view, ReadableArray maskRef) {
        // A null prop, unset or cleared, gives an empty list, so the view always receives a list;
        // e.g. [12, null, 15] gives [12.0, 15.0].
        final ArrayList<Double> refs = new ArrayList<>();
        if (maskRef != null) {
            for (int i = 0; i < maskRef.size(); i++) {
                if (maskRef.getType(i) == ReadableType.Number) {
                    refs.add(maskRef.getDouble(i));
                }
            }
        }
        view.setMaskRef(refs);
    }

    /**
     * Unset numeric and boolean props here reach the view as 0 or false, the ReactProp defaults.
     */
    @ReactProp(name = "maskCornerRadius")
    public void setMaskCornerRadius(SpotlightMaskedView view, float maskCornerRadius) {
        view.setMaskCornerRadius(maskCornerRadius);
    }

    @ReactProp(name = "animationDuration")
    public void setAnimationDuration(SpotlightMaskedView view, int animationDuration) {
        view.setAnimationDuration(animationDuration);
    }

    @ReactProp(name = "animationInterval")
    public void setAnimationInterval(SpotlightMaskedView view, int animationInterval) {
        view.setAnimationInterval(animationInterval);
    }

    @ReactProp(name = "animationOpacity")
    public void setAnimationOpacity(SpotlightMaskedView view, float animationOpacity) {
        view.setAnimationOpacity(animationOpacity);
    }

    @ReactProp(name = "showAnimation")
    public void setShowAnimation(SpotlightMaskedView view, boolean showAnimation) {
        view.setShowAnimation(showAnimation);
    }

    @ReactProp(name = "continueAnimating")
    public void setContinueAnimating(SpotlightMaskedView view, boolean continueAnimating) {
        view.setContinueAnimating(continueAnimating);
    }

    /**
     * This per-view prop is separate from the static flag set through setDidTouchCTA(boolean).
     */
    @ReactProp(name = "didTouchCTA")
    public void setDidTouchCTA(SpotlightMaskedView view, boolean didTouchCTA) {
        view.setDidTouchCTA(didTouchCTA);
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        return MapBuilder.of(
                "remeasure", COMMAND_REMEASURE,
                "startFadeAnimation", COMMAND_START_FADE_ANIMATION,
                "stopRepeatingTask", COMMAND_STOP_REPEATING_TASK,
                "startAnimationAfterInterval", COMMAND_START_ANIMATION_AFTER_INTERVAL);
    }

    @Override
    public void receiveCommand(SpotlightMaskedView view, int commandId, ReadableArray args) {
        switch (commandId) {
            case COMMAND_REMEASURE:
                view.remeasure();
                break;
            case COMMAND_START_FADE_ANIMATION:
                view.startFadeAnimation(getBoolean(args, 0));
                break;
            case COMMAND_STOP_REPEATING_TASK:
                view.stopRepeatingTask(getBoolean(args, 0));
                break;
            case COMMAND_START_ANIMATION_AFTER_INTERVAL:
                // A missing interval argument counts as 0.
                view.startAnimationAfterInterval(args != null && args.size() > 0 ? args.getInt(0) : 0);
                break;
            default:
                ContraUtils.log(TAG, "w", "Unknown command " + commandId);
                break;
        }
    }

    /**
     * Commands sent by name; a name that is a number is taken as the command id.
     */
    @Override
    public void receiveCommand(SpotlightMaskedView view, String commandId, ReadableArray args) {
        receiveCommandByName(this, view, commandId, args, TAG);
    }

    /**
     * Hands a command sent by name to the manager's receiveCommand by id (also used by
     * DirectedScrollViewManager).
     */
    public static <T extends View> void receiveCommandByName(ViewManager<T, ?> manager, T view, String commandId, ReadableArray args, String tag) {
        // A known name wins first, and only names absent from the map are tried as numbers; e.g.
        // "3" runs stopRepeatingTask, while "fade" is logged and dropped.
        final Integer id = manager.getCommandsMap().get(commandId);
        if (id != null) {
            manager.receiveCommand(view, id, args);
            return;
        }
        try {
            // A numeric name not in the map still reaches the id switch, where the default case
            // logs an unknown id.
            manager.receiveCommand(view, Integer.parseInt(commandId), args);
        } catch (NumberFormatException e) {
            ContraUtils.log(tag, "w", "Unknown command " + commandId);
        }
    }

    /**
     * Missing args or an index past the end read as false instead of throwing, so
     * startFadeAnimation and stopRepeatingTask may be sent without arguments.
     */
    private static boolean getBoolean(ReadableArray args, int index) {
        return args != null && args.size() > index && args.getBoolean(index);
    }
}
