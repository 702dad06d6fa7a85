package com.lanravo.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.util.LanravoStyleManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * A home screen drawn over the theme background, the same background the home and loading
 * screens show.
 */
public abstract class ThemeableFragment extends BaseHomeFragment {

    /**
     * Picasso keeps targets only weakly, so the one loading the background is held here.
     */
    private Target mBackgroundTarget;

    /**
     * Puts the theme background on the view with the given id. A Uri background is loaded
     * asynchronously; an ImageView shows it as its image, any other view as its background.
     */
    public void setupBackground(View rootView, int backgroundViewId) {
        final View backgroundView = byId(rootView, backgroundViewId);
        Object background = LanravoStyleManager.getBackground(getActivity());
        if (background instanceof Drawable) {
            backgroundView.setBackground((Drawable) background);
        } else if (background instanceof Uri) {
            if (backgroundView instanceof ImageView) {
                Picasso.get().load((Uri) background).fit().centerCrop().into((ImageView) backgroundView);
            } else {
                mBackgroundTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        backgroundView.setBackground(new BitmapDrawable(backgroundView.getResources(), bitmap));
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                Picasso.get().load((Uri) background).into(mBackgroundTarget);
            }
        }
    }
}
