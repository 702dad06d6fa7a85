/*
 * Draws a win/loss/tie record string as a chart of rings: each character becomes a ring at the top
 * (W), middle (N) or bottom (L) of the view, and neighbouring rings are joined by gradient lines.
 * init reads the radius, stroke and optional record from XML and sets up the paints. onLayout
 * builds the gradients from the view size, and computeGraphics turns the record and bounds into
 * the mLines and mCircles arrays that onDraw paints. Geometry exists only once both a record and
 * non-empty bounds are known, so computeGraphics is called from both setRecord and onLayout.
 */
package com.lanravo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.lanravo.R;
import com.lanravo.util.ContraUtils;

public class ProfileRecordView extends View
{
	/**
	 * Record with one character per result, taken as written from XML or uppercased by setRecord;
	 * onDraw draws nothing while it is null.
	 */
	private String mRecord;
	private final RectF mBounds = new RectF();

	private float mRadius;
	private float mSpacing;
	/**
	 * Inset from the view edge to the outermost ring centres: radius plus half the stroke, so a
	 * ring's outer edge just touches the edge.
	 */
	private float mPadding;
	/**
	 * Radius of the disc cleared inside each ring; the stroke's inner edge lies at radius - 0.5
	 * stroke, so the disc also clears 0.1 stroke of the ring.
	 */
	private float mPunch;
	/**
	 * One segment per adjacent pair of results, stored with left/top as the start point and
	 * right/bottom as the end point; mLineShaders and mCircleShaders are index-aligned with mLines
	 * and mCircles.
	 */
	private RectF[] mLines;
	private PointF[] mCircles;
	private Shader mGradientCircleWin;
	private Shader mGradientCircleLoss;
	private Shader mGradientCircleTie;
	private Shader mGradientLineWinLoss;
	private Shader mGradientLineWinTie;
	private Shader mGradientLineTieLoss;
	private Shader[] mCircleShaders;
	private Shader[] mLineShaders;
	private final Paint mPaintShadow = new Paint();
	private final Paint mPaintLines = new Paint();
	private final Paint mPaintCircle = new Paint();
	private final Paint mPaintPunch = new Paint();
	/**
	 * Vertical shadow offset in raw pixels, not scaled by density; bottom-row rings are lifted by
	 * it so their shadow stays inside the view.
	 */
	private float mShadowDy = 3f;

	public ProfileRecordView(Context context)
	{
		super(context);
		init(context, null);
	}

	public ProfileRecordView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ProfileRecordView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ProfileRecordView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// software layer so the CLEAR xfermode can punch holes in the circles
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		float stroke = getResources().getDimension(R.dimen.skz_profile_record_stroke_width);
		// Default radius of 8dp, e.g. 16px at density 2; a radius attribute in XML replaces it.
		mRadius = 8.0f * getResources().getDisplayMetrics().density;

