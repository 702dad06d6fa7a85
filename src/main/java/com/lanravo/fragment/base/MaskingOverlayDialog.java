package com.lanravo.fragment.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.widget.MaskingFrameLayout;

import java.util.Arrays;

/**
 * A Fragment used to display an overlay dialog that has maskable areas.
 */
public abstract class MaskingOverlayDialog extends OverlayDialogFragment {
    /**
     * These keys hold the mask across recreation. Only onSaveInstanceState writes them.
     */
    private static final String ARG_MASK_AREAS = ".maskAreas";
    private static final String ARG_MASK_COLOR = ".maskColor";
    /**
     * The areas that should not be masked with a transparent gradient.
     */
    protected Rect[] mMaskAreas;
    /**
     * The color to build the transparent gradient, defaults to {@link R.color#tutorial_overlay}
     */
    protected Integer mMaskColor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);

        // Saved values replace the fields only when their key is present. An absent key keeps
        // whatever setMask* stored before onCreate.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_MASK_COLOR)) {
                mMaskColor = savedInstanceState.getInt(ARG_MASK_COLOR);
            }

            if (savedInstanceState.containsKey(ARG_MASK_AREAS)) {
                final Parcelable[] savedAreas = savedInstanceState.getParcelableArray(ARG_MASK_AREAS);
                mMaskAreas = Arrays.copyOf(savedAreas, savedAreas.length, Rect[].class);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getDialog() != null) {
            // Zero dim, so the only darkening comes from the masking layout.
            getDialog().getWindow().setDimAmount(0.0f);
        }

        // Color and areas are handed to MaskingFrameLayout when it is built. Set them before the
        // view is created; later calls only affect the next view creation.
        if (mMaskColor == null) {
            mMaskColor = getResources().getColor(R.color.tutorial_overlay);
        }

        final ViewGroup masking = new MaskingFrameLayout(getActivity(), mMaskColor, mMaskAreas);
        final View created = createView(inflater, masking, savedInstanceState);
        // A subclass may add its own content to the container. The returned view is added at full
        // size only if the container is still empty.
        if (masking.getChildCount() == 0) {
            masking.addView(created, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return masking;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMaskColor != null) {
            outState.putInt(ARG_MASK_COLOR, mMaskColor);
        }

        // Null areas are not saved, so after recreation the field stays null unless set again.
        if (mMaskAreas != null) {
            outState.putParcelableArray(ARG_MASK_AREAS, mMaskAreas);
        }
    }

    /**
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    protected abstract View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState);

    /**
     * @see #setMaskAreas(Rect...)
     * @see #setMaskColor(int)
     */
    public void setMask(final int color, final Rect... maskAreas) {
        mMaskColor = color;
        // The array is stored as passed. A call with no rects stores an empty array, not null.
        mMaskAreas = maskAreas;
    }

    /**
     * Set a mask area that will not be covered with the {@link #setMaskColor(int) mask color}.
     *
     * @param maskArea A rect in screen coordinates
     */
    public void setMaskArea(final Rect maskArea) {
        mMaskAreas = new Rect[] { maskArea };
    }

    /**
     * Set mask areas that will not be covered with the {@link #setMaskColor(int) mask color}.
     *
     * @param maskAreas Rects in screen coordinates
     */
    public void setMaskAreas(final Rect... maskAreas) {
        mMaskAreas = maskAreas;
    }

    /**
     * Set the color used to render fading around mask areas.
     *
     * @param maskColor The color to render fading to
     */
    public void setMaskColor(final int maskColor) {
        mMaskColor = maskColor;
    }
}
