/*
 * Robolectric tests for trail editing as reached from the right menu: the overview of editable
 * trails, the tabbed editor whose pages are the trail and its spots, media capture, spot order,
 * deletion and sharing. Each test starts through openOverview, which stores a session, builds
 * MainActivity and taps menu row 1. Helpers read tabs, pages and popup windows out of the live
 * view tree and compare them with server records fetched through trail, spots and media. waitFor
 * covers steps that need a server reply, and idle covers steps that only queue main-looper work.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.SelectLocationActivity;
import sg.edu.nus.cutecenter.crowdtrails.Adapter.MyPageAdapter;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.RecordPlayAudioView;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.SpotDetailCreateView;
import sg.edu.nus.cutecenter.crowdtrails.fragments.GMapFragment;

/** The right menu's "Edit Trails", the trail editor and its spot pages. */
@RunWith(RobolectricTestRunner.class)
public class EditTrailsTest extends AppTestBase {

	/**
	 * Set by openOverview or directly by a test. Every view helper reads through this field, so it
	 * must be set first.
	 */
	private MainActivity activity;

	/**
	 * Runs queued main-looper tasks once, without waiting for replies from background threads.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in, starts MainActivity and taps "Edit Trails" in the right menu. */
	private void openOverview(String email) throws Exception {
		logIn(email);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Here the menu fragment's root view is itself the ListView.
		ListView menu = (ListView) activity.getFragmentManager().findFragmentById(R.id.right_menu_container).getView();
		// The click passes a null view, with position 1 and id 1.
		menu.performItemClick(null, 1, 1);
		// overview() is null until the list is in the layout, so both checks are needed before its
		// rows can be read.
		waitFor(() -> overview() != null && overview().getAdapter() != null);
	}

	private ListView overview() {
		return (ListView) activity.findViewById(R.id.fragment_create_overview_list_trails);
	}

	private View row(int position) {
		// A new row view is built on every call. Clicks on it reach the listeners the adapter
		// sets, but the view is not attached to the list.
		return overview().getAdapter().getView(position, null, overview());
	}

