package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

/**
 * Static view helpers shared by the activities, fragments and dialogs.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Adds the view over the whole window content. A view that already has a parent is left
     * where it is, so a second call without a removal in between does nothing.
     */
    public static void addToDecorView(Activity activity, View view) {
        if (activity == null || view == null || view.getParent() != null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T byId(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * Same lookup as byId, with the click listener set on the found view.
     */
    public static <T extends View> T byIdWithClick(View view, int id, View.OnClickListener onClickListener) {
        T found = byId(view, id);
        found.setOnClickListener(onClickListener);
        return found;
    }

    /**
     * Shows HTML text. An {@code <img src="...">} names a drawable, either by its resource id
     * (as the formatted strings pass it) or by its name; the image is scaled to the line height.
     */
    public static void fromHtml(final TextView textView, String html, int gravity) {
        final Context context = textView.getContext();
        Html.ImageGetter imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int resourceId = 0;
                try {
                    resourceId = Integer.parseInt(source);
                } catch (NumberFormatException e) {
                    resourceId = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                }
                if (resourceId == 0) {
                    ContraUtils.log("ViewUtils", "e", String.format("No drawable for image source: %s", source));
                    return null;
                }

                Drawable drawable = context.getResources().getDrawable(resourceId);
                // Keeps the aspect ratio: a 100x50 image on a 30 px line becomes 60x30.
                int height = textView.getLineHeight();
                int intrinsicHeight = drawable.getIntrinsicHeight();
                int width = intrinsicHeight > 0
                        ? Math.round(drawable.getIntrinsicWidth() * (height / (float) intrinsicHeight))
                        : height;
                drawable.setBounds(0, 0, width, height);
                return drawable;
            }
        };

        textView.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null));
        textView.setGravity(gravity);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isPortrait(View view) {
        return view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A short toast for messages that have no dedicated screen yet.
     */
    public static void placeholderToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Removes a view added with addToDecorView. A view that was never added is ignored.
     */
    public static void removeFromDecorView(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (view.getParent() == decorView) {
            decorView.removeView(view);
        }
    }

    /**
     * A TextWatcher for callers that only need onTextChanged.
     */
    public static abstract class TextChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
