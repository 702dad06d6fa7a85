/*
 * Extends the React Native text view so that its font shrinks to fit the measured box, and so that
 * it can paint a drop shadow, a gradient fill, an outline stroke and a blurred inner shadow.
 * Changes to the text, size, line limit or scale call reAdjust. That runs a cached binary search
 * over whole pixel sizes using the anonymous size tester, then applies the result through the
 * superclass setter; when the result differs from the maximum, it also rewrites the spannable's
 * size span and shifts the view. Effect setters only store values and raise mPaintIsInvalid.
 * onLayout then rebuilds the shadow, stroke and gradient paints from the current text paint, and
 * onDraw layers those passes around the normal text while saving and restoring the shared TextView
 * paint.
 */
package com.lanravo.react.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.MetricAffectingSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.facebook.react.views.text.CustomStyleSpan;
import com.facebook.react.views.text.ReactFontManager;
import com.facebook.react.views.text.ReactTextView;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.lanravo.util.FontManager;
import com.lanravo.util.GradientTextPaint;

import java.lang.reflect.Method;

/**
 * Field initialisers and the constructor body run only after the ReactTextView constructor
 * returns, so any setter the superclass calls during construction sees null fields and
 * mInitiallized false; this is why reAdjust returns early and the cache is null-checked.
 */
public class LabelView extends ReactTextView {
  /**
   * Marks "no line limit"; the StaticLayout builder receives Integer.MAX_VALUE instead, and
   * initialize turns an unset 0 into this value.
   */
  private static final int NO_LINE_LIMIT = -1;
  /**
   * Snapshot of the TextView paint taken at the start of each draw, used to undo the shadow pass
   * and any changes made while drawing.
   */
  private final TextPaint restorePaint;
  private Paint mShadowPaint;
  private BlurMaskFilter mBlurMaskFilter;
  private int mInnerShadowColor;
  private float mInnerShadowBlur;
  private PointF mInnerShadowOffset;
  private Paint mStrokeTextPaint;
  private float mStrokeWidth;
  private int mStrokeColor;
  private float mGradientAngle;
  private int mMaxLines;
  private float mSpacingMult;
  private float mSpacingAdd;
  private MetricAffectingSpan mMetricAffectingSpan;
  private boolean mAdjustFontSizeToFit;
  private float mMaxTextSize;
  private float mMinTextSize;
  private float mMinTextScale;
  /**
   * Scratch rectangle the tester fills with the text's measured extent at each trial size.
   */
  private RectF mTextRect;
  /**
   * Separate copy of the view paint used only for measuring, so trial sizes never alter the paint
   * that draws.
   */
  private TextPaint mPaint;
  private boolean mInitiallized;
  private boolean mEnableSizeCache;
  private boolean mIsDrawing;
  private int mWidthLimit;
  /**
   * Fitted size per text length. A value of 0 means absent, since SparseIntArray.get returns 0 for
   * a missing key; the cache is cleared whenever the view size or the maximum text size changes.
   */
  private SparseIntArray mTextCachedSizes;
  private ColorStateList restoreColors;
  private GradientTextPaint mGradientPaint;
  private boolean mHasShadow;
  /**
   * Raised by effect setters; onLayout rebuilds the effect paints while it is true and then clears
   * it.
   */
  private boolean mPaintIsInvalid;
  private int restoreColor;
  private RectF mAvailableSpaceRect;
  private FontManager mFontManager;
  private Typeface mTypeface;
  private int[] mGradientColors;
  private SpannableStringBuilder mSpannableStringBuilder;

