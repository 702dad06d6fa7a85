package com.lanravo.react.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.lanravo.storage.LanravoPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SpotlightMaskedView extends ViewGroup implements ViewTreeObserver.OnPreDrawListener {
    //<editor-fold desc="clientProperty Keys">
    public static final String ANIM_FADE_DURATION_CLIENT_KEY = "FTUE.spotlight.fadeAway";
    public static final String ANIM_INTERVAL_CLIENT_KEY = "FTUE.spotlight.animationInterval";
    public static final String ANIM_DURATION_CLIENT_KEY = "FTUE.spotlight.animationDuration";
    public static final String ANIM_FREEZE_CLIENT_KEY = "FTUE.spotlight.animationFreeze";
    public static final String ANIM_OPACITY_CLIENT_KEY = "FTUE.spotlight.animationOpacity";
    //</editor-fold>

    //<editor-fold desc="Spotlight Animation Properties">
    public static final int SPOTLIGHT_ANIM_FADE_DURATION;
    public static final int SPOTLIGHT_ANIM_INTERVAL;
    public static final int SPOTLIGHT_ANIM_DURATION;
    public static final int SPOTLIGHT_ANIM_FREEZE;
    public static final int SPOTLIGHT_ANIM_OPACITY;

    // Client properties override the defaults; -1 means the property is not set
    static {
        // -1 from the client property means unset, so the default on the right of each line below
        // is used.
        int fadeDuration = LanravoPreferences.getIntClientProperty(ANIM_FADE_DURATION_CLIENT_KEY);
        int interval = LanravoPreferences.getIntClientProperty(ANIM_INTERVAL_CLIENT_KEY);
        int duration = LanravoPreferences.getIntClientProperty(ANIM_DURATION_CLIENT_KEY);
        int freeze = LanravoPreferences.getIntClientProperty(ANIM_FREEZE_CLIENT_KEY);
        int opacity = LanravoPreferences.getIntClientProperty(ANIM_OPACITY_CLIENT_KEY);
        SPOTLIGHT_ANIM_FADE_DURATION = fadeDuration != -1 ? fadeDuration : 300;
        SPOTLIGHT_ANIM_INTERVAL = interval != -1 ? interval : 3000;
        SPOTLIGHT_ANIM_DURATION = duration != -1 ? duration : 1000;
        SPOTLIGHT_ANIM_FREEZE = freeze != -1 ? freeze : 1000;
        SPOTLIGHT_ANIM_OPACITY = opacity != -1 ? opacity : 50;
    }
    //</editor-fold>

    private Handler mHandler;
    private float mAnimOpacity;
    private float jsDefinedOpacity = 0F;
    private int jsAnimationInterval = 0;
    private int jsAnimationDuration = 0;
    private boolean mIsAnimating, mIsFading, mContinueAnimating, mShowAnimation, mStartNextAnimation;
/**
 * mPath defines the cutout area of the mask
 * A cutout area helps in drawing a highlight over the spotlight element
 */
    private Path mPath;
    private float mMaskCornerRadius;
    private ThemedReactContext reactContext;
/**
 * mMaskRefs holds the react tags of the elements to be highlighted/spot-lighted
 */
    private ArrayList<Double> mMaskRefs;
    private ArrayList<RectF> mMaskCutoutRectFs = new ArrayList<>();
/**
 * ViewTreeObserver is used to register the pre-draw listener
 * which rebuilds the rounded mask path when it has been reset
 */
    private ViewTreeObserver mViewTreeObserver;
    private HashMap mInsets;
    private View mMaskView;
    private ValueAnimator mSpotlightAnimator;
    private ValueAnimator mFadeAnimator;

    public boolean didTouchCTA() {
        return SpotlightMaskedViewManager.getDidTouchCTA();
    }
// When set, the spotlight animation keeps repeating after the CTA was touched
    public void setContinueAnimating(boolean continueAnimating) {
        mContinueAnimating = continueAnimating;
    }
// didTouchCTA is only stored as true when the animation is not set to continue
    public void setDidTouchCTA(boolean didTouchCTA) {
            // The flag lives on SpotlightMaskedViewManager and is shared, not kept per view. With
            // mContinueAnimating set it is always stored as false.
            SpotlightMaskedViewManager.setDidTouchCTA(didTouchCTA && !mContinueAnimating);
    }
    //<editor-fold desc="setInsets">
    /**
     * @param insets Insets is a ReadableMap type variable
     * These are values that can be set for top, bottom, left, right in dp
     * setInsets in this class stores these values of insets locally
     */
    public void setInsets(ReadableMap insets) {
        // Each call replaces all insets. Keys that are absent or not numbers are left out and
        // later ignored.
        mInsets = new HashMap();
        if (insets != null) {
            if (insets.getType("top") == ReadableType.Number) {
                mInsets.put("top", insets.getInt("top"));
            }
            if (insets.getType("bottom") == ReadableType.Number) {
                mInsets.put("bottom", insets.getInt("bottom"));
            }
            if (insets.getType("left") == ReadableType.Number) {
                mInsets.put("left", insets.getInt("left"));
            }
            if (insets.getType("right") == ReadableType.Number) {
                mInsets.put("right", insets.getInt("right"));
            }
        }
    }
        //</editor-fold>

        public void setInsets(HashMap insets) {
            this.mInsets = insets;
    }

    //<editor-fold desc="ThemedReactContext">
    public SpotlightMaskedView(Context context) {
        super(context);
        if (context instanceof ThemedReactContext) {
            this.reactContext = (ThemedReactContext) context;
        }
        // The Handler is bound to the looper of the thread that builds the view.
        mHandler = new Handler();
// mAnimOpacity is the overall opacity of the mask
// jsDefinedOpacity exists for defining a custom opacity value which overrides the default SPOTLIGHT_ANIM_OPACITY
        mAnimOpacity = jsDefinedOpacity > 0 ? jsDefinedOpacity : SPOTLIGHT_ANIM_OPACITY;
    }
        //</editor-fold>

    //<editor-fold desc="addRectForView">
    private void addRectForView(NativeViewHierarchyManager nativeViewHierarchyManager, ArrayList<Rect> rectangles) {
        // Get the bounds of the mask view
        if(mMaskView != null && nativeViewHierarchyManager == null) {
            // Without a hierarchy manager, only the directly set mask view is measured.
            Rect bounds = getChildViewRect(mMaskView);
            rectangles.add(bounds);
        }
        else if (nativeViewHierarchyManager != null) {
            Iterator it = mMaskRefs.iterator();
            while(it.hasNext()) {
                double maskRef = (Double) it.next();
                View maskElement = null;
                try {
                    // Tags arrive as doubles and are cast to int view tags. A tag that fails to
                    // resolve is skipped, so fewer rectangles than refs can result.
                    maskElement = nativeViewHierarchyManager.resolveView((int) maskRef);
                    Rect bounds = getChildViewRect(maskElement);
                    rectangles.add(bounds);
                } catch (IllegalViewOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }
        //</editor-fold>

    private void clipCanvasToPathDifference(Canvas canvas) {
// If there are elements to be highlighted
        if (mMaskRefs != null && mMaskRefs.size() > 0) {
// Get the coordinates of the screen
            Rect screen = new Rect();
            getGlobalVisibleRect(screen);
            // The outer rectangle uses parent coordinates, and its bottom is extended by the
            // view's global top offset.
            RectF outer = new RectF(getLeft(), getTop(), getRight(), getBottom() + screen.top);
            Path windowPath = new Path();
            windowPath.addRect(outer, Path.Direction.CW);
            Path difference = new Path();
// clip the canvas between the maskView element and screen outer bounds
            difference.op(windowPath, mPath, Path.Op.DIFFERENCE);
            canvas.clipPath(difference);
        }
        else canvas.clipPath(mPath); // For setPathAsWindow()
    }

    //<editor-fold desc="getChildViewRect">
    /**
     * @param view View element for which the rectangle is needed
     * @return Rectangle containing the bounds had by the view
     */
    private Rect getChildViewRect(View view) {
        if (view == null) return null;
        int[] containerXY = new int[2];
        getLocationOnScreen(containerXY);
        int screenX = containerXY[0];
        int screenY = containerXY[1];

        int[] hostViewXY = new int[2];

        view.getLocationOnScreen(hostViewXY);
        // Screen positions are subtracted so the rectangle is in this view's coordinates. A
        // container at (0, 100) and a 200x80 view at (50, 300) give (50, 200, 250, 280).
        int topLeftX = hostViewXY[0] - screenX;
        int topLeftY = hostViewXY[1] - screenY;
        int bottomRightX = topLeftX + view.getWidth();
        int bottomRightY = topLeftY + view.getHeight();

        return new Rect(topLeftX, topLeftY, bottomRightX, bottomRightY);
    }
    //</editor-fold>

    // Evaluate & return the mask's current rectangle
    // returns a rectangle with the inner cut-w mask bounds between pStart Rectangle & pEnd Rectangle
    //<editor-fold desc="getEvaluatedRectangle">
    private RectF getEvaluatedRectangle(float pFraction, RectF pStart) {
        // Interpolates from the full view bounds at fraction 0 to pStart at fraction 1. Left and
        // top assume pEnd starts at 0, 0. For a 1000x2000 view and target (100, 200, 300, 400) at
        // fraction 0.5, the result is left 50, top 100, right 1000 - 700 * 0.5 = 650 and bottom
        // 2000 - 1600 * 0.5 = 1200.
        Rect pEnd = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
        float deltaX = pEnd.right - pStart.right;
        float deltaY = pEnd.bottom - pStart.bottom;

        RectF eval;

        eval = new RectF();
        eval.left = pEnd.left + pStart.left * pFraction;
        eval.top = pEnd.top + pStart.top * pFraction;
        eval.right = pEnd.right - deltaX * pFraction;
        eval.bottom = pEnd.bottom - deltaY * pFraction;

        return eval;
    }
        //</editor-fold>

    //<editor-fold desc="resolveRectAndStartAnim">
    /**
     * @param nativeViewHierarchyManager Used to resolve the views of the mask refs, null when not run through UIManagerModule
     *
     * This method initialises the rectangles bounds, applies the insets and starts the animation
     */
    private void resolveRectAndStartAnim(NativeViewHierarchyManager nativeViewHierarchyManager,
                                         boolean startAnim) {
        ArrayList<Rect> tempRects = new ArrayList<>();
// Add new rectangle for each cutout view to ArrayList of rectangles
        addRectForView(nativeViewHierarchyManager, tempRects);
        // Cutouts are replaced, not appended, on each resolve. With no rectangles the list stays
        // empty and no animation is scheduled.
        mMaskCutoutRectFs.clear();
        if (tempRects.size() > 0) {
            // Apply insets if present
            for (Rect rect: tempRects) {
                setInsetsOnRectF(rect);
                mMaskCutoutRectFs.add(new RectF(rect));
            }
            if (startAnim) {
// If jsAnimationInterval is set using script, the value from clientProperty is overriden
                int animDelay = jsAnimationInterval > 0? jsAnimationInterval : SPOTLIGHT_ANIM_INTERVAL;
                // With the animation turned off the mask is still applied, but immediately.
                animDelay = mShowAnimation == false ? 0 : animDelay;
                startAnimationAfterInterval(animDelay);
            }
        }
    }
        //</editor-fold>

    //<editor-fold desc="setInsetsOnRectF">
    /***
     * @param rect Rectangle on which we need to set insets
     */
    private void setInsetsOnRectF(Rect rect) {
        Configuration configuration = getContext().getResources().getConfiguration();
        //Change DP to pixels
        if (mInsets != null) {
            // Converts dp to pixels. At 480 dpi the scale is 3, so a top inset of 10 dp moves the
            // top down by 30 px. The compound assignment truncates to int.
            float scale = configuration.densityDpi / 160F;
            if (mInsets.get("top") instanceof Integer) {
                // Positive insets shrink the cutout inward from each side.
                rect.top += (((Integer) mInsets.get("top")).intValue() * scale);
            }
            if (mInsets.get("bottom") instanceof Integer) {
                rect.bottom -= (((Integer) mInsets.get("bottom")).intValue() * scale);
            }
            if (mInsets.get("left") instanceof Integer) {
                rect.left += (((Integer) mInsets.get("left")).intValue() * scale);
            }
            if (mInsets.get("right") instanceof Integer) {
                rect.right -= (((Integer) mInsets.get("right")).intValue() * scale);
            }
        }
    }
        //</editor-fold>

    /**
     * setPathAsWindow tells how much space does the mask cover
     * This method is useful when there is no particular element that is to be highlighted,
     * instead the mask fills the whole window(entire screen)
     */
        private void setPathAsWindow() {
        // Mask covers the entire screen(Mobile Window/Viewport)
        RectF windowRect = new RectF(0F, 0F, getMeasuredWidth(), getMeasuredHeight());
        Path windowPath = new Path();
        windowPath.setFillType(Path.FillType.EVEN_ODD);
        windowPath.addRoundRect(windowRect, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
        mPath = windowPath;
    }

    private Runnable mAnimationRunnable  = new Runnable() {
        public void run() {
            try {
                startAnimating();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //<editor-fold desc="startAnimating">
    /**
     * ****** startAnimating ******
     * Set animation value to mPath to have the cutout area jazz it up
     */
    private void startAnimating() {
        // Passing false refreshes the cutout rectangles without scheduling another animation.
        updateMaskLayout(false);
// Setup animation value to mPath & draw the animated mask
        if (mSpotlightAnimator == null || mSpotlightAnimator.getAnimatedFraction() == 1) {
            mSpotlightAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            int animationDuration = jsAnimationDuration > 0 ? jsAnimationDuration : SPOTLIGHT_ANIM_DURATION;
            mSpotlightAnimator.setDuration(animationDuration);
            mSpotlightAnimator.addUpdateListener(mSpotlightAnimListener);
            mSpotlightAnimator.start();
            mIsAnimating = true;
        }
    }
    //</editor-fold>

    //<editor-fold desc="dispatchDraw">
    /**
     * Clips the canvas to the mask path and colors it black to create the overlay
     * (the transparency comes from mAnimOpacity)
     */
    @Override
        protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so it covers them except inside the cutouts.
        super.dispatchDraw(canvas);
        // If Path is null, then set our Path to the root view RectF
        if (mPath == null) {
            // With no path yet, the mask covers the whole view.
            setPathAsWindow();
        }
        clipCanvasToPathDifference(canvas);
        canvas.drawColor(Color.argb(getAlphaForInt(mAnimOpacity), 0, 0, 0));
        // get back mAnimOpacity to current set opacity when mAnimation is not running
        if (!mIsAnimating) mAnimOpacity = jsDefinedOpacity > 0 ? jsDefinedOpacity : SPOTLIGHT_ANIM_OPACITY;
    }
    //</editor-fold>

    public RectF getMaskCutoutRectF() {
        // Returns the bounding box of all cutouts, or an empty RectF when there are none. A
        // copy of the first stored cutout is grown to that box and returned.
        if (mMaskCutoutRectFs.size() > 0) {
            RectF mMaskCutoutRectF = new RectF(mMaskCutoutRectFs.get(0));
            for (RectF rect : mMaskCutoutRectFs) mMaskCutoutRectF.union(rect);
            return mMaskCutoutRectF;
        }
        return new RectF();
    }

    public boolean getShowAnimation() {
        return mShowAnimation;
    }

    @Override
        protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewTreeObserver != null) {
            getViewTreeObserver().removeOnPreDrawListener(this);
            getViewTreeObserver().addOnPreDrawListener(this);
        }
        // Schedules again the animation that detaching cancelled.
        updateMaskLayout(true);
    }

    @Override
        protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // forceStop marks the CTA as touched unless animation continues, and it fades the mask
        // out.
        stopRepeatingTask(true);
        mHandler.removeCallbacks(mAnimationRunnable);
        if (mViewTreeObserver != null) getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every layout re-resolves the cutouts and may schedule the animation.
        updateMaskLayout(true);
    }

    /**
     * Rebuilds the rounded mask path before drawing when it has been reset
     */
    @Override
        public boolean onPreDraw() {
        // Rebuilds the path only after setMaskCornerRadius reset it and only when there are
        // targets.
        if (mMaskCornerRadius > 0 && mPath == null && mMaskRefs != null && mMaskRefs.size() > 0) {
            RectF maskedRect = new RectF(0F, 0F, getMeasuredWidth(), getMeasuredHeight());
            mPath = new Path();
            mPath.addRoundRect(maskedRect, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
        }
        // Returning true lets the current frame draw.
        return true;
    }

    public void remeasure() {
        // Reapplies the same refs, which stops running animations and re-resolves the cutouts.
        setMaskRef(mMaskRefs);
    }

    public void setAnimationDuration(int duration) {
        jsAnimationDuration = duration; invalidate();
    }

    public void setAnimationInterval(int interval) {
        jsAnimationInterval = interval; invalidate();
    }

    public void setAnimationOpacity(float opacity) {
        jsDefinedOpacity = opacity; invalidate();
    }

    //<editor-fold desc="setMaskCornerRadius">
    /**
     * @param cornerRadius Self Explanatory, this sets the corner radius of our path/mask
     *
     * With cornerRadius, we have to define a factor for fixed difference in pixels seen on Android & iOS
     * So get density from displayMetrics & divide by 160 to get a value of how many pixels of rendering difference is there
     */
    public void setMaskCornerRadius(float cornerRadius) {
        // reset previous path to properly handle corner radius on android
        mPath = null;

        // Get pixel difference(160 default) & multiply our cornerRadius value with it
        float pixelChange = getContext().getResources().getDisplayMetrics().xdpi / 160;
        mMaskCornerRadius = cornerRadius * pixelChange;
        // The pre-draw listener is registered only once per view.
        if (mViewTreeObserver == null) {
            mViewTreeObserver = getViewTreeObserver();
            mViewTreeObserver.addOnPreDrawListener(this);
        }
        invalidate();
    }
    //</editor-fold>

    //<editor-fold desc="setMaskRef">
    /**
     *
     * @param mMaskRefs react tags of the elements to be highlighted
     * Stop all running animations before changing contents & state of Spotlight
     */
    public void setMaskRef(ArrayList<Double> mMaskRefs) {
        this.mMaskRefs = mMaskRefs;
        // Stop all running animations before changing content
        if (mSpotlightAnimator != null) mSpotlightAnimator.end();
        if (mFadeAnimator != null) mFadeAnimator.end();
        // Changing targets clears the shared touched state so the new spotlight can animate.
        SpotlightMaskedViewManager.setDidTouchCTA(false);
        mIsFading = mIsAnimating = false;
        // Update SpotlightMaskedView mask position according to current UI
        updateMaskLayout(true);
        invalidate();
    }
        //</editor-fold>

    public void setMaskView(View maskView) {
        this.mMaskView = maskView;
        updateMaskLayout(true);
        // A directly set mask view starts animating with no delay.
        startAnimationAfterInterval(0);
    }

    public  void setShowAnimation(boolean showAnimation) {
        mShowAnimation = showAnimation;
    }

    /**
     * Posts mAnimationRunnable to the handler after the given interval
     * when no animation is running and the CTA was not touched, or while fading
     */
    public void startAnimationAfterInterval(final int interval) {
        // While fading, scheduling is allowed even though mIsAnimating is true.
        if ((!mIsAnimating && !(SpotlightMaskedViewManager.getDidTouchCTA())) || mIsFading ) {
            // Removing the pending runnable first keeps at most one scheduled animation.
            mHandler.removeCallbacks(mAnimationRunnable);
            mHandler.postDelayed(mAnimationRunnable, interval);
        }
    }

    /**
     * ****** startFadeAnimation ******
     */
    public void startFadeAnimation(boolean onTouch) {
        if (!mIsAnimating && (mFadeAnimator == null || mIsFading == false)) {
            // A fade started by a touch does not restart the spotlight when it ends.
            mStartNextAnimation = onTouch ? false : true;
            mFadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mFadeAnimator.setDuration(SPOTLIGHT_ANIM_FADE_DURATION);
            mFadeAnimator.addUpdateListener(mSpotlightFadeListener);
            mFadeAnimator.setStartDelay(0);
            mFadeAnimator.start();
            mIsFading = true;
            mIsAnimating = true;
        }
    }

    //<editor-fold desc="stopRepeatingTask">
    /**
     * @param forceStop when true, the next animation is not started after the fadeAnimation
     * << !mIsAnimating >> is used to stop already running animation, particularly to avoid repetition of animation on CTA clicks
     * when there are multiple layers of spotlight on the UI screen
     */
    public void stopRepeatingTask(boolean forceStop) {
        // forceStop bypasses the idle check, but nothing happens once the CTA has been touched.
        if (!(SpotlightMaskedViewManager.getDidTouchCTA()) && (forceStop || (mHandler != null && mAnimationRunnable != null && !mIsAnimating))) {
            if (forceStop) SpotlightMaskedViewManager.setDidTouchCTA(!mContinueAnimating);
            mHandler.removeCallbacks(mAnimationRunnable);
            mIsAnimating = false;

            // Don't animate if target contains more than one cutout
            if ((mShowAnimation || (!mShowAnimation && forceStop)) && mMaskCutoutRectFs.size() < 2) {
                startFadeAnimation(forceStop);
            }
        }
// If mContinueAnimating is set, we reset the mDidTouchCTA and start the mAnimation again
        if (mContinueAnimating) {
            SpotlightMaskedViewManager.setDidTouchCTA(false);
            int animDelay = jsAnimationInterval > 0? jsAnimationInterval : SPOTLIGHT_ANIM_INTERVAL;
            startAnimationAfterInterval(animDelay);
        }
    }
    //</editor-fold>

    void updateMaskLayout (final boolean startAnim) {
        // Cutouts are left unchanged while an animation or fade runs, so the path is not rebuilt
        // from rectangles that move mid-animation.
        if (mMaskRefs != null && mMaskRefs.size() > 0 && !mIsAnimating) {
            // Add executable Batch Operation
            if (reactContext != null) {
                // Resolving react tags goes through a UIBlock, which hands over the
                // NativeViewHierarchyManager needed by resolveView.
                reactContext.getNativeModule(UIManagerModule.class).addUIBlock(new UIBlock() {
                    @Override
                    public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                        resolveRectAndStartAnim(nativeViewHierarchyManager, startAnim);
                    }
                });
            }
// When the spotlight is not initiated by react-native, we do not use UIManagerModule, but call the method directly
            else {
                resolveRectAndStartAnim(null, startAnim);
            }
        }
    }

    // Get an integer equivalent for the float alpha value
    private int getAlphaForInt (float alpha) {
        // Opacity is a percentage, 0 to 100, scaled to a 0 to 255 alpha and truncated, so 50 gives
        // 127.
        return (int) ( alpha * 255.0f / 100.0f);
    }

// ValueAnimator Property
// Essentially a Timer that gives animated values on a set schedule
    //<editor-fold desc="mSpotlightAnimListener">
    /**
     * mSpotlightAnimListener rebuilds the mask path on each animation step,
     * shrinking the cutout from the full view down to each target rectangle
     */
    ValueAnimator.AnimatorUpdateListener mSpotlightAnimListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (!mIsAnimating) return;
            if (mPath != null) mPath.reset();
// Added check for mShowAnimation to ensure animation is not shown when mShowAnimation is false
            float fraction = 1f;
            // The fraction stays at 1 when the animation is off or there are several cutouts, so
            // the cutouts appear at their final bounds at once.
            if (mShowAnimation && mMaskCutoutRectFs.size() < 2) { //Don't animate if more than one mask
                fraction = animation.getAnimatedFraction();
            }
// To show a lit up Spotlight mask, slowly fade down the mask into corner coordinates, like a cloth is lifted from a glass table
// Update mAnimOpacity with the current opacity
            if (mMaskCutoutRectFs.size() > 1) {
                float opacity = jsDefinedOpacity > 0 ? jsDefinedOpacity : SPOTLIGHT_ANIM_OPACITY;
                mAnimOpacity = opacity * animation.getAnimatedFraction();
            }
// Initialise Spotlight mPath and get its properties
            Path maskedPath = new Path();
            // With EVEN_ODD fill, an area covered by two overlapping cutouts counts as outside the
            // path.
            maskedPath.setFillType(Path.FillType.EVEN_ODD);
// Draw mask for each rect that needs to be cut out
            for (RectF rect: mMaskCutoutRectFs) {
                RectF eval = getEvaluatedRectangle(fraction, rect);
                maskedPath.addRoundRect(eval, mMaskCornerRadius, mMaskCornerRadius, Path.Direction.CW);
            }
// Invalidate component on each update to rewrite the mPath
            mPath = maskedPath;
            invalidate();
            // Clearing mIsAnimating at the end lets updateMaskLayout and
            // startAnimationAfterInterval run again.
            if (animation.getAnimatedFraction() == 1) {
                mIsAnimating = false;
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="mSpotlightFadeListener">
    ValueAnimator.AnimatorUpdateListener mSpotlightFadeListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            float opacity = jsDefinedOpacity > 0 ? jsDefinedOpacity : SPOTLIGHT_ANIM_OPACITY;
            // Opacity drops linearly from the configured percentage to 0 over the fade.
            mAnimOpacity = opacity * (1 - animator.getAnimatedFraction());
            invalidate();
            if (animator.getAnimatedFraction() == 1) {
                mIsAnimating = false;
                mIsFading = false;
                // After a non-touch fade the spotlight starts again with no delay.
                if (mStartNextAnimation) {
                    mStartNextAnimation = false;
                    startAnimationAfterInterval(0);
                }
            }
        }
    };
    //</editor-fold>
}
