/*
 * A FrameLayout that draws the application's icon scaled to its measured size and runs a repeating
 * 0-to-100 animation that updates a progress value and invalidates the view. Attaching registers a
 * global-layout listener that stops and restarts the animation on every layout pass. Detaching
 * stops the animation, removes the listener and marks the view detached, so late animator updates
 * are ignored.
 */
package com.lanravo.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public class ProgressBar extends FrameLayout
{

	private int progress;
	protected ValueAnimator mAnimator;
	Rect mRect = new Rect();
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
	Drawable appIcon;
	/**
	 * Keeps startAnimation from starting the animator twice; stopAnimation clears it.
	 */
	private boolean mAnimationStarted;
	private boolean isAttached;

	public ProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadDrawables();
	}

	public ProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadDrawables();
	}

	public ProgressBar(Context context)
	{
		super(context);
		loadDrawables();
	}

	private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener()
	{
		// Each layout pass gets a fresh animator, because stopAnimation discards mAnimator before
		// startAnimation runs.
		return new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override public void onGlobalLayout()
			{
				stopAnimation();
				startAnimation();
			}
		};
	}

	/**
	 * Resolves a measure spec against a preferred size: EXACTLY takes the spec size, AT_MOST the
	 * smaller of the two (spec 100 with preferred 144 gives 100), and UNSPECIFIED the preferred
	 * size.
	 */
	public static int getMeasurement(int measureSpec, int preferred)
	{
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement;

		switch(MeasureSpec.getMode(measureSpec))
		{
			case MeasureSpec.EXACTLY:
				measurement = specSize;
				break;
			case MeasureSpec.AT_MOST:
				measurement = Math.min(preferred, specSize);
				break;
			case MeasureSpec.UNSPECIFIED:
				measurement = preferred;
				break;
			default:
				measurement = 0;
				break;
		}

		return measurement;
	}

	private Animator getProgressAnimation()
	{
		if(mAnimator != null)
		{
			return mAnimator;
		}

		// Built lazily and cached until stopAnimation nulls it; it counts 0 to 100 linearly over
		// two seconds and restarts forever.
		mAnimator = ValueAnimator.ofInt(0, 100);
		mAnimator.setDuration(2000);
		mAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mAnimator.setRepeatMode(ValueAnimator.RESTART);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override public void onAnimationUpdate(ValueAnimator animation)
			{
				//ignore updates once the view has been detached from the window
				if(isAttached)
				{
					setProgress((Integer) animation.getAnimatedValue());
				}
			}
		});

		return mAnimator;
	}

	private void setProgress(int progress)
	{
		// The modulo folds the final value 100 back to 0, so progress stays within 0..99.
		this.progress = progress % 100;
		invalidate();
	}

	public int getDesiredHeight()
	{
		if(appIcon != null)
		{
			return appIcon.getIntrinsicHeight();
		}

		return 0;
	}

	public int getDesiredWidth()
	{
		if(appIcon != null)
		{
			return appIcon.getIntrinsicWidth();
		}

		return 0;
	}

	public void loadDrawables()
	{
		final Context context = getContext();

		// As a ViewGroup, a FrameLayout skips onDraw by default; clearing this flag lets the icon
		// be drawn.
		setWillNotDraw(false);

		appIcon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		isAttached = true;

		if(mGlobalLayoutListener == null)
		{
			mGlobalLayoutListener = getLayoutListener();
		}

		getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		stopAnimation();

		if(mGlobalLayoutListener != null)
		{
			getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
			mGlobalLayoutListener = null;
		}

		isAttached = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(appIcon != null)
		{
			appIcon.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int measuredWidth = getMeasurement(widthMeasureSpec, getDesiredWidth());
		int measuredHeight = getMeasurement(heightMeasureSpec, getDesiredHeight());
		// The icon bounds follow the measured size, so the icon is stretched to fill the view
		// rather than drawn at its intrinsic size.
		mRect.set(0, 0, measuredWidth, measuredHeight);
		appIcon.setBounds(mRect);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public void startAnimation()
	{
		if(mAnimationStarted)
		{
			return;
		}

		getProgressAnimation().start();
		mAnimationStarted = true;
	}

	public void stopAnimation()
	{
		// end() delivers the final value 100 to the update listener, which stores 0 while
		// attached. The listeners are then removed and the reference dropped, so the next
		// startAnimation builds a new animator.
		if(mAnimator != null)
		{
			mAnimator.end();
			mAnimator.removeAllUpdateListeners();
			mAnimator.cancel();
		}
		mAnimator = null;
		mAnimationStarted = false;
	}

}
