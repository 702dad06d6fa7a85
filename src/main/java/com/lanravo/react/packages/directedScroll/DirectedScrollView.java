/*
 * Turns touch input into an offset and a scale, and renders them by setting translation and scale
 * on the content container's children instead of scrolling this view. Drags pan by finger deltas,
 * a second finger feeds the ScaleGestureDetector, and a fast release hands the offset to an
 * OverScroller that computeScroll advances frame by frame. Gestures, commands and the scroller
 * change offset and scale through setScroll and zoomTo, which clamp against the zoomed content
 * size, call applyTransforms and send a ScrollEvent to JS. mIsDragging and mIsFlinging pair the
 * drag and momentum begin and end events.
 */
package com.lanravo.react.packages.directedScroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.OverScroller;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.PixelUtil;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.NativeGestureUtil;
import com.facebook.react.views.scroll.ScrollEvent;
import com.facebook.react.views.scroll.ScrollEventType;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * A scroll view that pans in both directions at once and can be pinch-zoomed.
 *
 * Its first child is the content container (sized by JS); the container's children are moved by
 * the scroll offset and scaled by the zoom, each DirectedScrollViewChild only along the axes it
 * allows. The offset stays inside the zoomed content, so the view never shows past its edges.
 * It does not bounce past the edges. Offsets are kept in pixels; commands and events use dp.
 */
