/*
 * Turns touches on a RecyclerView's rows into press, tap and swipe-outside callbacks without
 * consuming them. onInterceptTouchEvent finds the child under each event. A down records that
 * child's bounds, height and view; later ups and moves are tested against those stored bounds, and
 * moves over the same child slide the bounds to its current top. It always returns false, so
 * scrolling and the rows' own touch handling carry on.
 */
package com.lanravo.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    
    /**
     * Height of the row recorded on the latest down. It is updated on every recorded down and
     * reused while dragging over that row.
     */
    private int viewHeight;
    /**
     * Row of the latest recorded down; swipe-outside callbacks report this row rather than the row
     * under the finger.
     */
    private View currentView;
    /**
     * Bounds in RecyclerView coordinates; null until the first recorded down, and while null no
     * event counts as outside.
     */
    private Rect viewOccupiedSpace;
    
    private interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
    
    /**
     * Subclasses supply onItemClick; the press and swipe-outside hooks do nothing unless
     * overridden.
     */
    public static abstract class BaseItemClickListener implements OnItemClickListener {
        public void onTouchDown(View view, int position) {}
        public void isSwipeOutside(View currentView, int adapterPosition) {}
    }
    
    private final BaseItemClickListener listener;
    private final GestureDetector gestureDetector;
    
    public RecyclerItemClickListener(Context context, BaseItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Returning true makes gestureDetector.onTouchEvent report each down as handled,
                // which isTouchDown relies on.
                return true;
            }
        });
    }
    
    private void adjustOccupiedSpaceIfScrollingInExpandedView(MotionEvent motionEvent, View view) {
        // Moving the stored top and bottom with the row keeps its hit area attached while it
        // scrolls; left and right stay as recorded.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && view == currentView && viewOccupiedSpace != null && viewHeight != 0) {
            viewOccupiedSpace.top = currentView.getTop();
            viewOccupiedSpace.bottom = currentView.getTop() + viewHeight;
        }
    }
    
    private boolean isOutsideView(MotionEvent motionEvent) {
        return viewOccupiedSpace != null && !viewOccupiedSpace.contains((int) motionEvent.getX(), (int) motionEvent.getY());
    }
    
    private boolean isSingleTapUp(MotionEvent motionEvent, View childView) {
        return childView != null && listener != null && motionEvent.getAction() == MotionEvent.ACTION_UP && !isOutsideView(motionEvent);
    }
    
    private boolean isSwipeOutside(MotionEvent motionEvent) {
        return listener != null && motionEvent.getAction() == MotionEvent.ACTION_MOVE && isOutsideView(motionEvent);
    }
    
    private boolean isTouchDown(MotionEvent motionEvent, View childView) {
        // Because of short-circuiting, the detector only receives downs that land on a child.
        return childView != null && listener != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN && gestureDetector.onTouchEvent(motionEvent);
    }
    
    private boolean isTouchInExpandedView(MotionEvent motionEvent, View childView) {
        // True when the touch lies below the child's own height measured from the child's top.
        // Example: top 200, height 100, y 350 gives true, so the down is ignored and the earlier
        // row stays current.
        return viewOccupiedSpace != null && motionEvent.getY() > (childView.getTop() + childView.getHeight());
    }
    
    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
        View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        adjustOccupiedSpaceIfScrollingInExpandedView(motionEvent, childView);
        if (isSingleTapUp(motionEvent, childView)) {
            listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
        } else if (isTouchDown(motionEvent, childView) && !isTouchInExpandedView(motionEvent, childView)) {
            viewOccupiedSpace = new Rect(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
            viewHeight = viewOccupiedSpace.height();
            currentView = childView;
            listener.onTouchDown(childView, recyclerView.getChildAdapterPosition(childView));
        } else if (isSwipeOutside(motionEvent)) {
            // This can fire on every move outside the bounds, so one gesture may call the listener
            // many times.
            listener.isSwipeOutside(currentView, recyclerView.getChildAdapterPosition(currentView));
        }
        return false;
    }
    
    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        // Required method
    }
    
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
        // Required method
    }
}
