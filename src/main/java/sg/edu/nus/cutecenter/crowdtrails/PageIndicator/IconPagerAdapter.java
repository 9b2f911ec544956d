package sg.edu.nus.cutecenter.crowdtrails.PageIndicator;

/**
 * This interface is implementated by an adapter for a
 * {@link android.support.v4.view.ViewPager} whose item titles should be
 * represented by icons in a {@link sg.edu.nus.cutecenter.crowdtrails.PageIndicator.PageIndicator}.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
