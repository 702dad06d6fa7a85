package com.lanravo.react.packages.directedScroll;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * A layer inside a DirectedScrollView's content that follows the scroll only along the axes it
 * allows (both by default), e.g. row labels that scroll vertically but stay put horizontally.
 */
public class DirectedScrollViewChild extends ReactViewGroup {

    private boolean mShouldScrollHorizontally = true;
    private boolean mShouldScrollVertically = true;

    public DirectedScrollViewChild(Context context) {
        super(context);
    }

    public boolean shouldScrollHorizontally() {
        return mShouldScrollHorizontally;
    }

    public void setShouldScrollHorizontally(boolean shouldScrollHorizontally) {
        mShouldScrollHorizontally = shouldScrollHorizontally;
    }

    public boolean shouldScrollVertically() {
        return mShouldScrollVertically;
    }

    public void setShouldScrollVertically(boolean shouldScrollVertically) {
        mShouldScrollVertically = shouldScrollVertically;
    }
}