  /**
   * For one trial pixel size, answers -1 when the text fits availableSpace and 1 when it is too
   * big; binarySearch depends on this sign rule. The tester reads mWidthLimit and mPaint, which
   * adjustTextSize and efficientTextSizeSearch prepare before searching.
   */
  private final SizeTester mSizeTester = new SizeTester() {
    private StaticLayout createStaticLayout(CharSequence text) {
      return getStaticLayoutWithBuild(text);
    }

    private StaticLayout getStaticLayoutWithBuild(CharSequence text) {
      int textLength = text.length();
      // Wraps at mWidthLimit with the view's own spacing, hyphenation and break strategy, so trial
      // line counts match what the view will lay out.
      StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, textLength, mPaint, mWidthLimit);
      return builder.setLineSpacing(mSpacingAdd, mSpacingMult).setIncludePad(true)
          .setHyphenationFrequency(getHyphenationFrequency()).setBreakStrategy(getBreakStrategy())
          .setMaxLines(getMaxLines() == NO_LINE_LIMIT ? Integer.MAX_VALUE : getMaxLines()).build();
    }

    @SuppressWarnings("deprecation")
    private StaticLayout getStaticLayoutWithoutBuild(CharSequence text) {
      return new StaticLayout(text, mPaint, mWidthLimit, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
    }

    @Override
    public int onTestSize(int suggestedSize, RectF availableSpace) {
      mPaint.setTextSize((float) suggestedSize);
      String text = LabelView.this.getText().toString();
      // A single line is judged on width only, from one measureText call; its height is recorded
      // as the font spacing but never compared.
      if (getMaxLines() == 1) {
        mTextRect.bottom = mPaint.getFontSpacing();
        mTextRect.right = mPaint.measureText(text) + mTextRect.left;
        return mTextRect.width() > availableSpace.width() ? 1 : -1;
      }
      else {
        StaticLayout layout = this.createStaticLayout(text);
        int lineCount = layout.getLineCount();
        // With a line limit set, the text is too big if it needs more lines than allowed, or if
        // the limit cut it so that the last line ends before the text does.
        if (getMaxLines() != NO_LINE_LIMIT && (lineCount > getMaxLines()
            || layout.getLineEnd(lineCount - 1) != text.length())) {
          return 1;
        }
        else {
          mTextRect.bottom = (float) layout.getHeight();
          int maxWidth = -1;
          for (int i = 0; i < layout.getLineCount(); i++) {
            if (maxWidth < layout.getLineMax(i)) {
              maxWidth = (int) layout.getLineMax(i);
            }
          }
          mTextRect.right = maxWidth;
          // The available rect starts at the origin, so the text rect is moved there before
          // contains compares the two.
          mTextRect.offsetTo(0.0F, 0.0F);
          return availableSpace.contains(mTextRect) ? -1 : 1;
        }
      }
    }
  };

  /**
   * Defaults: fitting is on, the gradient runs at 90 degrees, the spacing multiplier is 1, and the
   * smallest trial size is 30% of the maximum.
   */
  public LabelView(Context context) {
    super(context);
    restorePaint = new TextPaint();
    mInnerShadowOffset = new PointF(0.0F, 0.0F);
    mStrokeTextPaint = new TextPaint();
    mAdjustFontSizeToFit = true;
    mGradientAngle = 90.0F;
    mSpacingMult = 1.0F;
    mSpacingAdd = 0.0F;
    mMinTextSize = 0.0F;
    mTextCachedSizes = new SparseIntArray();
    mMinTextScale = 0.3F;
    mEnableSizeCache = true;
    mTextRect = new RectF();
    // Runs after the defaults so that it copies the paint and text size the superclass left, and
    // only then enables reAdjust.
    initialize();
  }

