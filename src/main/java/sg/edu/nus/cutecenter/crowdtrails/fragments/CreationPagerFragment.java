/*
 * Builds the tabbed pager used to create or edit a trail. With no trail set it has one page, a
 * blank TrailCreateFragment. With a trail set it has the trail page, one SpotCreateFragment per
 * existing spot numbered from 1, and a trailing blank spot page for adding a new spot. The
 * activity's tab indicator is bound to the pager, and its page-change listener moves the map to
 * match the selected page.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.Adapter.MyPageAdapter;
import sg.edu.nus.cutecenter.crowdtrails.PageIndicator.PageIndicator;
import sg.edu.nus.cutecenter.crowdtrails.PageIndicator.TabPageIndicator;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/**
 * A fragment to show creating of a trail
 */

public class CreationPagerFragment extends Fragment {

    ViewPager createPager;
    private FragmentActivity myContext;
    MyPageAdapter createPageAdapter;
    private PageIndicator tabIndicator;
    /**
     * Null means a new trail; setTrail must be called before onCreateView to open an existing one.
     */
    private Trail trail;

    public void setTrail(Trail t){
        trail = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_creation_pager, container, false);

        // The tab indicator belongs to the activity's window, not this fragment's layout, so it is
        // looked up through the decor view and made visible here.
        tabIndicator = (TabPageIndicator) getActivity().getWindow().getDecorView().findViewById(R.id.titles);
        getActivity().getWindow().getDecorView().findViewById(R.id.titles).setVisibility(View.VISIBLE);

        createPager = (ViewPager)view.findViewById(R.id.create_pager);

        List<android.support.v4.app.Fragment> fList = new ArrayList<>();

        if( trail == null) {
            TrailCreateFragment trailCreateFragment = new TrailCreateFragment();
            trailCreateFragment.setTrail(null);
            fList.add(trailCreateFragment);
        }
        else {
            TrailCreateFragment trailCreateFragment = new TrailCreateFragment();
            trailCreateFragment.setTrail(trail);
            fList.add(trailCreateFragment);
            // Spot pages take numbers 1 to n in list order. For example, a trail with 3 spots
            // gives pages 1 to 3 for the spots and page 4 for the blank spot, numbered 4.
            for( int i=0 ; i<trail.getSpots().size() ; i++){
                SpotCreateFragment spotCreateFragment = new SpotCreateFragment();
                spotCreateFragment.setUp(trail.getTrailId(), trail.getSpots().get(i), i+1);
                fList.add(spotCreateFragment);
            }

            SpotCreateFragment blankSpotFragment = new SpotCreateFragment();
            // A null spot makes this the page for adding the next spot, numbered one past the
            // existing ones.
            blankSpotFragment.setUp(trail.getTrailId(), null, trail.getSpots().size()+1);
            fList.add(blankSpotFragment);
        }

        // The pager needs the support FragmentManager, so the host activity must be a
        // FragmentActivity or this cast fails.
        myContext = (FragmentActivity)getActivity();

        createPageAdapter = new MyPageAdapter(
                myContext.getSupportFragmentManager(),createPager, fList);

        // Set the ViewPager adapter into ViewPager
        createPager.setAdapter(createPageAdapter);

        // Bind the tabs to the ViewPager
        tabIndicator.setViewPager(createPager, 0);

        tabIndicator.setCurrentItem(0);

        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Callbacks that arrive after the fragment is detached are ignored, because
                // getActivity would no longer return MainActivity.
                if(isAdded()) {
                    // Page i from 1 to n shows spot i-1 on the map. For example, page 2 moves the
                    // map to the spot at index 1. Page 0 and the final blank page zoom out to all
                    // of the trail's markers.
                    if (i == 0)
                        ((MainActivity) getActivity()).zoomInMarkers(trail);
                    else if(i>0 && i <= trail.getSpots().size())
                        ((MainActivity) getActivity()).moveMapToSpot( trail.getSpots().get(i-1));
                    else if( i > trail.getSpots().size())
                        ((MainActivity) getActivity()).zoomInMarkers(trail);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        };

        tabIndicator.setOnPageChangeListener(listener);


        return view;
    }



}
