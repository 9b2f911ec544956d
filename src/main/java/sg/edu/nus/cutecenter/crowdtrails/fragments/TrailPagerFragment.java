package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.PageIndicator.PageIndicator;
import sg.edu.nus.cutecenter.crowdtrails.PageIndicator.TabPageIndicator;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/**
 * Hosts TrailDetailsFragment and SpotFragment fragments
 *
 */
public class TrailPagerFragment extends Fragment {

    List<android.support.v4.app.Fragment> fragments;
    ViewPager pager;
    PageIndicator tabIndicator;
    View rootView;
    Trail trail;
    private FragmentActivity myContext;
    public TrailPagerFragment() {
        // Required empty public constructor
    }

    public void setTrail(Trail trail){
        this.trail = trail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate the root view
        // add titles(tabs)
        rootView = inflater.inflate(
                R.layout.fragment_trail_pager, container, false);

        // The tab indicator belongs to the activity's window, not to this fragment's layout, so it
        // is shared by every pager created here.
        tabIndicator = (TabPageIndicator) getActivity().getWindow().getDecorView().findViewById(R.id.titles);
        // show tabs again

        View v = getActivity().getWindow().getDecorView().findViewById(R.id.titles);
        v.setVisibility(View.VISIBLE);

        // fragments shown in the pager
        fragments = new ArrayList<>();

        //add trail details fragment
        TrailDetailsFragment trailDetailsFragment = new TrailDetailsFragment();
        // setTrail must be called before the view is created; trail is used here
        // without a null check.
        trailDetailsFragment.setTrail(trail);
        fragments.add(trailDetailsFragment);

        //add spots
        for (int i = 0; i < trail.getSpots().size(); i++){
            SpotFragment spotFragment = new SpotFragment();
            spotFragment.setUp(trail.getTrailId(),trail.getSpots().get(i),i+1);
            fragments.add(spotFragment);
        }

        // Use your adapter to provide fragments
        myContext = (FragmentActivity) getActivity();
        MyPageAdapter pageAdapter = new MyPageAdapter(myContext.getSupportFragmentManager(),
                fragments);

        // initialize ViewPager
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);

        pager.setAdapter(pageAdapter);

        // intitialise PagerIndicator after the view pager
        tabIndicator.setViewPager(pager,0);
        tabIndicator.setCurrentItem(0);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //zoom map out to fit all spots and start route
                if (position == 0) {
                    if(isAdded()) {
                        ((MainActivity) getActivity()).zoomInMarkers(trail);
                    }
                } else {
                    ((MainActivity) getActivity())
                            .moveMapToSpot(trail.getSpots().get(position - 1));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        tabIndicator.setOnPageChangeListener(onPageChangeListener);
        return rootView;
    }

    /**
     * The pages live in the activity's support fragment manager, so they are taken out with this
     * view; onCreateView makes new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pager.setAdapter(null);
    }

    /*
    * Resets the tab indicator to the first page
    * */
    @Override
    public void onDetach() {
        super.onDetach();
        // The indicator outlives this fragment, so it is reset to the first tab for the next
        // pager.
        tabIndicator.setCurrentItem(0);
    }

    /**
     * Allows for programmatic navigation of the view pager
     *
     * @param i index of page to select
     */
    public void selectPage(int i) {
        pager.setCurrentItem(i);
    }

    /**
     * An adapter of fragments for the view pager
     */
    private class MyPageAdapter extends FragmentStatePagerAdapter {

        private List<android.support.v4.app.Fragment> fragments;

        public MyPageAdapter(FragmentManager fm, List<android.support.v4.app.Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Trail" : "Spot " + String.valueOf(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        public int addPage(android.support.v4.app.Fragment view, int index) {
            // Only an index in 0..count-1 is accepted, so a page cannot be appended at the end. -1
            // means nothing was added.
            if (index < 0 || index >= getCount()) {
                // bad index; nothing is added
                index = -1;
            } else {
                fragments.add(index, view);
                notifyDataSetChanged();
            }
            return index;
        }

        public int removePage(int index) {
            // Returns 1 when a page was removed. Returns 0 for a bad index or when only one page
            // is left, so the pager is never empty.
            if (index < 0 || index >= getCount() || getCount() <= 1) {
                return 0;
            } else {
                fragments.remove(index);
                notifyDataSetChanged();
            }
            return 1;
        }

    }
}