public class DirectedScrollView extends ReactViewGroup implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final int SCROLL_ANIMATION_DURATION_MS = 300;

    /**
     * Zoom limits as scale factors; with both at 1, as by default, pinching stays off because it
     * needs the maximum above the minimum.
     */
    private float mMinimumZoomScale = 1f;
    private float mMaximumZoomScale = 1f;
    private boolean mScrollEnabled = true;
    private boolean mPinchGestureEnabled = true;

    /**
     * Offset of the zoomed content in pixels, kept in [0, getMaxScrollX()] and [0,
     * getMaxScrollY()] by clampX and clampY.
     */
    private float mScrollX;
    private float mScrollY;
    private float mScale = 1f;

    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;
    private final int mMaximumFlingVelocity;
    private final OverScroller mScroller;
    private final ScaleGestureDetector mScaleDetector;
    private VelocityTracker mVelocityTracker;
    /**
     * Set by startDrag and cleared by endDrag, so each drag sends one BEGIN_DRAG and one END_DRAG.
     */
    private boolean mIsDragging;
    /**
     * True from a fling's MOMENTUM_BEGIN until its MOMENTUM_END.
     */
    private boolean mIsFlinging;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;

    public DirectedScrollView(Context context) {
        super(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last callback, so it multiplies the
                // current scale; the focus is in view coordinates, as zoomTo expects.
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    //<editor-fold desc="props">
    public void setMinimumZoomScale(float minimumZoomScale) {
        mMinimumZoomScale = minimumZoomScale;
        // Re-applies the current scale so it moves inside the new limits; zoomTo does nothing when
        // it already fits.
        zoomTo(mScale, 0, 0);
    }

    public void setMaximumZoomScale(float maximumZoomScale) {
        mMaximumZoomScale = maximumZoomScale;
        zoomTo(mScale, 0, 0);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public void setPinchGestureEnabled(boolean pinchGestureEnabled) {
        mPinchGestureEnabled = pinchGestureEnabled;
    }
    //</editor-fold>

    //<editor-fold desc="commands">
    /**
     * Scrolls so that content point (x, y), in dp of the zoomed content, is at the top-left.
     */
    public void scrollTo(double x, double y, boolean animated) {
        // Clamped after conversion, so a target past the content stops at the edge; content 1000
        // px wide at scale 2 in a 500 px view allows at most 1500 px.
        final float targetX = clampX(PixelUtil.toPixelFromDIP(x));
        final float targetY = clampY(PixelUtil.toPixelFromDIP(y));
        // Stops any fling or earlier animation so the new target replaces it.
        mScroller.forceFinished(true);
        if (animated) {
            // Cleared here so the end of this animation is not reported as the end of the fling;
            // the fling's MOMENTUM_END is sent now instead.
            if (mIsFlinging) {
                mIsFlinging = false;
                dispatchScrollEvent(ScrollEventType.MOMENTUM_END, 0, 0);
            }
            // OverScroller works in whole pixels and takes a start and a distance, not a target.
            mScroller.startScroll(Math.round(mScrollX), Math.round(mScrollY),
                    Math.round(targetX - mScrollX), Math.round(targetY - mScrollY), SCROLL_ANIMATION_DURATION_MS);
            postInvalidateOnAnimation();
        } else {
            setScroll(targetX, targetY);
        }
    }

    /**
     * Zooms out until the whole content fits (within the zoom limits) and scrolls to its start.
     */
    public void zoomToFit(boolean animated) {
        final View content = getContent();
        if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
            // The largest scale at which both sides fit: a 400 by 800 view and 1000 by 1000
            // content give min(0.4, 0.8) = 0.4, which zoomTo then clamps to the minimum zoom.
            final float fit = Math.min((float) getWidth() / content.getWidth(), (float) getHeight() / content.getHeight());
            zoomTo(fit, 0, 0);
        }
        scrollTo(0, 0, animated);
    }
    //</editor-fold>

    //<editor-fold desc="touch">
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = mLastY = ev.getY();
                // A touch during a fling stops it and takes over the gesture.
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                    startDrag(ev);
                    return true;
                }
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes the gesture for pinching, but only when the zoom range
                // allows any zoom.
                if (mPinchGestureEnabled && mMaximumZoomScale > mMinimumZoomScale) {
                    startDrag(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement past the touch slop on either axis from the down point turns the touch
                // into a drag and takes it from the children.
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    startDrag(ev);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollEnabled) {
            return super.onTouchEvent(ev);
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        if (mPinchGestureEnabled && mMaximumZoomScale > mMinimumZoomScale) {
            mScaleDetector.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A down that reaches here was not taken by a child; returning true keeps the rest
                // of the gesture coming to this view.
                mLastX = ev.getX();
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Starts the drag when intercept did not, as when the down landed where no child
                // handled it.
                if (!mIsDragging) {
                    startDrag(ev);
                }
                // While pinching, the scale detector moves the content.
                if (!mScaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                    // Pans against the finger: moving it 10 px left raises the offset by 10 px,
                    // before clamping.
                    setScroll(mScrollX + mLastX - ev.getX(), mScrollY + mLastY - ev.getY());
                }
                mLastX = ev.getX();
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue panning from the finger that stays down.
                final int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                mLastX = ev.getX(remaining);
                mLastY = ev.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                // Units of 1000 give pixels per second, capped at the system's maximum fling
                // velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                endDrag(ev, mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag(ev, 0, 0);
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent ev) {
        // Guards against a second BEGIN_DRAG when intercept and onTouchEvent both start one.
        if (mIsDragging) {
            return;
        }
        mIsDragging = true;
        // Resets the delta origin so the first pan step does not include the slop distance.
        mLastX = ev.getX();
        mLastY = ev.getY();
        // JS receives a cancel for the touch, so its touchables do not fire.
        NativeGestureUtil.notifyNativeGestureStarted(this, ev);
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        dispatchScrollEvent(ScrollEventType.BEGIN_DRAG, 0, 0);
    }

    private void endDrag(MotionEvent ev, float velocityX, float velocityY) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (!mIsDragging) {
            return;
        }
        mIsDragging = false;
        NativeGestureUtil.notifyNativeGestureEnded(this, ev);
        dispatchScrollEvent(ScrollEventType.END_DRAG, velocityX, velocityY);
        // A fling needs either axis above the system minimum velocity; slower releases just stop.
        if (Math.abs(velocityX) > mMinimumFlingVelocity || Math.abs(velocityY) > mMinimumFlingVelocity) {
            // Velocities are negated because the offset moves against the finger; the bounds are
            // the same range setScroll clamps to.
            mScroller.fling(Math.round(mScrollX), Math.round(mScrollY), Math.round(-velocityX), Math.round(-velocityY),
                    0, Math.round(getMaxScrollX()), 0, Math.round(getMaxScrollY()));
            mIsFlinging = true;
            dispatchScrollEvent(ScrollEventType.MOMENTUM_BEGIN, velocityX, velocityY);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        // True while a fling or animation is running; each frame moves the offset through
        // setScroll and asks for the next frame.
        if (mScroller.computeScrollOffset()) {
            setScroll(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (mIsFlinging) {
            mIsFlinging = false;
            dispatchScrollEvent(ScrollEventType.MOMENTUM_END, 0, 0);
        }
    }
    //</editor-fold>

    //<editor-fold desc="offset and zoom">
    /**
     * The content container: the first child, as JS lays it out.
     */
    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private float getMaxScrollX() {
        final View content = getContent();
        // Zoomed content minus the view; 0 when the content is smaller or missing, so 300 px
        // content at scale 1 in a 500 px view cannot scroll.
        return content == null ? 0 : Math.max(0, content.getWidth() * mScale - getWidth());
    }

    private float getMaxScrollY() {
        final View content = getContent();
        return content == null ? 0 : Math.max(0, content.getHeight() * mScale - getHeight());
    }

    private float clampX(float x) {
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    private float clampY(float y) {
        return Math.max(0, Math.min(y, getMaxScrollY()));
    }

    private void setScroll(float x, float y) {
        final float clampedX = clampX(x);
        final float clampedY = clampY(y);
        // Unchanged offsets return early, so drags against an edge send no repeated SCROLL events.
        if (clampedX == mScrollX && clampedY == mScrollY) {
            return;
        }
        mScrollX = clampedX;
        mScrollY = clampedY;
        applyTransforms();
        dispatchScrollEvent(ScrollEventType.SCROLL, 0, 0);
    }

    /**
     * Zooms to the scale (kept within the limits) with the given point of this view staying over
     * the same point of the content.
     */
    private void zoomTo(float scale, float focusX, float focusY) {
        final float newScale = Math.max(mMinimumZoomScale, Math.min(scale, mMaximumZoomScale));
        if (newScale == mScale) {
            return;
        }
        // The content point under the focus, in unzoomed units: offset 0, scale 1, focus (100, 50)
        // gives (100, 50), and at scale 2 the new offset is 200 - 100 = 100 and 100 - 50 = 50,
        // before clamping.
        final float contentX = (mScrollX + focusX) / mScale;
        final float contentY = (mScrollY + focusY) / mScale;
        mScale = newScale;
        mScrollX = clampX(contentX * mScale - focusX);
        mScrollY = clampY(contentY * mScale - focusY);
        applyTransforms();
        dispatchScrollEvent(ScrollEventType.SCROLL, 0, 0);
    }

    /**
     * Moves and scales the content's children. Each is scaled about the content's origin, then
     * shifted by the offset along the axes it scrolls in.
     */
    private void applyTransforms() {
        final View content = getContent();
        if (!(content instanceof ViewGroup)) {
            return;
        }
        final ViewGroup container = (ViewGroup) content;
        for (int i = 0; i < container.getChildCount(); i++) {
            final View child = container.getChildAt(i);
            boolean horizontal = true;
            boolean vertical = true;
            if (child instanceof DirectedScrollViewChild) {
                horizontal = ((DirectedScrollViewChild) child).shouldScrollHorizontally();
                vertical = ((DirectedScrollViewChild) child).shouldScrollVertically();
            }
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(mScale);
            child.setScaleY(mScale);
            // The pivot is the child's own top-left, so adding left * (scale - 1) equals scaling
            // about the content origin: left 100, scale 2, offset 50 gives translation 50 and a
            // left edge at 150 = 100 * 2 - 50. An axis the child does not follow gets translation
            // 0.
            child.setTranslationX(horizontal ? child.getLeft() * (mScale - 1) - mScrollX : 0);
            child.setTranslationY(vertical ? child.getTop() * (mScale - 1) - mScrollY : 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered while attached, so layout changes from JS re-clamp the offset; removed again
        // on detach.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mScroller.forceFinished(true);
        super.onDetachedFromWindow();
    }

    /**
     * JS lays children out after they were added or resized; the offset is clamped to the new
     * content size and reapplied to them.
     */
    @Override
    public void onGlobalLayout() {
        // The content may have shrunk, so the old offset can exceed the new maximum.
        mScrollX = clampX(mScrollX);
        mScrollY = clampY(mScrollY);
        applyTransforms();
    }
    //</editor-fold>

    private void dispatchScrollEvent(ScrollEventType type, float velocityX, float velocityY) {
        final View content = getContent();
        final EventDispatcher dispatcher = UIManagerHelper.getEventDispatcherForReactTag((ReactContext) getContext(), getId());
        if (dispatcher == null) {
            return;
        }
        // Content size is reported zoomed and rounded, matching the range the offset is clamped
        // to.
        dispatcher.dispatchEvent(ScrollEvent.obtain(
                UIManagerHelper.getSurfaceId(this),
                getId(),
                type,
                mScrollX,
                mScrollY,
                velocityX,
                velocityY,
                content == null ? 0 : Math.round(content.getWidth() * mScale),
                content == null ? 0 : Math.round(content.getHeight() * mScale),
                getWidth(),
                getHeight()));
    }
}
