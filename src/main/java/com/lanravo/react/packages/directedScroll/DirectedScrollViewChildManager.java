/*
 * Lets JS create DirectedScrollViewChild views and set, per view, whether each one follows the
 * scroll horizontally and vertically. Everything else is handled as for a plain React view by the
 * inherited manager. Each prop setter casts the view back to DirectedScrollViewChild, which holds
 * as long as createViewInstance returns that type.
 */
package com.lanravo.react.packages.directedScroll;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * Manager of DirectedScrollViewChild ("DirectedScrollViewChild"); otherwise a plain View.
 */
public class DirectedScrollViewChildManager extends ReactViewManager {
    public static final String REACT_CLASS = "DirectedScrollViewChild";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new DirectedScrollViewChild(context);
    }

    /**
     * Both props default to true, so a child that sets neither follows both axes, matching the
     * view's own field defaults.
     */
    @ReactProp(name = "shouldScrollHorizontally", defaultBoolean = true)
    public void setShouldScrollHorizontally(ReactViewGroup view, boolean shouldScrollHorizontally) {
        ((DirectedScrollViewChild) view).setShouldScrollHorizontally(shouldScrollHorizontally);
    }

    @ReactProp(name = "shouldScrollVertically", defaultBoolean = true)
    public void setShouldScrollVertically(ReactViewGroup view, boolean shouldScrollVertically) {
        ((DirectedScrollViewChild) view).setShouldScrollVertically(shouldScrollVertically);
    }
}
