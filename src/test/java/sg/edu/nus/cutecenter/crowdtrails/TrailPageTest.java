/*
 * Tests the trail pager reached from the explore list: page 0 for the trail, pages 1 to 4 for its
 * spots, likes, comment popups, photo uploads, full-screen photos and sharing. Server state is
 * seeded through the HTTP API with post() before open() starts the activity, so the pages load the
 * seeded data. Views are read through page() and row(), which find a pager child by the list it
 * holds and by its spot number, not by child index. Helpers idle the main looper after each click,
 * so posted work has run before an assertion.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import sg.edu.nus.cutecenter.crowdtrails.Activity.FullSpotImageActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.DescriptionPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.SpotCommentPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.fragments.GMapFragment;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/** The trail and spot pages, likes, comments, full-screen photos and sharing (seed trail 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class TrailPageTest extends AppTestBase {

	static final String CHINATOWN = "Chinatown Heritage Walk";
	MainActivity activity;
	ViewPager pager;

	/** Calls the server's API with the user's token (%s in the path). */
	JSONObject post(String email, String path, JSONObject body) throws Exception {
		// The %s in the path is replaced by the token server.login returns for the email, then
		// appended to the app's base URL.
		HttpURLConnection c = (HttpURLConnection) new URL(ApplicationStatus.url + String.format(path, server.login(email))).openConnection();
		// Enabling output turns the request into a POST carrying the JSON body.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// The \A delimiter makes the whole response one token, which must parse as a JSON object.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	void comment(String email, int spotId, String text) throws Exception {
		// spotId 0 addresses the trail itself, and every comment goes to trail 1.
		post(email, "comment/create/%s", new JSONObject().put("comment", text).put("trailId", 1).put("wayPointId", spotId).put("mediaId", -1));
	}

	/** Starts MainActivity logged in and opens the trail from the list: a first tap highlights, a second opens. */
	void open(String email) throws Exception {
		logIn(email);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView trails = (ListView) activity.findViewById(R.id.trail_list_listView);
		// The list may still be empty right after setup, so the test waits for at least one row
		// before it searches for the trail by name.
		waitFor(() -> trails.getAdapter() != null && trails.getAdapter().getCount() > 0);
		int pos = 0;
		while (!((Trail) trails.getAdapter().getItem(pos)).getName().equals(CHINATOWN)) pos++;
		trails.performItemClick(null, pos, pos);
		// Two clicks on the same position: the first selects and the second opens the pager.
		trails.performItemClick(null, pos, pos);
		// Waits until the pager exists and the trail page's first row is laid out, because the
		// pages are built asynchronously.
		waitFor(() -> activity.findViewById(R.id.viewpager) != null && row(0, 0) != null);
		pager = (ViewPager) activity.findViewById(R.id.viewpager);
	}

	ViewGroup page(int page) {
		ViewPager p = (ViewPager) activity.findViewById(R.id.viewpager);
		for (int i = 0; i < p.getChildCount(); i++)
			if (p.getChildAt(i).findViewById(page == 0 ? R.id.trail_details_listView : R.id.spotDetailLstVw) != null
					&& (page == 0 || p.getChildAt(i).findViewById(R.id.spot_details_spot_name) != null
					&& text(p.getChildAt(i), R.id.spot_details_spot_name).startsWith(page + ".")))
				return (ViewGroup) p.getChildAt(i);
		// Null when the pager has not built that page yet.
		return null;
	}

	/** A row of a page's list as the user sees it (null until the list shows it). */
	View row(int page, int row) {
		ViewGroup g = page(page);
		// getChildAt counts only the rows on screen, so a row index equals the adapter position
		// only while the list sits at its top. The tall h1600dp screen keeps the tested rows on
		// screen.
		return g == null ? null : ((ListView) g.findViewById(page == 0 ? R.id.trail_details_listView : R.id.spotDetailLstVw)).getChildAt(row);
	}

	/** Selects a page with a tap on its tab. */
	void tab(int page) {
		// The tab views are the children of the first child of the titles view, one per page.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.titles)).getChildAt(0);
		tabs.getChildAt(page).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.getChildAt(page).isSelected());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	LatLng camera() {
		return ((GMapFragment) activity.getFragmentManager().findFragmentById(R.id.gMapFragment)).getMap().getCameraPosition().target;
	}

	String mediaUrl(int id) {
		return ApplicationStatus.url + "media/file/" + id;
	}

	static PopupWindow popup() {
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the most recent popup window after idling, so the window a click opened is already
		// shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Clicks a view of the page and idles, then returns the activity it started (or null). */
	Intent tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the click started no activity, which the share test relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void trailPageShowsDetailsCommentsAndSpotsAndFollowsTabs() throws Exception {
		JSONObject t = server.trail(CHINATOWN);
		String description = "Line 1\nLine 2\nLine 3\nLine 4\nLine 5\nLine 6\nLine 7\nLine 8";
		// An eight-line description makes the text long enough to collapse. The categories are
		// copied from the server's JSON so the update keeps them.
		post("alice@example.com", "trail/update/%s/1", new JSONObject().put("trailName", CHINATOWN).put("description", description)
				.put("categories", t.get("categories")).put("privateTrail", false).put("showRoute", "1"));
		comment("carol@example.com", 0, "Second comment");
		comment("alice@example.com", 0, "Third comment");
		open("bob@example.com");

		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.titles)).getChildAt(0);
		// Five tabs: one for the trail and one for each of its four spots.
		assertEquals(5, tabs.getChildCount());
		for (int i = 0; i < 5; i++)
			assertEquals(i == 0 ? "Trail" : "Spot " + i, ((TextView) tabs.getChildAt(i)).getText());
		View header = row(0, 0);
		assertEquals(CHINATOWN, text(header, R.id.trail_details_trail_title));
		assertEquals("created by Alice Tan", text(header, R.id.trail_creator));
		assertEquals("4 spots, 1 likes", text(header, R.id.trail_like_share));
		assertEquals(2, ((ViewGroup) header.findViewById(R.id.categoryLayout)).getChildCount());
		TextView desc = (TextView) header.findViewById(R.id.trail_details_trail_description);
		assertEquals(description, desc.getText().toString());
		View more = header.findViewById(R.id.moreLessBtn);
		assertEquals(View.VISIBLE, more.getVisibility());
		// The collapsed height is measured first. One tap must enlarge it, and the second must
		// restore it exactly.
		int collapsed = desc.getHeight();
		tap(more);
		assertTrue(desc.getHeight() > collapsed);
		tap(more);
		assertEquals(collapsed, desc.getHeight());
		assertEquals("Second comment", text(row(0, 1), R.id.cell_shoutout_comment_text));
		assertEquals("Third comment", text(row(0, 2), R.id.cell_shoutout_comment_text));
		// The "more" button on row 3 opens all comments. Rows 4 and 5 then hold spots 1 and 2, and
		// rows 6 and 7 hold spots 3 and 4.
		assertEquals(View.VISIBLE, row(0, 3).findViewById(R.id.moreBtn).getVisibility());
		assertEquals("3. Maxwell Food Centre", text(row(0, 6), R.id.spot_details_spot_name));
		assertEquals("4. Chinatown Heritage Centre", text(row(0, 7), R.id.spot_details_spot_name));

		// Tapping a spot row switches the pager to that spot and centres the camera on it.
		tap(row(0, 6));
		assertEquals(3, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(3).isSelected());
		assertEquals(new LatLng(1.2803, 103.8449), camera());
		tab(1);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(new LatLng(1.2814, 103.8443), camera());
		// Swiping through setCurrentItem must select the tab and move the camera, just as a tab
		// tap does.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.getChildAt(2).isSelected());
		assertEquals(new LatLng(1.2826, 103.8452), camera());
		tab(0);
		assertEquals(0, pager.getCurrentItem());
		LatLng all = camera();
		// The trail tab frames all spots, so the target lies inside their bounds and differs from
		// the last spot's position.
		assertTrue(!all.equals(new LatLng(1.2826, 103.8452)) && all.latitude > 1.2803 && all.latitude < 1.2833
				&& all.longitude > 103.8442 && all.longitude < 103.8452);

		// back to the list: the pages go with the pager
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// After going back, the viewpager's fragment must be gone, so no spot pages remain.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.viewpager));
	}

	@Test
	public void likeChangesTheCountAtOnceAndTheServerKeepsIt() throws Exception {
		open("alice@example.com");
		TextView count = (TextView) row(0, 0).findViewById(R.id.trail_like_share);
		View like = row(0, 0).findViewById(R.id.likeBtn);
		assertFalse(((android.widget.Checkable) like).isChecked());
		like.performClick();
		// The count changes at once, before the server answers. The server's flag and count are
		// then polled until they agree.
		assertEquals("4 spots, 2 likes", count.getText().toString());
		waitFor(() -> server.trail(CHINATOWN).getBoolean("likedForTrail"));
		assertEquals("2", server.trail(CHINATOWN).getString("numberLikes"));

		// Reopening reads the like state back from the server, so the checked button shows that it
		// was kept.
		open("alice@example.com");
		like = row(0, 0).findViewById(R.id.likeBtn);
		assertTrue(((android.widget.Checkable) like).isChecked());
		assertEquals("4 spots, 2 likes", text(row(0, 0), R.id.trail_like_share));
		like.performClick();
		assertEquals("4 spots, 1 likes", text(row(0, 0), R.id.trail_like_share));
		waitFor(() -> !server.trail(CHINATOWN).getBoolean("likedForTrail"));
		assertEquals("1", server.trail(CHINATOWN).getString("numberLikes"));
	}

	@Test
	public void aLikeThatFailsGoesBackWithoutAnotherRequest() throws Exception {
		open("alice@example.com");
		AtomicInteger likes = new AtomicInteger();
		ApplicationStatus.getInstance(activity).getRequestQueue().addRequestFinishedListener(r -> {
			if (r.getUrl().contains("setLikeTrail"))
				likes.incrementAndGet();
		});
		// With the server stopped the like request fails. The text first shows the optimistic 2
		// and then reverts to 1.
		server.stop();
		row(0, 0).findViewById(R.id.likeBtn).performClick();
		assertEquals("4 spots, 2 likes", text(row(0, 0), R.id.trail_like_share));
		waitFor(() -> text(row(0, 0), R.id.trail_like_share).equals("4 spots, 1 likes"));
		assertFalse(((android.widget.Checkable) row(0, 0).findViewById(R.id.likeBtn)).isChecked());
		// Exactly one setLikeTrail request has finished, so reverting the like sent no second
		// request.
		assertEquals(1, likes.get());
	}

	@Test
	public void spotPageShowsNumberNamePhotoLastCommentsAndDescription() throws Exception {
		for (String s : new String[] {"First", "Second", "Third"})
			comment("carol@example.com", 1, s);
		open("bob@example.com");
		tab(1);
		// The waits cover both the rows and the cover image, because the photo turns visible only
		// after its data arrives.
		waitFor(() -> row(1, 3) != null && row(1, 0).findViewById(R.id.spot_details_cover_image).getVisibility() == View.VISIBLE);
		View header = row(1, 0);
		assertEquals("1. Buddha Tooth Relic Temple", text(header, R.id.spot_details_spot_name));
		NetworkImageView cover = (NetworkImageView) header.findViewById(R.id.spot_details_cover_image);
		assertEquals(mediaUrl(2), cover.getImageURL());
		assertEquals("Second", text(row(1, 1), R.id.cell_shoutout_comment_text));
		assertEquals("Third", text(row(1, 2), R.id.cell_shoutout_comment_text));
		header.findViewById(R.id.spot_details_description).performClick();
		PopupWindow p = popup();
		assertTrue(p instanceof DescriptionPopUpWindow && p.isShowing());
		assertEquals("A Tang-style temple.", text(p.getContentView(), R.id.descTxtVw));
	}

	/** Types the text and taps "post" in the popup; waits for the server to hold count comments of the spot (0: the trail). */
	void postInPopup(PopupWindow p, String text, int spotId, int count) throws Exception {
		((EditText) p.getContentView().findViewById(R.id.post_editText)).setText(text);
		p.getContentView().findViewById(R.id.post_button).performClick();
		// Waits for both the server's comment count and the popup list's row count, so the popup
		// has refreshed from the server.
		waitFor(() -> server.comments(1, spotId).length() == count && ((ListView) p.getContentView().findViewById(R.id.commentsListView)).getChildCount() == count);
	}

	ListView popupList(PopupWindow p) {
		return (ListView) p.getContentView().findViewById(R.id.commentsListView);
	}

	@Test
	public void commentPopupsShowAllCommentsAndPostText() throws Exception {
		comment("alice@example.com", 0, "Second comment");
		open("bob@example.com");
		tap(row(0, 3).findViewById(R.id.moreBtn));
		PopupWindow p = popup();
		// The trail's comment popup is a plain PopupWindow. Only spot comments use
		// SpotCommentPopUpWindow.
		assertTrue(p.isShowing() && !(p instanceof SpotCommentPopUpWindow));
		assertEquals(2, popupList(p).getChildCount());
		postInPopup(p, "Third comment", 0, 3);
		assertEquals("Third comment", server.comments(1, 0).getJSONObject(2).getString("comment"));
		assertEquals("Third comment", text(popupList(p).getChildAt(2), R.id.cell_shoutout_comment_text));
		tap(p.getContentView().findViewById(R.id.post_button));
		// A second tap on post must not add a comment. The sleep and idle give any request time to
		// reach the server before the count is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, server.comments(1, 0).length());
		p.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the popup leaves the trail page showing the last two comments, which now include
		// the new one.
		assertEquals("Second comment", text(row(0, 1), R.id.cell_shoutout_comment_text));
		assertEquals("Third comment", text(row(0, 2), R.id.cell_shoutout_comment_text));

		tab(3);
		waitFor(() -> row(3, 2) != null);
		tap(row(3, 2).findViewById(R.id.moreBtn));
		p = popup();
		assertTrue(p instanceof SpotCommentPopUpWindow && p.isShowing());
		assertEquals("The chicken rice is worth the queue.", text(popupList(p).getChildAt(0), R.id.cell_shoutout_comment_text));
		// Spot 3 starts with one seeded comment, so the new post makes two.
		postInPopup(p, "Queue was short today", 3, 2);
		assertEquals(2, popupList(p).getChildCount());
	}

	/** Writes a small real PNG at the path, as the gallery or the camera leaves one. */
	static void image(String path) throws Exception {
		// Parent directories are created, because the camera's output path may point into a folder
		// that does not exist yet.
		new File(path).getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(path));
	}

	@Test
	public void commentWithPhotoFromGalleryOrCameraUploadsItFirst() throws Exception {
		open("bob@example.com");
		tab(2);
		waitFor(() -> row(2, 1) != null);
		tap(row(2, 1).findViewById(R.id.commentBtn));
		PopupWindow p = popup();
		assertTrue(p instanceof SpotCommentPopUpWindow);
		final File picked = new File(activity.getCacheDir(), "picked.png");
		image(picked.getPath());
		// The media store: the gallery's row of the picked photo, and the scan of the camera's output file.
		ContentProvider store = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(columns);
				c.addRow(new Object[] {picked.getPath()});
				return c;
			}
			public Bundle call(String method, String path, Bundle extras) {
				Bundle b = new Bundle();
				b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				return b;
			}
			public String getType(Uri uri) { return "image/png"; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		store.attachInfo(activity, info);
		// Registration under MediaStore.AUTHORITY sends the app's media store queries to this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		tap(p.getContentView().findViewById(R.id.plus_button));
		// Dialog item 1 is the gallery, as the ACTION_PICK check confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
		// The photo area shows once the picked image has been loaded into the popup.
		assertEquals(View.VISIBLE, p.getContentView().findViewById(R.id.photoLyt).getVisibility());
		postInPopup(p, "From the gallery", 2, 1);
		JSONArray media = server.comments(1, 2).getJSONObject(0).getJSONArray("mediaList");
		NetworkImageView shown = (NetworkImageView) popupList(p).getChildAt(0).findViewById(R.id.cell_shoutout_media_imageView);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(media.getJSONObject(0).getString("url"), shown.getImageURL());
		// The bytes served at the comment's media URL must equal the picked file, so the upload
		// carried the image unchanged.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), new URL(shown.getImageURL()).openStream().readAllBytes());

		tap(p.getContentView().findViewById(R.id.plus_button));
		// Item 0 is the camera. The image is written at the EXTRA_OUTPUT path before the result
		// comes back with no data, as a camera app would leave it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		image(out.getPath());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		postInPopup(p, "From the camera", 2, 2);
		media = server.comments(1, 2).getJSONObject(1).getJSONArray("mediaList");
		shown = (NetworkImageView) popupList(p).getChildAt(1).findViewById(R.id.cell_shoutout_media_imageView);
		assertEquals(media.getJSONObject(0).getString("url"), shown.getImageURL());
	}

	@Test
	public void coverCommentAndSpotPhotosOpenFullScreen() throws Exception {
		open("bob@example.com");
		Intent full = tap(row(0, 0).findViewById(R.id.trail_details_cover_image));
		// Each photo kind is told apart by the "type" extra: trailPhoto, commentPhoto or
		// spotPhoto.
		assertEquals("trailPhoto", full.getStringExtra("type"));
		assertEquals(mediaUrl(3), full.getStringExtra("url"));
		FullSpotImageActivity shown = Robolectric.buildActivity(FullSpotImageActivity.class, full).setup().get();
		assertEquals(mediaUrl(3), ((NetworkImageView) shown.findViewById(R.id.fullImgVw)).getImageURL());

		tab(3);
		waitFor(() -> row(3, 1) != null);
		full = tap(row(3, 1).findViewById(R.id.cell_shoutout_media_imageView));
		assertEquals("commentPhoto", full.getStringExtra("type"));
		assertEquals(mediaUrl(1), full.getStringExtra("url"));

		tab(1);
		waitFor(() -> row(1, 0) != null && row(1, 0).findViewById(R.id.spot_details_cover_image).getVisibility() == View.VISIBLE);
		full = tap(row(1, 0).findViewById(R.id.spot_details_cover_image));
		assertEquals("spotPhoto", full.getStringExtra("type"));
		shown = Robolectric.buildActivity(FullSpotImageActivity.class, full).setup().get();
		ViewPager photos = (ViewPager) shown.findViewById(R.id.fullImgPager);
		// A spot photo opens a pager at the first photo, which shows its image and its title.
		assertEquals(0, photos.getCurrentItem());
		assertEquals(mediaUrl(2), ((NetworkImageView) photos.getChildAt(0).findViewById(R.id.fullImgVw)).getImageURL());
		assertEquals("Temple gate", text(photos.getChildAt(0), R.id.fullImgTitleTxtVw));
	}

	@Test
	public void shareShowsTheDialogOnlyWithTheFacebookApp() throws Exception {
		open("bob@example.com");
		View share = row(0, 0).findViewById(R.id.shareBtn);
		// Before the package is installed, tapping share starts nothing.
		assertNull(tap(share));
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(facebook);
		Intent sent = tap(share);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The send intent targets the installed package and carries the trail name and the cover
		// photo URL.
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals(CHINATOWN, sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(mediaUrl(3), sent.getStringExtra("picture"));
	}
}