	private List<String> rowNames() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < overview().getAdapter().getCount(); i++)
			names.add(text(row(i), R.id.cell_trail_created_overview_trail_name));
		return names;
	}

	/** Taps a row's edit button. */
	private void edit(int position) throws Exception {
		// The wait covers both a list that is not yet shown and a list with too few rows. The idle
		// call after the click runs the editor's fragment transaction.
		waitFor(() -> overview() != null && overview().getAdapter() != null && overview().getAdapter().getCount() > position);
		row(position).findViewById(R.id.editBtn).performClick();
		idle();
	}

	private ViewGroup tabStrip() {
		// The first child of R.id.titles holds one child per tab, in page order.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.titles)).getChildAt(0);
	}

	private List<String> tabs() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabStrip().getChildCount(); i++)
			titles.add(((TextView) tabStrip().getChildAt(i)).getText().toString());
		return titles;
	}

	/** Taps tab i and returns the view of its page. */
	private View page(int i) {
		// Tapping the tab selects its page, so the pager creates and registers that fragment. Tab
		// index and page index are the same.
		tabStrip().getChildAt(i).performClick();
		idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.create_pager);
		return ((MyPageAdapter) pager.getAdapter()).getRegisteredFragment(i).getView();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	/** A view of the latest popup window that has it. */
	private View popup(int id) {
		// The window manager's root views are scanned from the last added, so when two windows
		// hold the id, the newer one wins. The result is null when no window has it.
		List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
		for (int i = roots.size() - 1; i >= 0; i--)
			if (roots.get(i).findViewById(id) != null)
				return roots.get(i).findViewById(id);
		return null;
	}

	/** Answers the open "Add Photo!" dialog with "Choose from Gallery" and a new picture in the gallery. */
	private void pickFromGallery() throws Exception {
		// Item 1 of the latest "Add Photo!" dialog is the gallery choice. Its ACTION_PICK request
		// is read from the activity's started intents.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// A new gallery row is inserted, and its DATA column gives the path where the picture must
		// exist.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Cursor cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		cursor.moveToFirst();
		File photo = new File(cursor.getString(0));
		cursor.close();
		// The parent directory is created first, since the stream cannot create it.
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 40 by 30 PNG is written, then the pick is answered with the row's uri.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
	}

	/** The spot cards that listen to GPS. */
	private int spotCards() {
		int cards = 0;
		// Only SpotDetailCreateView listeners are counted. After leaving the editor the count must
		// fall to 0.
		for (Object l : shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners())
			if (l instanceof SpotDetailCreateView)
				cards++;
		return cards;
	}

	private JSONArray spots(String trail) throws Exception {
		// The trail record's wayPoints array. For a trail the server no longer has, this throws a
		// NullPointerException.
		return server.trail(trail).getJSONArray("wayPoints");
	}

	/** The names of the trail's spots on the server, in order; their order ids must be 1, 2, ... */
	private List<String> spotNames(String trail) throws Exception {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < spots(trail).length(); i++) {
			names.add(spots(trail).getJSONObject(i).getString("wayPointName"));
			// Order ids must run 1, 2, 3 and so on with no gap or repeat. For three spots the ids
			// must be exactly 1, 2 and 3.
			assertEquals(i + 1, spots(trail).getJSONObject(i).getInt("orderId"));
		}
		return names;
	}

	@Test
	public void overviewListsEditableTrailsAndATapHighlightsThenOpens() throws Exception {
		openOverview("alice@example.com");
		// The two rows are the seed trails the seed user may edit, in server order.
		assertEquals(Arrays.asList("Chinatown Heritage Walk", "Hidden Food Spots"), rowNames());
		GoogleMap map = ((GMapFragment) activity.getFragmentManager().findFragmentById(R.id.gMapFragment)).getMap();
		// Six markers: four spots of the first trail plus two of the second.
		assertEquals(6, map.getMarkers().size());

		// The first tap on a row only highlights that trail's two spot markers, counted as icons
		// with a bitmap. No pager opens yet.
		overview().performItemClick(row(1), 1, 1);
		idle();
		int highlighted = 0;
		for (Marker m : map.getMarkers())
			if (m.getIcon().getBitmap() != null)
				highlighted++;
		assertEquals(2, highlighted);
		assertNull(activity.getFragmentManager().findFragmentByTag("TrailPagerFragment"));

		// A second tap on the same row opens TrailPagerFragment.
		overview().performItemClick(row(1), 1, 1);
		idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag("TrailPagerFragment"));
	}

	@Test
	public void editOpensTheTrailWithItsSpotsAgainAfterBackAndCreateOpensAnEmptyOne() throws Exception {
		openOverview("alice@example.com");
		edit(1);
		// The editor shows a Trail page, one page per spot and a last "+ Spot" page, which has an
		// empty title.
		assertEquals(Arrays.asList("Trail", "Spot 1", "Spot 2", "+ Spot"), tabs());
		assertEquals("Hidden Food Spots", text(page(0), R.id.titleEdtTxt));
		assertEquals("Amoy Street Food Centre", text(page(2), R.id.titleEdtTxt));
		assertEquals("", text(page(3), R.id.titleEdtTxt));
		// Spot cards register for location updates while they are shown.
		assertTrue(spotCards() > 0);

		// Going back must unregister every card before the other trail opens.
		activity.onBackPressed();
		idle();
		assertEquals(0, spotCards());
		edit(0);
		assertEquals(Arrays.asList("Trail", "Spot 1", "Spot 2", "Spot 3", "Spot 4", "+ Spot"), tabs());
		assertEquals("Chinatown Heritage Walk", text(page(0), R.id.titleEdtTxt));
		assertEquals("Maxwell Food Centre", text(page(3), R.id.titleEdtTxt));

		activity.onBackPressed();
		idle();
		waitFor(() -> overview() != null);
		// The create button lives in the action bar's custom view. A new trail has only its Trail
		// page until it is saved.
		activity.getActionBar().getCustomView().findViewById(R.id.createTrailBtn).performClick();
		idle();
		assertEquals(Arrays.asList("Trail"), tabs());
		assertEquals("", text(page(0), R.id.titleEdtTxt));
	}

	@Test
	public void newTrailIsSavedWithItsFieldsAndMediaThenGetsASpotPage() throws Exception {
		openOverview("alice@example.com");
		activity.getActionBar().getCustomView().findViewById(R.id.createTrailBtn).performClick();
		idle();
		View trail = page(0);
		// Saving without a title only shows a toast.
		trail.findViewById(R.id.saveTrailBtn).performClick();
		idle();
		assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());

		type(trail, R.id.titleEdtTxt, "Riverside Walk");
		type(trail, R.id.descEdtTxt, "Along the river");
		trail.findViewById(R.id.selectLntLyt).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Four categories are toggled. After that the eighth toggle is disabled, so a fifth cannot
		// be picked.
		for (int id : new int[] {R.id.toggleBtn1, R.id.toggleBtn2, R.id.toggleBtn4, R.id.toggleBtn7})
			dialog.findViewById(id).performClick();
		assertFalse(dialog.findViewById(R.id.toggleBtn8).isEnabled());
		dialog.dismiss();
		idle();
		// Each picked category adds one child to the layout.
		assertEquals(4, ((ViewGroup) trail.findViewById(R.id.selectLntLyt)).getChildCount());

		trail.findViewById(R.id.coverPhotoLayout).performClick();
		pickFromGallery();
		// The first press starts recording and the second stops it. Bytes are then written at the
		// recording's path so the upload has a body.
		trail.findViewById(R.id.recordAudioBtn).performClick();
		trail.findViewById(R.id.recordAudioBtn).performClick();
		String audio = ((RecordPlayAudioView) trail.findViewById(R.id.recordPlayAudioView)).getAudioPath();
		try (FileOutputStream out = new FileOutputStream(audio)) {
			out.write("#!AMR\n".getBytes());
		}
		// The route button sets showRoute to "1", and the switch makes the trail public, so
		// privateTrail is false.
		trail.findViewById(R.id.directRouteBtn).performClick();
		trail.findViewById(R.id.mkPblicSwtch).performClick();
		trail.findViewById(R.id.saveTrailBtn).performClick();
		// The save is complete once the trail exists, its imageUrl is an http url and two media
		// records point to it.
		waitFor(() -> server.trail("Riverside Walk") != null && server.trail("Riverside Walk").optString("imageUrl").startsWith("http")
				&& server.media("trailId", server.trail("Riverside Walk").getInt("trailId")).length() == 2);

		JSONObject saved = server.trail("Riverside Walk");
		assertEquals("Along the river", saved.getString("description"));
		// Categories are sent as a comma-ended list in toggle order.
		assertEquals("Heritage,Food,Nature,Attraction,", saved.getString("categories"));
		assertEquals("1", saved.getString("showRoute"));
		assertFalse(saved.getBoolean("privateTrail"));
		JSONArray media = server.media("trailId", saved.getInt("trailId"));
		assertEquals("image", media.getJSONObject(0).getString("mediaType"));
		assertEquals("audio", media.getJSONObject(1).getString("mediaType"));
		// After the first save the editor offers a "+ Spot" page.
		assertEquals(Arrays.asList("Trail", "+ Spot"), tabs());
	}

	@Test
	public void aRecordingPlaysToItsEndAndADeletedOneStopsPlayingAndIsDropped() throws Exception {
		openOverview("alice@example.com");
		activity.getActionBar().getCustomView().findViewById(R.id.createTrailBtn).performClick();
		idle();
		View trail = page(0);
		RecordPlayAudioView audio = (RecordPlayAudioView) trail.findViewById(R.id.recordPlayAudioView);
		trail.findViewById(R.id.recordAudioBtn).performClick();
		trail.findViewById(R.id.recordAudioBtn).performClick();
		// The recording is given a 1000 ms length and no preparation delay. Each new player is
		// collected in creation order.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAudioPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		trail.findViewById(R.id.playAudioBtn).performClick();
		// Two seconds pass the 1000 ms length, so the first player reaches END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// A second play makes a new player. Deleting the recording while it plays must end that
		// player and clear the path.
		trail.findViewById(R.id.playAudioBtn).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		trail.findViewById(R.id.delAudioBtn).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertNull(audio.getAudioPath());
	}

	@Test
	public void spotsWithPhotosAndAPickedOrGpsLocationAreSavedEachFollowedByANewSpotPage() throws Exception {
		openOverview("alice@example.com");
		edit(1);
		// For a trail with two spots, page 3 is the "+ Spot" page.
		View spot = page(3);
		spot.findViewById(R.id.saveSpotBtn).performClick();
		type(spot, R.id.titleEdtTxt, "Telok Ayer Market");
		spot.findViewById(R.id.saveSpotBtn).performClick();
		// Saving with nothing filled in, then with only a title, gives two toasts.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Please enter a title and a location", ShadowToast.getTextOfLatestToast());

		type(spot, R.id.descEdtTxt, "Satay at night");
		spot.findViewById(R.id.coverPhotoLayout).performClick();
		pickFromGallery();
		// The photo popup has its own description field, reached through the root view of its OK
		// button.
		type(popup(R.id.okImgBtn).getRootView(), R.id.descEdtTxt, "Satay street");
		popup(R.id.okImgBtn).performClick();
		idle();
		assertEquals(1, ((ViewGroup) spot.findViewById(R.id.photoLayout)).getChildCount());
		// The second checkbox picks a location on a map screen. Its result carries lat and long
		// extras.
		spot.findViewById(R.id.secondChckBx).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(SelectLocationActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 1.2806).putExtra("long", 103.8503));
		idle();
		spot.findViewById(R.id.saveSpotBtn).performClick();
		// A saved spot adds a tab, so 3 tabs plus Trail and "+ Spot" makes 5. Index 2 is the new
		// third spot.
		waitFor(() -> tabs().size() == 5);
		waitFor(() -> server.media("wayPointId", spots("Hidden Food Spots").getJSONObject(2).getInt("wayPointId")).length() == 1);
		JSONObject saved = spots("Hidden Food Spots").getJSONObject(2);
		assertEquals("Satay at night", saved.getString("description"));
		assertEquals(103.8503, saved.getDouble("longitude"), 1e-9);
		assertEquals("Satay street", server.media("wayPointId", saved.getInt("wayPointId")).getJSONObject(0).getString("title"));
		assertEquals(Arrays.asList("Trail", "Spot 1", "Spot 2", "Spot 3", "+ Spot"), tabs());

		View next = page(4);
		type(next, R.id.titleEdtTxt, "Ann Siang Hill");
		next.findViewById(R.id.firstChckBx).performClick();
		// GPS has no fix yet
		next.findViewById(R.id.saveSpotBtn).performClick();
		// With GPS chosen and no fix, saving only adds a third toast.
		assertEquals(3, ShadowToast.shownToastCount());
		// a photo added and deleted again is not sent
		next.findViewById(R.id.coverPhotoLayout).performClick();
		pickFromGallery();
		popup(R.id.okImgBtn).performClick();
		idle();
		next.findViewById(R.id.delBtn).performClick();
		assertEquals(0, ((ViewGroup) next.findViewById(R.id.photoLayout)).getChildCount());
		// the fragment's view wraps the card
		assertTrue(((SpotDetailCreateView) ((ViewGroup) next).getChildAt(0)).getPhotoPathList().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(1.2790);
		fix.setLongitude(103.8480);
		// Once a last-known GPS fix exists, saving uses its coordinates.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		next.findViewById(R.id.saveSpotBtn).performClick();
		// The fourth spot adds another tab, making 6, and its latitude comes from the fix.
		waitFor(() -> tabs().size() == 6);
		assertEquals(Arrays.asList("Lau Pa Sat", "Amoy Street Food Centre", "Telok Ayer Market", "Ann Siang Hill"), spotNames("Hidden Food Spots"));
		assertEquals(1.2790, spots("Hidden Food Spots").getJSONObject(3).getDouble("latitude"), 1e-9);
	}

	@Test
	public void anEditedSpotIsUpdatedInPlace() throws Exception {
		openOverview("alice@example.com");
		edit(1);
		// Page 1 is the first existing spot, so saving it sends an update, not a new spot.
		View spot = page(1);
		type(spot, R.id.titleEdtTxt, "Lau Pa Sat Festival Market");
		spot.findViewById(R.id.saveSpotBtn).performClick();
		waitFor(() -> spots("Hidden Food Spots").getJSONObject(0).getString("wayPointName").equals("Lau Pa Sat Festival Market"));
		// The latitude stays as loaded, and the spot count and the tabs are unchanged.
		assertEquals(1.2807, spots("Hidden Food Spots").getJSONObject(0).getDouble("latitude"), 1e-9);
		assertEquals(2, spots("Hidden Food Spots").length());
		assertEquals(Arrays.asList("Trail", "Spot 1", "Spot 2", "+ Spot"), tabs());
	}

	@Test
	public void upAndDownMoveASpotPastItsNeighbourAndTheServerKeepsTheOrder() throws Exception {
		openOverview("alice@example.com");
		edit(0);
		// With spots A, B, C, D, pressing up on page 2 (B) gives B, A, C, D on the server.
		page(2).findViewById(R.id.upBtn).performClick();
		waitFor(() -> spotNames("Chinatown Heritage Walk").equals(Arrays.asList("Sri Mariamman Temple",
				"Buddha Tooth Relic Temple", "Maxwell Food Centre", "Chinatown Heritage Centre")));
		// The pages follow the new order, and page 1 shows the moved spot with id "1".
		assertEquals("Sri Mariamman Temple", text(page(1), R.id.titleEdtTxt));
		assertEquals("1", text(page(1), R.id.spotIdTxtView));

		// Page 3 now holds C. Pressing down gives B, A, D, C, and page 4 shows C with id "4".
		page(3).findViewById(R.id.downBtn).performClick();
		waitFor(() -> spotNames("Chinatown Heritage Walk").equals(Arrays.asList("Sri Mariamman Temple",
				"Buddha Tooth Relic Temple", "Chinatown Heritage Centre", "Maxwell Food Centre")));
		assertEquals("Maxwell Food Centre", text(page(4), R.id.titleEdtTxt));
		assertEquals("4", text(page(4), R.id.spotIdTxtView));
		assertEquals(Arrays.asList("Trail", "Spot 1", "Spot 2", "Spot 3", "Spot 4", "+ Spot"), tabs());
	}

	@Test
	public void aDeletedSpotLeavesTheServerAndThePages() throws Exception {
		openOverview("alice@example.com");
		edit(0);
		// Deleting the spot on page 2 removes one tab. The server keeps three spots with order ids
		// renumbered from 1.
		page(2).findViewById(R.id.delSpotBtn).performClick();
		waitFor(() -> tabs().size() == 5);
		waitFor(() -> spotNames("Chinatown Heritage Walk").equals(Arrays.asList("Buddha Tooth Relic Temple",
				"Maxwell Food Centre", "Chinatown Heritage Centre")));
		// The spot that was third now sits on page 2 and shows id "2".
		assertEquals("Maxwell Food Centre", text(page(2), R.id.titleEdtTxt));
		assertEquals("2", text(page(2), R.id.spotIdTxtView));
	}

	@Test
	public void aDeletedTrailLeavesTheServerTheEditorAndTheOverview() throws Exception {
		openOverview("alice@example.com");
		edit(1);
		// Deleting the trail removes it from the server and closes the editor. The overview then
		// reloads with one row.
		page(0).findViewById(R.id.delTrailBtn).performClick();
		waitFor(() -> server.trail("Hidden Food Spots") == null
				&& activity.getFragmentManager().findFragmentByTag("CreationPagerFragment") == null);
		waitFor(() -> overview() != null && overview().getAdapter() != null);
		assertEquals(Arrays.asList("Chinatown Heritage Walk"), rowNames());
	}

	@Test
	public void leavingTheOverviewBeforeItsTrailsArriveKeepsTheExploreScreen() throws Exception {
		logIn("alice@example.com");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView menu = (ListView) activity.getFragmentManager().findFragmentById(R.id.right_menu_container).getView();
		AtomicBoolean answered = new AtomicBoolean();
		// answered becomes true once a finished request's url contains findEditableTrails, and it
		// stays true after that.
		ApplicationStatus.getInstance(activity).getRequestQueue().addRequestFinishedListener(
				r -> answered.compareAndSet(false, r.getUrl().contains("findEditableTrails")));
		// Inside the lock on server, the overview is opened, row 0 is chosen at once, and the test
		// waits until the overview fragment is detached and TrailList is visible.
		synchronized (server) {
			menu.performItemClick(null, 1, 1);
			idle();
			android.app.Fragment overview = activity.getFragmentManager().findFragmentById(R.id.content_fragment);
			menu.performItemClick(null, 0, 0);
			waitFor(() -> overview.getActivity() == null && activity.getFragmentManager().findFragmentByTag("TrailList").isVisible());
		}
		// After the lock is released the editable-trails request finishes. The explore screen's
		// redo-search button must still be visible.
		waitFor(answered::get);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.redoSearchBtn).getVisibility());
	}

	@Test
	public void searchRowsShowWhenTheSharedUsersCannotBeLoaded() throws Exception {
		openOverview("alice@example.com");
		edit(1);
		// the trail leaves the server, so the list of users it is shared with cannot be had
		HttpURLConnection c = (HttpURLConnection) new URL(ApplicationStatus.url + "trail/delete/" + server.login("alice@example.com")
				+ "/" + server.trail("Hidden Food Spots").getInt("trailId")).openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		page(0).findViewById(R.id.manageBtn).performClick();
		popup(R.id.addImgBtn).performClick();
		((SearchView) popup(R.id.searchView)).setQuery("carol", true);
		ListView found = (ListView) popup(R.id.userLstVw);
		waitFor(() -> found.getAdapter() != null);
		assertEquals("Carol Ng", text(found.getAdapter().getView(0, null, found), R.id.nameTxtVw));
	}

	@Test
	public void sharingWithAFoundUserAddsItToTheSharedListAndToTheirEditableTrails() throws Exception {
		openOverview("alice@example.com");
		edit(1);
		page(0).findViewById(R.id.manageBtn).performClick();
		// The shared-user list starts with the one user the seed trail is shared with.
		waitFor(() -> ((ListView) popup(R.id.sharedUserLstVw)).getAdapter() != null);
		ListView shared = (ListView) popup(R.id.sharedUserLstVw);
		assertEquals(1, shared.getAdapter().getCount());
		assertEquals("Bob Lim", text(shared.getAdapter().getView(0, null, shared), R.id.nameTxtVw));

		popup(R.id.addImgBtn).performClick();
		((SearchView) popup(R.id.searchView)).setQuery("carol", true);
		ListView found = (ListView) popup(R.id.userLstVw);
		waitFor(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		View carol = found.getAdapter().getView(0, null, found);
		assertEquals("Carol Ng", text(carol, R.id.nameTxtVw));
		// Toggling a found user shares the trail, and that user appears as the second shared row.
		carol.findViewById(R.id.tggleBtn).performClick();
		waitFor(() -> shared.getAdapter().getCount() == 2);
		assertEquals("Carol Ng", text(shared.getAdapter().getView(1, null, shared), R.id.nameTxtVw));

		// openOverview logs in as the other user and replaces activity. That user's editable
		// trails must now include the shared one.
		openOverview("carol@example.com");
		assertTrue(rowNames().contains("Hidden Food Spots"));
	}
}