  /**
   * Returns the largest size in [start, end] the tester accepts: end if that fits, start if even
   * start is too big (start acts as a floor), and otherwise it bisects, keeping the last fitting
   * middle. For start 12 and end 40 where sizes up to 27 fit, it tries 26 (fits), 33, 30, 28 (too
   * big), then 27 (fits) and returns 27.
   */
  private static int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
    // An empty box, as before the first measure, skips testing and keeps the maximum.
    if (availableSpace.isEmpty()) {
      return end;
    }
    else {
      int low = start + 1;
      int bestFit = start;
      if (sizeTester.onTestSize(end, availableSpace) <= 0) {
        return end;
      }
      else if (sizeTester.onTestSize(start, availableSpace) >= 0) {
        return start;
      }
      else {
        while (low < end) {
          // Addition binds tighter than >>>, so this is (low + end) >>> 1; the unsigned shift
          // keeps the midpoint correct even if the sum overflows int.
          int middle = low + end >>> 1;
          int midValCmp = sizeTester.onTestSize(middle, availableSpace);
          if (midValCmp <= 0) {
            low = middle + 1;
            bestFit = middle;
          }
          else {
            end = middle;
          }
        }
        return bestFit;
      }
    }
  }

  /**
   * The range runs from mMaxTextSize times mMinTextScale, truncated, up to mMaxTextSize; for
   * example, 40 px with a scale of 0.3 gives 12 to 40. The box is the measured size minus compound
   * padding, so it stays empty until the view has been measured.
   */
  private void adjustTextSize(String string) {
    if (!mInitiallized) {
      return;
    }
    if (!mAdjustFontSizeToFit) {
      return;
    }
    int startSize = (int)(mMaxTextSize * mMinTextScale);
    int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
    this.mWidthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    mAvailableSpaceRect.right = (float)mWidthLimit;
    mAvailableSpaceRect.bottom = (float)heightLimit;
    // Unit 0 is TypedValue.COMPLEX_UNIT_PX. Calling the superclass variant bypasses this class's
    // setTextSize(int, float), which would reset the maximum and call reAdjust again.
    super.setTextSize(0, (float)efficientTextSizeSearch(startSize, (int)mMaxTextSize, mSizeTester, mAvailableSpaceRect));
  }

  /**
   * Wraps binarySearch with the cache. The key is the text length only, so two texts of equal
   * length share one result until the cache is cleared.
   */
  private int efficientTextSizeSearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
    if (!mEnableSizeCache) {
      return binarySearch(start, end, sizeTester, availableSpace);
    }
    else if (availableSpace.isEmpty()) {
      return end;
    }
    else {
      String text = this.getText().toString();
      int key = text == null ? 0 : text.length();
      int size = mTextCachedSizes.get(key);
      if (size != 0) {
        return size;
      }
      else {
        // Applies the span's font changes to the measuring paint, so trial widths reflect the
        // styled text.
        if (mMetricAffectingSpan != null) {
          mMetricAffectingSpan.updateMeasureState(mPaint);
        }
        size = binarySearch(start, end, sizeTester, availableSpace);
        // Stored before setSpannableTextSize, whose setText calls reAdjust again; a nested call on
        // text of the same length then finds this entry instead of searching.
        mTextCachedSizes.put(key, size);
        // Only a shrunken result touches the span and the position; a result equal to the maximum
        // leaves both as they are.
        if (size != end) {
          setSpannableTextSize(size);
          shiftView(end, size);
        }
        return size;
      }
    }
  }

  private void initialize() {
    mPaint = new TextPaint(getPaint());
    mMaxTextSize = getTextSize();
    mAvailableSpaceRect = new RectF();
    // mMaxLines is still 0 unless a line setter ran during the superclass constructor; 0 is read
    // as no limit.
    if (mMaxLines == 0) {
      mMaxLines = NO_LINE_LIMIT;
    }
    mInitiallized = true;
  }

  private void reAdjust() {
    adjustTextSize(this.getText().toString());
  }

  private void restoreTextColor() {
    if (this.restoreColors != null) {
      this.setTextColor(this.restoreColors);
    }
    else {
      int color = this.restoreColor > 0 ? this.restoreColor : this.mStrokeColor;
      this.setTextColor(color);
    }
  }

  /**
   * Replaces only the first AbsoluteSizeSpan found with one covering the whole builder, given in
   * pixels because the dip flag is false. Nothing happens when there is no such span or its size
   * already matches, which avoids a needless setText.
   */
  private void setSpannableTextSize(int newTextSize) {
    if (mSpannableStringBuilder != null) {
      AbsoluteSizeSpan[] spans = mSpannableStringBuilder.getSpans(0,
              mSpannableStringBuilder.length(), AbsoluteSizeSpan.class);

      if (spans.length > 0) {
        if (spans[0].getSize() != newTextSize) {
          mSpannableStringBuilder.removeSpan(spans[0]);
          AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(newTextSize, false);
          mSpannableStringBuilder.setSpan(sizeSpan, 0, mSpannableStringBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
          setText(mSpannableStringBuilder, TextView.BufferType.SPANNABLE);
        }
      }
    }
  }

  /**
   * Shift the view vertically according to the fromSize and toSize to avoid text position mismatch.
   *
   * @param fromSize old text size.
   * @param toSize new text size.
   */
  private void shiftView(int fromSize, int toSize) {
    // Text bounds have a negative top above the baseline. For example, a top of -30 at 40 px and
    // -15 at 20 px gives a shift of 15 px down; mPaint is left at toSize afterwards.
    if (fromSize == toSize) return;

    final Rect fromTextBounds = new Rect();
    final Rect toTextBounds = new Rect();

    String text = this.getText().toString();

    mPaint.setTextSize(fromSize);
    mPaint.getTextBounds(text, 0, text.length(), fromTextBounds);

    mPaint.setTextSize(toSize);
    mPaint.getTextBounds(text, 0, text.length(), toTextBounds);

    int shiftHeight = toTextBounds.top - fromTextBounds.top;

    this.offsetTopAndBottom(shiftHeight);
  }

  public int getMaxLines() {
    return this.mMaxLines;
  }

  @Override
  public Typeface getTypeface() {
    // The typeface comes from the first CustomStyleSpan through ReactFontManager and is then
    // cached; text with no such span leaves it null, so the lookup repeats on each call.
    if (mTypeface == null) {
      //Get Spannables
      SpannableString s = new SpannableString(getText());
      try {
        CustomStyleSpan[] fontSpans = (CustomStyleSpan[]) s.getSpans(
                0, getText().length(),
                Class.forName("com.facebook.react.views.text.CustomStyleSpan"));

        if (fontSpans.length > 0) {
          CustomStyleSpan span = fontSpans[0];
          String fontFamily = span.getFontFamily();

          span.getWeight();
          int fontStyle = span.getStyle();
          mTypeface = ReactFontManager.getInstance().getTypeface(
                  fontFamily, fontStyle, getContext().getAssets());
        }
        return mTypeface;
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    return mTypeface;
  }

  /**
   * Passes run in this order: shadow, fill (gradient or normal), stroke, inner shadow; each later
   * pass draws over the earlier ones.
   */
  protected void onDraw(Canvas canvas) {
    Layout layout = this.getLayout();

    if (layout == null) {
      // If the reflective call fails, the normal draw runs here, and drawing continues with
      // whatever getLayout now returns.
      try {
        // There is only a getter for layout so we need to take the long way to assume a layout
        Method method = TextView.class.getDeclaredMethod("assumeLayout");
        method.setAccessible(true);
        method.invoke(this);
      } catch (Exception e) {
        // fall back to what it's supposed to do
        super.onDraw(canvas);
        e.printStackTrace();
      }

      layout = this.getLayout();
    }

    this.mIsDrawing = true;
    this.restoreColors = this.getTextColors();
    this.restoreColor = this.getCurrentTextColor();
    // The shadow pass overwrites the TextView paint, so it is saved here and restored after that
    // pass and again at the end.
    this.restorePaint.set(this.getPaint());
    // Swaps in the shadow paint built in onLayout for one draw, then restores it so the fill pass
    // uses the normal paint.
    if (this.mShadowPaint != null) {
      this.getPaint().set(this.mShadowPaint);
      super.onDraw(canvas);
      this.getPaint().set(this.restorePaint);
    }

    if (this.mGradientPaint != null && layout != null) {
      // Fill with a gradient
      float left = getLayout().getLineLeft(0);
      mGradientPaint.setTypeface(getTypeface());
      canvas.drawText(this.getText().toString(), left, layout.getLineBaseline(0), this.mGradientPaint);
    }
    else {
      super.onDraw(canvas);
    }

    if (this.mStrokeWidth > 0.0F) {
      // Cloned from the current paint each frame so size and alignment match; the mask filter is
      // cleared because the inner-shadow pass sets a blur on this same paint object.
      this.mStrokeTextPaint.set(this.getPaint());
      this.mStrokeTextPaint.setStyle(Paint.Style.STROKE);
      this.mStrokeTextPaint.setStrokeWidth(this.mStrokeWidth);
      this.mStrokeTextPaint.setColor(this.mStrokeColor);
      this.mStrokeTextPaint.setTypeface(this.getTypeface());
      this.mStrokeTextPaint.setMaskFilter(null);
      if (layout != null) {
        // Positioned at the left padding and the first line's baseline, not at the layout's line
        // left.
        canvas.drawText(this.getText().toString(), this.getPaddingLeft(), layout.getLineBaseline(0), this.mStrokeTextPaint);
      }
    }

    if (this.mInnerShadowBlur > 0.0F) {
      this.mStrokeTextPaint.set(this.getPaint());
      this.mStrokeTextPaint.setMaskFilter(this.mBlurMaskFilter);
      this.mStrokeTextPaint.setStyle(Paint.Style.STROKE);
      this.mStrokeTextPaint.setColor(this.mInnerShadowColor);
      this.mStrokeTextPaint.setTypeface(this.getTypeface());
      // The stroke width is the geometric mean of the offset magnitudes: (4, 1) gives 2, and an
      // offset with a zero component gives width 0.
      this.mStrokeTextPaint.setStrokeWidth((float)Math.sqrt((double)Math.abs(this.mInnerShadowOffset.x * this.mInnerShadowOffset.y)));
      if (layout != null) {
        canvas.drawText(this.getText().toString(), this.getPaddingLeft(), layout.getLineBaseline(0), this.mStrokeTextPaint);
      }
    }

    this.getPaint().set(this.restorePaint);
    this.mIsDrawing = false;
  }

  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // End ellipsis is set again on every layout.
    this.setEllipsize(TextUtils.TruncateAt.END);
    // Effect paints are rebuilt only when the bounds changed or a setter raised the flag, so
    // setter changes take effect at the next layout.
    if (changed || this.mPaintIsInvalid) {
      if (this.mHasShadow) {
        // mShadowPaint is non-null here because mHasShadow is only set by setTextShadowColor,
        // which creates it.
        this.mShadowPaint.set(this.getPaint());
        this.mShadowPaint.setShadowLayer(this.getShadowRadius(), this.getShadowDx(), this.getShadowDy(), this.getShadowColor());
      }

      if (this.mStrokeWidth > 0.0F) {
        this.mStrokeTextPaint.set(this.getPaint());
        this.mStrokeTextPaint.setStyle(Paint.Style.STROKE);
        this.mStrokeTextPaint.setColor(this.mStrokeColor);
        this.mStrokeTextPaint.setStrokeWidth(this.mStrokeWidth);
      }

      if (this.mGradientPaint != null) {
        // Arguments are height, width and 0.
        mGradientPaint.setup((float)(bottom - top), (float)(right - left), 0.0F);
      }

      this.mPaintIsInvalid = false;
    }
  }

  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (this.mTextCachedSizes != null) {
      // Cached sizes were fitted to the old box, so they are dropped before refitting.
      this.mTextCachedSizes.clear();
    }

    super.onSizeChanged(w, h, oldw, oldh);
    // Refits only when the dimensions really change. The gradient is set up with height, width and
    // 20% of height (h 50 gives 10); a zero height skips it.
    if (w != oldw || h != oldh) {
      this.reAdjust();
      if (h != 0 && this.mGradientPaint != null) {
        mGradientPaint.set(this.getPaint());
        mGradientPaint.setup((float)h, (float)w, (float)h * 0.2F);
      }
    }

  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    boolean allowed = true;
    if (allowed) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      this.setMeasuredDimension(0, 0);
    }
  }

  protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
    // Each text change triggers a refit.
    this.reAdjust();
  }

  public void setAdjustsFontSizeToFit(boolean adjustsFontSizeToFit) {
    this.mAdjustFontSizeToFit = adjustsFontSizeToFit;
    this.reAdjust();
  }

  /**
   * gradientId names an array resource of colors, and unreadable entries become 0. An id of 0 or
   * below removes the gradient, so onDraw falls back to the normal fill.
   */
  public void setGradient(int gradientId, float gradientAngle) {
    this.mGradientAngle = gradientAngle;
    int[] gradientColors = null;
    if (gradientId > 0) {
      TypedArray colors = this.getContext().getResources().obtainTypedArray(gradientId);
      int count = colors.length();
      gradientColors = new int[count];

      for(int i = 0; i < count; ++i) {
        gradientColors[i] = colors.getColor(i, 0);
      }

      colors.recycle();
    }

    this.mGradientColors = gradientColors;
    if (gradientColors != null) {
      this.mGradientPaint = new GradientTextPaint(gradientColors, this.mGradientAngle);
      this.mPaintIsInvalid = true;
    }
    else {
      this.mGradientPaint = null;
    }

  }

  /**
   * A new angle rebuilds the paint only when colors exist; otherwise it is kept for a later
   * setGradient or setGradientColors.
   */
  public void setGradientAngle(float gradientAngle) {
    this.mGradientAngle = gradientAngle;
    if (this.mGradientColors != null) {
      this.mGradientPaint = new GradientTextPaint(this.mGradientColors, this.mGradientAngle);
      this.mPaintIsInvalid = true;
    }

  }

  public void setGradientColors(int[] gradientColors) {
    this.mGradientColors = gradientColors;
    this.mGradientPaint = new GradientTextPaint(this.mGradientColors, this.mGradientAngle);
    this.mPaintIsInvalid = true;
  }

  public void setInnerShadowBlur(float innerShadowBlur) {
    this.mInnerShadowBlur = innerShadowBlur;
    // Uses the INNER blur style; the inner-shadow pass draws only while this blur is above 0.
    this.mBlurMaskFilter = new BlurMaskFilter(this.mInnerShadowBlur, BlurMaskFilter.Blur.INNER);
    this.mPaintIsInvalid = true;
  }

  public void setInnerShadowColor(int innerShadowColor) {
    this.mInnerShadowColor = innerShadowColor;
    this.mPaintIsInvalid = true;
  }

  public void setInnerShadowOffset(PointF innerShadowOffset) {
    this.mInnerShadowOffset = innerShadowOffset;
    this.mPaintIsInvalid = true;
  }

  public void setLineSpacing(float add, float mult) {
    // Stored so that StaticLayout trials use the same spacing as the view.
    super.setLineSpacing(add, mult);
    this.mSpacingMult = mult;
    this.mSpacingAdd = add;
  }

  public void setLines(int lines) {
    super.setLines(lines);
    // Mirrored into mMaxLines, which the tester reads through getMaxLines.
    this.mMaxLines = lines;
    this.reAdjust();
  }

  public void setMaxLines(int lines) {
    super.setMaxLines(lines);
    this.mMaxLines = lines;
    this.reAdjust();
  }

  public void setMinTextScale(float minSize) {
    // The fraction of the maximum used as the lowest trial size.
    this.mMinTextScale = minSize;
    this.reAdjust();
  }

  public void setMinTextSize(float minTextSize) {
    this.mMinTextSize = minTextSize;
    this.reAdjust();
  }

  public void setSingleLine() {
    super.setSingleLine();
    this.mMaxLines = 1;
    this.reAdjust();
  }

  public void setSpannableStringBuilder(SpannableStringBuilder span) {
    mSpannableStringBuilder = span;
    // Keeps the builder for size-span rewrites and the first metric-affecting span for measuring.
    MetricAffectingSpan[] spans = span.getSpans(0, span.length(), MetricAffectingSpan.class);
    if (spans.length > 0) {
      mMetricAffectingSpan = spans[0];
    }
  }

  public void setStroke(int color, float width) {
    // The color argument is a resource id resolved here; a width of 0 turns off the stroke pass.
    this.mStrokeColor = this.getContext().getResources().getColor(color);
    this.mStrokeWidth = width;
    // A width of 0 keeps a rebuild flagged by other setters.
    this.mPaintIsInvalid = this.mPaintIsInvalid || this.mStrokeWidth > 0.0F;
  }

  public void setStrokeColor(int color) {
    this.setStroke(color, this.mStrokeWidth);
  }

  public void setStrokeColorToColor(int color) {
    // Takes a raw color value rather than a resource id.
    this.mStrokeColor = color;
    this.mPaintIsInvalid = this.mPaintIsInvalid || this.mStrokeWidth > 0.0F;
  }

  public void setStrokeWidth(float width) {
    this.mStrokeWidth = width;
    this.mPaintIsInvalid = this.mPaintIsInvalid || this.mStrokeWidth > 0.0F;
  }

  public void setText(CharSequence text, TextView.BufferType type) {
    super.setText(text, type);
    // Null text skips the refit.
    if (text != null) {
      this.reAdjust();
    }
  }

  public void setTextShadowColor(int shadowColor) {
    this.mShadowPaint = new Paint();
    this.mShadowPaint.setColor(shadowColor);
    // mHasShadow makes onLayout fill this paint from the text paint and the view's shadow
    // settings.
    this.mHasShadow = true;
    this.mPaintIsInvalid = true;
  }

  public void setTextSize(float size) {
    super.setTextSize(size);
    // The size is in sp; for example, 16 sp at a density scale of 2 gives a 32 px maximum. The
    // cache is cleared because its sizes were searched under the old maximum.
    this.mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, this.getResources().getDisplayMetrics());
    if (this.mTextCachedSizes != null) {
      this.mTextCachedSizes.clear();
    }

    this.reAdjust();
  }

  public void setSingleLine(boolean singleLine) {
    super.setSingleLine(singleLine);
    if (singleLine) {
      this.mMaxLines = 1;
    }
    else {
      this.mMaxLines = NO_LINE_LIMIT;
    }
    this.reAdjust();
  }

  /**
   * Converts using the given unit, taking system resources when there is no context. The size is
   * not passed to the superclass; the displayed size comes from the search.
   */
  public void setTextSize(int unit, float size) {
    Context c = this.getContext();
    Resources r = c == null ? Resources.getSystem() : c.getResources();
    this.mMaxTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    if (this.mTextCachedSizes != null) {
      this.mTextCachedSizes.clear();
    }

    this.reAdjust();
  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Each touch event is passed to DetectTouchUtils.viewOnTouch with a package tag before normal
    // dispatch; only the superclass result is returned.
    DetectTouchUtils.viewOnTouch("com.facebook.react", this, ev);
    return super.dispatchTouchEvent(ev);
  }

  /**
   * An implementation returns zero or less when the size fits and a positive value when it is too
   * big.
   */
  private interface SizeTester {
    int onTestSize(int suggestedSize, RectF availableSpace);
  }
}
