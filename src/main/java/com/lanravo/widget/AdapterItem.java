package com.lanravo.widget;

import android.os.Parcelable;

/**
 * A row of a list with several kinds of rows. The view type picks the row layout, and items are
 * Parcelable so a list can be kept in saved state.
 */
public interface AdapterItem extends Parcelable {
    int getViewType();
}
