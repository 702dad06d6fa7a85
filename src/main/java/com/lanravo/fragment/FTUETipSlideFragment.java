/*
 * Renders one page of the quick-tips slideshow. newInstance stores a slide index in the fragment
 * arguments, and onCreateView maps that index to a title and description, then applies asset fonts
 * and the theme text colour. Index 0 is a blank page, indexes 1 to 3 show tips 1 to 3, and indexes
 * 4 to 15 repeat those three in turn. Any other index leaves both texts empty.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanravo.R;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

/**
 * A custom page view fragment for the FTUE "Quick Tips"
 *
 */
public class FTUETipSlideFragment extends Fragment {
    /**
     * Argument key under which newInstance stores the slide index.
     */
    public static final String TIPS_SLIDE_INDEX =
            "com.lanravo.fragment.FTUETipSlideFragment.TipsIndex";
    /**
     * Holds -1 until onCreateView reads the index from the arguments.
     */
    private int mTipsIndex = -1;
    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static FTUETipSlideFragment newInstance(int sectionNumber) {
        FTUETipSlideFragment fragment = new FTUETipSlideFragment();
        Bundle args = new Bundle();
        args.putInt(TIPS_SLIDE_INDEX, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private TextView mHeadingTitleText;
    private TextView mDescriptionText;
    private Context mContext;
    private String mTitle;
    private String mDescription;
    private Typeface themedFontTitle;
    private Typeface themedFontRegular;

    public FTUETipSlideFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used only to reach the assets. getActivity must be non-null
        // when onCreate runs.
        mContext = getActivity().getApplicationContext();
        // Both fonts are loaded from assets for every slide instance and applied to the two text
        // views in onCreateView.
        themedFontTitle = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-Bold.ttf");
        themedFontRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/OpenSans-SemiBold.ttf");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tips_slide, container, false);

        // The arguments exist only when the fragment was created through newInstance; otherwise
        // getArguments returns null and this line throws.
        mTipsIndex = getArguments().getInt(TIPS_SLIDE_INDEX);
        mHeadingTitleText = (TextView) rootView.findViewById(R.id.title_text);
        mDescriptionText = (TextView) rootView.findViewById(R.id.description_text);

        mHeadingTitleText.setTypeface(themedFontTitle);
        mDescriptionText.setTypeface(themedFontRegular);
        switch (mTipsIndex){
            case 0:
                // Slide 0 is blank, so the pager's starting page shows no tip until the slideshow
                // advances.
                mTitle = "";
                mDescription = "";
                break;

            case 1:
                mTitle = getResources().getString(R.string.skz_tips_title_1);
                mDescription = getResources().getString(R.string.skz_tips_description_1);
                break;

            case 2:
                mTitle = getResources().getString(R.string.skz_tips_title_2);
                mDescription = getResources().getString(R.string.skz_tips_description_2);
                break;

            case 3:
                mTitle = getResources().getString(R.string.skz_tips_title_3);
                mDescription = getResources().getString(R.string.skz_tips_description_3);
                break;

            // Indexes 4 to 15 cycle through the three tips by remainder modulo 3. For example, 7
            // mod 3 = 1 gives tip 1, 8 mod 3 = 2 gives tip 2 and 9 mod 3 = 0 gives tip 3, matching
            // cases 1 to 3.
            case 4: case 7: case 10: case 13:
                mTitle = getResources().getString(R.string.skz_tips_title_1);
                mDescription = getResources().getString(R.string.skz_tips_description_1);
                break;
            case 5: case 8: case 11: case 14:
                mTitle = getResources().getString(R.string.skz_tips_title_2);
                mDescription = getResources().getString(R.string.skz_tips_description_2);
                break;
            case 6: case 9: case 12: case 15:
                mTitle = getResources().getString(R.string.skz_tips_title_3);
                mDescription = getResources().getString(R.string.skz_tips_description_3);
                break;

            // Here mTitle and mDescription stay null, and TextView.setText(null) shows empty text.
            default:
                break;
        }

        mHeadingTitleText.setText(mTitle);
        mDescriptionText.setText(mDescription);

        setupTheme(rootView);

        return rootView;
    }

    /**
     * Finds the same two text views again and gives both the theme's primary text colour.
     */
    void setupTheme(View rootView){

        TextView tv= (TextView)rootView.findViewById(R.id.title_text);
        TextView tv2= (TextView)rootView.findViewById(R.id.description_text);
        tv.setTextColor(ThemeStyleManager.getTextColorPrimary());
        tv2.setTextColor(ThemeStyleManager.getTextColorPrimary());
    }
}
