/*
 * Hosts the quick-tips pager. A 16-page adapter builds one slide fragment per position.
 * startSlideShow, which must be called after onCreateView, moves to page 1 at once and then posts
 * a runnable that advances one page every 3000 ms, stopping at page 15. The runnable reposts
 * itself on every tick even after the last page, so it keeps running until onPause removes it and
 * clears mTipsStarted. A later startSlideShow then resumes from currentSlide, which is not reset.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.lanravo.R;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.CustomDisabledViewpager;

import java.lang.ref.WeakReference;

public class FTUETipsFragment extends Fragment {
    private CustomDisabledViewpager mSlideshowViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Prevents a second startSlideShow from posting another runnable while one is already
     * scheduled.
     */
    private boolean mTipsStarted;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * ticks run on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mStatusChecker;
    private int mInterval = 3000; //3000 milliseconds

    private WeakReference<Fragment> parentFragment;
    /**
     * Index of the page shown now. It starts at 0, the blank slide.
     */
    private int currentSlide = 0;

    public FTUETipsFragment(){
    }

    private void getNextTip(){

        // The limit of 15 is the last index of the adapter's 16 pages, so ticks after that leave
        // the page unchanged.
        if(currentSlide < 15) {
            mSlideshowViewPager.setCurrentItem(++currentSlide, true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentFragment = new WeakReference<Fragment>(getTargetFragment());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_ftuetips, container, false);


        // Set up the ViewPager with the sections adapter
        mSlideshowViewPager = (CustomDisabledViewpager) rootView.findViewById(R.id.tips_slideshow_viewpager);
        mSlideshowViewPager.setScrollDurationFactor(6.0);
        // Uses the child fragment manager so that the slide fragments belong to this fragment.
        mPagerAdapter= new SlidePagerAdapter(getChildFragmentManager());
        setupPager();

        return rootView;
    }

    private void setupPager() {
        mSlideshowViewPager.setAdapter(mPagerAdapter);
        mSlideshowViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false does not consume the event, so the pager still receives the
                // touch.
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the pending tick; clearing mTipsStarted afterwards lets startSlideShow schedule
        // the timer again.
        stopTimer();
        mTipsStarted = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void stopTimer(){
        mHandler.removeCallbacks(mStatusChecker);
    }

    public void startSlideShow() {
        if (!mTipsStarted) {
            LanravoApplicationDelegate.getCognitoTrackManager().trackEvent("LANRAVO_LOADING_TIPS_START");
            mTipsStarted = true;
            LanravoPreferences.instance(getActivity());
            mSlideshowViewPager.setCurrentItem(++currentSlide, true);
            mStatusChecker = new Runnable() {
                @Override
                public void run() {
                    try {
                        getNextTip();
                    } finally {
                        // reschedule even if the update throws an exception
                        mHandler.postDelayed(mStatusChecker, mInterval);
                    }
                }
            };

            // The first automatic advance happens one interval after the immediate move to page 1.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    }

    private class SlidePagerAdapter extends FragmentStatePagerAdapter {

        SlidePagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return FTUETipSlideFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Sixteen pages, indexes 0 to 15, matching the cases handled in FTUETipSlideFragment.
            return 16;
        }
    }
}
