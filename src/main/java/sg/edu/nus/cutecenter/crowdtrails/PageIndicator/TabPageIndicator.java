/*
 * Binding a ViewPager makes this view the pager's page-change listener and builds one TextView tab
 * per adapter page inside a single horizontal LinearLayout. Page changes then reach
 * onPageSelected, which restyles the tabs, and are passed on to any listener given through
 * setOnPageChangeListener, since the pager itself keeps only this view. Tabs are rebuilt only in
 * notifyDataSetChanged, so it must be called again whenever the adapter's pages change.
 * setViewPager has to come before setCurrentItem or notifyDataSetChanged, because both read
 * viewPager.
 */
package sg.edu.nus.cutecenter.crowdtrails.PageIndicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * A scrolling strip of tabs, one a page of the bound ViewPager. A tap on a tab selects its page.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        tabLayout = new LinearLayout(context);
        // The strip wraps its content width, so with many tabs it grows wider than the screen and
        // the scroll view scrolls it.
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // This replaces any listener set on the pager directly. Outside code registers through
        // setOnPageChangeListener, and this view forwards to it.
        viewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        // Tabs are restyled here as well as in onPageSelected, so the highlight is correct even
        // when the pager reports no change, for example when the item is already current.
        selectTab(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // Converts 12dp to pixels: at density 2.0 this gives 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        // The pager must already have an adapter when it is bound, because getCount() is called on
        // it here.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            if (adapter instanceof IconPagerAdapter)
                tab.setCompoundDrawablesWithIntrinsicBounds(((IconPagerAdapter) adapter).getIconResId(i), 0, 0, 0);
            // Copied into a final local so that each click listener keeps its own page index.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the pager moves here. The tab highlight follows when the pager calls
                    // back onPageSelected.
                    viewPager.setCurrentItem(index);
                }
            });
            tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // New tabs start unstyled, so the highlight is restored for the pager's current page.
        selectTab(viewPager.getCurrentItem());
        requestLayout();
    }

    /**
     * The selected tab gets the accent background and white text, the others grey text.
     */
    private void selectTab(int item) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == item;
            tab.setSelected(selected);
            tab.setBackgroundColor(selected ? getResources().getColor(R.color.greenish_blue) : Color.TRANSPARENT);
            tab.setTextColor(selected ? Color.WHITE : getResources().getColor(R.color.grey_color));
            // Centres the selected tab. In a 1080 px view, a 200 px tab whose left edge is at 900
            // scrolls to 900 - (1080 - 200) / 2 = 460. smoothScrollTo clamps targets below 0 or
            // past the end.
            if (selected)
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each of these callbacks is forwarded only when an outside listener has been set.
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