		if(attrs != null)
		{
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Lanravo_ProfileRecordView);
			try
			{
				// If reading fails partway, values read before the failure are kept and the rest
				// keep their defaults; recycle runs either way.
				mRecord = a.getString(R.styleable.Lanravo_ProfileRecordView_record);
				mRadius = a.getDimension(R.styleable.Lanravo_ProfileRecordView_radius, mRadius);
				stroke = a.getDimension(R.styleable.Lanravo_ProfileRecordView_stroke, stroke);
			}
			catch(Exception e)
			{
				ContraUtils.log(getClass().getSimpleName(), "e", e, "Failed to get attributes for ProfileRecordView!");
			}
			finally
			{
				a.recycle();
			}
        }

        // Worked example: radius 16px and stroke 4px give a punch radius of 14.4px and a padding
        // of 18px.
        mPunch = mRadius - (0.4f * stroke);
        mPadding = mRadius + (stroke / 2.0f);

		mPaintShadow.setColor(getResources().getColor(R.color.skz_profile_shadow));
		mPaintShadow.setStyle(Paint.Style.STROKE);
		mPaintShadow.setStrokeWidth(stroke);
		mPaintShadow.setAntiAlias(true);

		mPaintLines.setStyle(Paint.Style.STROKE);
		mPaintLines.setStrokeWidth(stroke);
		mPaintLines.setAntiAlias(true);

		mPaintCircle.setStyle(Paint.Style.STROKE);
		mPaintCircle.setStrokeWidth(stroke);
		mPaintCircle.setAntiAlias(true);

		// The default FILL style makes each punch clear a whole disc, erasing the ring interior
		// along with any line ends and shadow beneath it.
		mPaintPunch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaintPunch.setColor(Color.TRANSPARENT);
		mPaintPunch.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// mLines stays null until computeGraphics has had both a record and a laid-out size.
		if(mRecord == null || mLines == null)
		{
			return;
		}

		// Shadows are drawn first, then lines, then rings, so rings sit above lines and each punch
		// clears everything already painted at that centre.
		for(RectF v : mLines)
		{
			canvas.drawLine(v.left, v.top + mShadowDy, v.right, v.bottom + mShadowDy, mPaintShadow);
		}

		for(PointF v : mCircles)
		{
			canvas.drawCircle(v.x, v.y + mShadowDy, mRadius, mPaintShadow);
		}

		for(int i = 0; i < mLines.length; i++)
		{
			mPaintLines.setShader(mLineShaders[i]);
			RectF v = mLines[i];
			canvas.drawLine(v.left, v.top, v.right, v.bottom, mPaintLines);
		}

		for(int i = 0; i < mCircles.length; i++)
		{
			mPaintCircle.setShader(mCircleShaders[i]);
			PointF v = mCircles[i];
			canvas.drawCircle(v.x, v.y, mRadius, mPaintCircle);
			PointF m = mCircles[i];
			canvas.drawCircle(m.x, m.y, mPunch, mPaintPunch);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Gradients and geometry are rebuilt only when the frame changes; a zero width or height
		// leaves the previous values in place.
		if(changed)
		{
			final int width = right - left;
			final int height = bottom - top;
			if(width == 0 || height == 0)
			{
				return;
			}
			mBounds.set(0, 0, width, height);

			final float offset = mPadding;
			final float midpoint = mBounds.centerY();

			final Resources res = getResources();
			final int startWin = res.getColor(R.color.skz_profile_win_top);
			final int endWin = res.getColor(R.color.skz_profile_win_bottom);
			final int startTie = res.getColor(R.color.skz_profile_tie_top);
			final int endTie = res.getColor(R.color.skz_profile_tie_bottom);
			final int startLoss = res.getColor(R.color.skz_profile_loss_top);
			final int endLoss = res.getColor(R.color.skz_profile_loss_bottom);

			// Ring gradients span one ring's height (2 * padding) at the row they serve, and line
			// gradients run between ring centres from one row's end colour to the next row's start
			// colour.
			mGradientCircleWin = new LinearGradient(0f, 0f, 0f, offset * 2f, startWin, endWin, Shader.TileMode.CLAMP);
			mGradientCircleTie = new LinearGradient(0f, midpoint - offset, 0f, midpoint + offset, startTie, endTie, Shader.TileMode.CLAMP);
			mGradientCircleLoss = new LinearGradient(0f, mBounds.height() - (offset * 2f), 0f, mBounds.height(), startLoss, endLoss, Shader.TileMode.CLAMP);

			mGradientLineWinLoss = new LinearGradient(0f, offset, 0f, height - offset, endWin, startLoss, Shader.TileMode.CLAMP);
			mGradientLineWinTie = new LinearGradient(0f, offset, 0f, midpoint - offset, endWin, startTie, Shader.TileMode.CLAMP);
			mGradientLineTieLoss = new LinearGradient(0f, midpoint + offset, 0f, height - offset, endTie, startLoss, Shader.TileMode.CLAMP);

			// Must follow the gradient setup, because the builders copy these shader references
			// into their arrays.
			computeGraphics();
		}
	}

	public void setRecord(String record)
	{
		// Uppercasing lets lowercase input match the W/L/N cases; a null argument throws
		// NullPointerException here.
		mRecord = record.toUpperCase();
		ContraUtils.log(getClass().getSimpleName(), "d", String.format("Record: %S", record));
		invalidate();
		// Before the first layout mBounds is empty, so computeGraphics returns early and onLayout
		// builds the geometry later.
		computeGraphics();
	}

	/**
	 * Segment i runs from ring i to ring i+1, with x from padding + i*spacing to padding +
	 * (i+1)*spacing and each end's y set by that result's row.
	 */
	private void buildLines()
	{
		for(int i = 0; i < mRecord.length() - 1; i++)
		{
			String start = mRecord.substring(i, i + 1);
			String end = mRecord.substring(i + 1, i + 2);

			// A character other than W, L or N keeps the top-row y.
			float startY = mPadding;

			switch(start)
			{
				case "W":
					startY = mPadding;
					break;
				case "L":
					startY = mBounds.height() - mPadding - mShadowDy;
					break;
				case "N":
					startY = mBounds.centerY();
					break;
			}

			float stopY = mPadding;

			switch(end)
			{
				case "W":
					stopY = mPadding;
					break;
				case "L":
					stopY = mBounds.height() - mPadding - mShadowDy;
					break;
				case "N":
					stopY = mBounds.centerY();
					break;
			}

			mLines[i] = new RectF(mPadding + (i * mSpacing), startY, mPadding + ((i + 1) * mSpacing), stopY);

			// A pair of any other characters leaves its slot null, so that line is drawn in the
			// paint's plain colour.
			String type = start + end;
			switch(type)
			{
				case "LL":
				case "LW":
				case "WL":
					mLineShaders[i] = mGradientLineWinLoss;
					break;
				case "NL":
				case "LN":
					mLineShaders[i] = mGradientLineTieLoss;
					break;
				case "NW":
				case "WN":
				case "NN":
				case "WW":
					mLineShaders[i] = mGradientLineWinTie;
					break;
			}
		}
	}

	/**
	 * Each ring defaults to the top row with the win gradient, and only N or L move it, so any
	 * other character draws as a win.
	 */
	private void buildCircles()
	{
		for(int i = 0; i < mRecord.length(); i++)
		{
			String type = mRecord.substring(i, i + 1);

			// With one result, computeGraphics divided by zero and got infinite spacing; resetting
			// it keeps cx = padding + 0 * spacing finite, since 0 * infinity is NaN.
			if(mRecord.length() == 1)
			{
				mSpacing = 1f;
			}
			float cx = mPadding + (i * mSpacing);
			float cy = mPadding;
			mCircleShaders[i] = mGradientCircleWin;

			if("N".equals(type))
			{
				cy = mBounds.centerY();
				mCircleShaders[i] = mGradientCircleTie;
			}
			else if("L".equals(type))
			{
				cy = mBounds.height() - mPadding - mShadowDy;
				mCircleShaders[i] = mGradientCircleLoss;
			}

			mCircles[i] = new PointF(cx, cy);
		}
	}

	private void computeGraphics()
	{
		if(mRecord == null || mRecord.length() <= 0 || mBounds.isEmpty())
		{
			return;
		}

		// Worked example: width 200, padding 18 and record "WLW" give w = 164 and spacing 82,
		// putting ring centres at x = 18, 100 and 182.
		final float w = mBounds.width() - (2.0f * mPadding);
		mSpacing = w / (mRecord.length() - 1);

		// The arrays are reallocated on each call so their lengths track the record: n results
		// give n-1 lines and n rings.
		mLines = new RectF[mRecord.length() - 1];
		mLineShaders = new Shader[mRecord.length() - 1];
		buildLines();

		mCircles = new PointF[mRecord.length()];
		mCircleShaders = new Shader[mRecord.length()];
		buildCircles();
	}
}
