/*
 * Feeds a ViewPager from a caller-owned list of fragments that the adapter holds by reference, so
 * addPage and deletePage change that same list and then call notifyDataSetChanged to refresh the
 * pager. Page titles depend only on position: the first page is the trail, the last is the
 * add-spot page and those between are numbered spots.
 */
package sg.edu.nus.cutecenter.crowdtrails.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.List;

public class MyPageAdapter
        extends FragmentStatePagerAdapter
{
    private List<Fragment> fragments;
    private final ViewPager mViewPager;
    public MyPageAdapter(FragmentManager fm, ViewPager v, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        mViewPager = v;
    }


    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With four pages the titles run Trail, Spot 1, Spot 2, + Spot; with a single page the
        // first test wins and the title is Trail.
        return position == 0
                ? "Trail"
                : ( position == this.getCount() - 1
                    ? "+ Spot"
                    : "Spot " + String.valueOf((position)));
    }

    public int addPage(Fragment view, int position) {
        // Position may equal the count, which appends; anything outside 0..count returns -1 and
        // leaves the list as it was.
        if (position < 0 || position > this.getCount())
            position = -1;
        else {
            fragments.add(position, view);
            this.notifyDataSetChanged();
        }
        return position;
    }

    public int deletePage(int position) {
        if (position < 0 || position >= this.getCount())
            position = -1;
        else {
            Log.i("debug", "deletePage");
            fragments.remove(position);
            this.notifyDataSetChanged();
        }
        return position;
    }

    public Fragment getRegisteredFragment(int position) {
            return fragments.get(position);
    }
}
