/*
 * Picks one of two layouts from the "type" extra. Any value other than "spotPhoto", including
 * none, shows a single NetworkImageView loaded from the "url" extra. "spotPhoto" builds a
 * ViewPager over only the image entries of the "media" list. The pager's adapter inflates a page
 * for each photo on demand, loads the picture through the shared ImageLoader, sets its title, and
 * removes pages as the pager drops them. The caller's index into the full media list is first
 * mapped to an index among the images alone, which gives the starting page.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Media;

/**
 * Shows a photo full screen. "trailPhoto" and "commentPhoto" come with the photo's "url";
 * "spotPhoto" comes with the spot's "media", paged from "position", each with its title.
 */
public class FullSpotImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!"spotPhoto".equals(getIntent().getStringExtra("type"))) {
			setContentView(R.layout.item_full_image);
			((NetworkImageView) findViewById(R.id.fullImgVw)).setImageUrl(getIntent().getStringExtra("url"),
					ApplicationStatus.getInstance(this).getImageLoader());
			return;
		}

		setContentView(R.layout.activity_full_spot_image);
		// The pages are the spot's photos; "position" counts in the whole media list (audio too).
		ArrayList<Media> spotMedia = getIntent().getParcelableArrayListExtra("media");
		// A missing "position" extra gives 0, the first page, and a position past the end of the
		// list leaves start at 0.
		int position = getIntent().getIntExtra("position", 0), start = 0;
		final ArrayList<Media> media = new ArrayList<Media>();
		// start records how many images come before position, which is the pager index to open.
		// For example, with types audio, image, audio, image, position 3 gives start 1. Position
		// 2, an audio entry, also gives 1, so the pager lands on the next image.
		for (int i = 0; i < spotMedia.size(); i++) {
			if (i == position)
				start = media.size();
			if ("image".equals(spotMedia.get(i).getMediaType()))
				media.add(spotMedia.get(i));
		}
		ViewPager pager = (ViewPager) findViewById(R.id.fullImgPager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return media.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The page is inflated with attachToRoot false and then added by hand, because
				// instantiateItem must attach its own page and return the key that
				// isViewFromObject later matches.
				View page = getLayoutInflater().inflate(R.layout.item_full_image, container, false);
				((NetworkImageView) page.findViewById(R.id.fullImgVw)).setImageUrl(media.get(position).getMediaURL(),
						ApplicationStatus.getInstance(FullSpotImageActivity.this).getImageLoader());
				((TextView) page.findViewById(R.id.fullImgTitleTxtVw)).setText(media.get(position).getTitle());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The object is the page view returned by instantiateItem, so it can be removed
				// directly.
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page view is its own key, so identity comparison is enough.
				return view == object;
			}
		});
		// This runs after setAdapter because the pager needs the adapter's pages before it can
		// jump to start.
		pager.setCurrentItem(start);
	}
}
