/*
 * Passes each Window.Callback method straight to the callback given at construction and, when that
 * callback is null, returns false or null or does nothing. Only dispatchKeyEvent and
 * dispatchTouchEvent are not final, so a subclass can see key and touch input before handing it
 * on, while every other method here always forwards unchanged.
 */
package unnamed;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * Wraps a {@link Window.Callback} to serve as a decorator.
 *
 * The implementation dispatches calls to the nested callback and does nothing
 * when there is none.
 */
public class WindowCallbackWrapper implements Window.Callback {

	// <editor-fold desc="Callbacks">

	protected final Window.Callback callback;

	/**
	 * A null callback is accepted and is checked on each call, so methods here never dereference
	 * it when it is absent.
	 */
	public WindowCallbackWrapper(Window.Callback callback) {
		super();
		this.callback = callback;
	}

	public final boolean dispatchGenericMotionEvent(MotionEvent event) {
		// false tells the window the event was not consumed, letting default handling continue.
		return null == callback ? false : callback.dispatchGenericMotionEvent(event);
	}

	/**
	 * An override that does not call this stops key events from reaching the wrapped callback.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		return null == callback ? false : callback.dispatchKeyEvent(event);
	}

	public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
		return null == callback ? false : callback.dispatchKeyShortcutEvent(event);
	}

	public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return null == callback ? false : callback.dispatchPopulateAccessibilityEvent(event);
	}

	/**
	 * The same holds for touch: an override must call this for the wrapped callback to get the
	 * event.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		return null == callback ? false : callback.dispatchTouchEvent(event);
	}

	public final boolean dispatchTrackballEvent(MotionEvent event) {
		return null == callback ? false : callback.dispatchTrackballEvent(event);
	}

	public final void onActionModeFinished(ActionMode mode) {
		if (null != callback) callback.onActionModeFinished(mode);
	}

	public final void onActionModeStarted(ActionMode mode) {
		if (null != callback) callback.onActionModeStarted(mode);
	}

	public final void onAttachedToWindow() {
		if (null != callback) callback.onAttachedToWindow();
	}

	public final void onContentChanged() {
		if (null != callback) callback.onContentChanged();
	}

	public final boolean onCreatePanelMenu(int featureId, Menu menu) {
		return null == callback ? false : callback.onCreatePanelMenu(featureId, menu);
	}

	public final View onCreatePanelView(int featureId) {
		// With no callback no panel view is supplied, so null is returned.
		return null == callback ? null : callback.onCreatePanelView(featureId);
	}

	public final void onDetachedFromWindow() {
		if (null != callback) callback.onDetachedFromWindow();
	}

	public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		return null == callback ? false : callback.onMenuItemSelected(featureId, item);
	}

	public final boolean onMenuOpened(int featureId, Menu menu) {
		return null == callback ? false : callback.onMenuOpened(featureId, menu);
	}

	public final void onPanelClosed(int featureId, Menu menu) {
		if (null != callback) callback.onPanelClosed(featureId, menu);
	}

	public final boolean onPreparePanel(int featureId, View v, Menu menu) {
		return null == callback ? false : callback.onPreparePanel(featureId, v, menu);
	}

	/**
	 * Both search overloads return false without a callback, meaning no search was started.
	 */
	public final boolean onSearchRequested() {
		return null == callback ? false : callback.onSearchRequested();
	}

	public final void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
		if (null != callback) callback.onWindowAttributesChanged(attrs);
	}

	public final void onWindowFocusChanged(boolean hasFocus) {
		if (null != callback) callback.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The parameter shadows the field, so this.callback is the wrapped window callback while
	 * callback is the action mode callback passed through to it.
	 */
	public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		return null == this.callback ? null : this.callback.onWindowStartingActionMode(callback);
	}

	public final boolean onSearchRequested(SearchEvent searchEvent) {
		return null != callback && callback.onSearchRequested(searchEvent);
	}

	/**
	 * Same shadowing as the one-argument form; type is handed on unchanged.
	 */
	public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return null == this.callback ? null
				: this.callback.onWindowStartingActionMode(callback, type);
	}

	// </editor-fold desc="Callbacks">

}
