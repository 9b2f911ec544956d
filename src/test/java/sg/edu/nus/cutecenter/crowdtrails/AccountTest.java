/*
 * Robolectric tests for the account screens, run against the server that AppTestBase starts. Each
 * test builds an activity, follows the intent it starts through start(), fills in and presses
 * buttons through tap(), and polls views or server records with waitFor until replies arrive.
 * Before each test, a content provider is registered under the media store authority to answer
 * gallery lookups and the camera request. The session field reads the preferences file the app
 * writes, so its state shows what the screens stored.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import sg.edu.nus.cutecenter.crowdtrails.Activity.AboutActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.LoginActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.ProfileActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.RegistrationActivity;
import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;
import za.co.immedia.pinnedheaderlistview.SectionedAdapter;

/** The account screens: log in, register, profile, log out, about. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

	/**
	 * JUnit builds a new test instance for each test, so this reader and the provider below are
	 * fresh each time. The file they read still holds whatever the app wrote during the test.
	 */
	private final SessionManager session = new SessionManager(ApplicationStatus.getAppContext());
	private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();

	/** The media store: the gallery has one picture, id 7, and a file the camera is to write is noted. */
	static class MediaStoreStandIn extends ContentProvider {
		/**
		 * The query for id 7 reads this field. It must be set before such a query, or
		 * photo.getPath() throws a NullPointerException.
		 */
		File photo;
		/**
		 * Holds the arg of the latest call(), which is the path of the file the app expects the
		 * camera to write.
		 */
		String cameraFile;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			// The cursor has exactly the requested columns. The path goes into the first one, so
			// callers are expected to ask for a single column.
			MatrixCursor c = new MatrixCursor(columns);
			// Only id 7 gets a row. Any other id, such as the 8 used in the profile test, gives an
			// empty cursor.
			if (uri.getLastPathSegment().equals("7"))
				c.addRow(new Object[] { photo.getPath() });
			return c;
		}
		public Bundle call(String method, String arg, Bundle extras) {
			// The arg is recorded whatever the method name. The reply always carries the uri for
			// id 9 under EXTRA_STREAM.
			cameraFile = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "9"));
			return out;
		}
		/**
		 * The remaining operations answer with fixed values and change nothing.
		 */
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void registerMediaStore() {
		// attachInfo gives the provider its context and authority before the shadow resolver is
		// told to send MediaStore.AUTHORITY uris to it.
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		mediaStore.attachInfo(ApplicationStatus.getAppContext(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
	}

	@Test
	public void logInWithTheRightPairOnly() throws Exception {
		// Without a stored session, MainActivity starts LoginActivity. start() checks that the
		// next intent names that class.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LoginActivity login = start(LoginActivity.class, shadowOf(launcher).getNextStartedActivity());
		// A wrong password must show the toast, store no session and start nothing.
		tap(login, R.id.loginBtn, R.id.emailEdtTxt, "alice@example.com", R.id.passwdEdtTxt, "bob123");
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertFalse(session.isLoggedIn());
		assertNull(shadowOf(login).getNextStartedActivity());

		// Only the password is retyped. The email typed in the first tap stays in its field.
		tap(login, R.id.loginBtn, R.id.passwdEdtTxt, "alice123");
		// The stored user id is the server's id for the seed user, kept as the string "1".
		assertEquals("1", session.getUserId());
		// The token written to preferences must match the one ApplicationStatus holds, so requests
		// and session agree.
		assertEquals(session.getToken(), ApplicationStatus.getInstance(login).getToken());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void registerOnceAnEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The register link on the login screen starts RegistrationActivity.
		login.findViewById(R.id.link_to_register).performClick();
		RegistrationActivity register = start(RegistrationActivity.class, shadowOf(login).getNextStartedActivity());
		tap(register, R.id.registerBtn, R.id.fullNameEdtTxt, "Dave Koh", R.id.emailEdtTxt, "dave@example.com",
				R.id.passwdEdtTxt, "dave123");
		assertEquals("You have been successfully registered!", ShadowToast.getTextOfLatestToast());
		// The server keeps the full name under usFname.
		assertEquals("Dave Koh", server.user("dave@example.com").getString("usFname"));

		// Only the name field changes. The email and password from the first tap stay, so the same
		// email is sent again and the stored name must not change.
		tap(register, R.id.registerBtn, R.id.fullNameEdtTxt, "Other Dave");
		assertEquals("Email address is already in use", ShadowToast.getTextOfLatestToast());
		assertEquals("Dave Koh", server.user("dave@example.com").getString("usFname"));
	}

	@Test
	public void profileShowsTheUserAndUploadsAPictureFromTheGallery() throws Exception {
		// logIn writes the session directly, which skips the login screen.
		logIn("alice@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ProfileActivity profile = openProfile(main);
		assertEquals("Alice Tan", text(profile, R.id.profile_nickName_textView));
		ListAdapter list = ((ListView) profile.findViewById(R.id.profile_listView)).getAdapter();
		assertTrue(list instanceof SectionedAdapter);
		// Four rows: a header and one trail row, then a header and one comment row.
		assertEquals(4, list.getCount());
		// Header rows use R.id.textItem. Rows 1 and 3 use their own cell view ids.
		assertEquals("Trails visited", rowText(list, 0, R.id.textItem));
		assertEquals("Marina Bay Loop", rowText(list, 1, R.id.cell_profile_trails_visited_trail_name));
		assertEquals("14 Sep 2014, 19:30", rowText(list, 1, R.id.cell_profile_trails_visited_date));
		assertEquals("Comments", rowText(list, 2, R.id.textItem));
		assertEquals("Marina Bay Loop", rowText(list, 3, R.id.cell_profile_comments_trail_name));
		assertEquals("Best after sunset.", rowText(list, 3, R.id.cell_profile_comments_comment));

		// A 400 by 300 PNG goes into the cache directory, and the provider will report its path
		// for id 7.
		final File photo = new File(profile.getCacheDir(), "gallery.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		mediaStore.photo = photo;
		// an item the media store has no row for changes nothing
		ShadowActivity.IntentForResult pick = pickFromGallery(profile);
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")));
		pick = pickFromGallery(profile);
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		// The upload is complete once the server record has a non-null profilePictureUrl.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !server.user("alice@example.com").isNull("profilePictureUrl");
			}
		});
		String url = server.user("alice@example.com").getString("profilePictureUrl");
		// The bytes served at the stored url must equal the file's bytes, so the picture was sent
		// unchanged.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), new URL(url).openStream().readAllBytes());

		// A freshly opened profile must show the new url on the photo button.
		assertEquals(url, ((NetworkImageView) openProfile(main).findViewById(R.id.profile_add_photo_imageButton)).getImageURL());
	}

	private static ShadowActivity.IntentForResult pickFromGallery(ProfileActivity profile) {
		// The photo button opens a list popup, and item 1 is the gallery choice.
		profile.findViewById(R.id.profile_add_photo_imageButton).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
		ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		// The gallery request is an ACTION_PICK started for a result. It is returned so the caller
		// can answer it with receiveResult.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		return pick;
	}

	@Test
	public void aCameraPictureIsUploadedAfterTheProfileWasRecreatedMeanwhile() throws Exception {
		logIn("alice@example.com");
		ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
		controller.get().findViewById(R.id.profile_add_photo_imageButton).performClick();
		// Item 0 is the camera choice. It asks the provider through call(), which records
		// cameraFile.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// The picture is written where the app expects the camera to leave it, before any result
		// is delivered.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(mediaStore.cameraFile));
		// recreate destroys and rebuilds the activity, so the camera result reaches a new
		// instance. That instance must still know which file to upload.
		controller.recreate();
		// The camera answers with RESULT_OK and no data intent. The file is known only from the
		// earlier call.
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> !server.user("alice@example.com").isNull("profilePictureUrl"));
	}

	@Test
	public void theProfileListTakesADragWithoutRowsAndBouncesBackToRest() throws Exception {
		logIn("alice@example.com");
		ListView list;
		// before the profile answers the list has no rows
		synchronized (server) {
			// Inside the lock on server, the screen is built and checked to have no rows before it
			// is dragged.
			ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
			list = (ListView) profile.findViewById(R.id.profile_listView);
			assertEquals(0, list.getChildCount());
			// A downward drag of 200 pixels with an empty list must not throw.
			drag(list, 100, 300);
		}
		// Once the lock is released, the four profile rows appear.
		waitFor(() -> list.getChildCount() == 4);
		// An upward drag of 100 pixels moves the list, so translationY becomes negative.
		drag(list, 300, 200);
		assertTrue(list.getTranslationY() < 0);
		// Lifting the finger at y 200 ends the gesture. The idle call then runs the pending
		// return, which must leave translationY at exactly 0.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, list.getTranslationY(), 0f);
	}

	/** A finger down at y = from that moves to y = to. */
	private static void drag(ListView list, float from, float to) {
		// Both events use time 0 and x 50. No ACTION_UP is sent, so the gesture stays open for the
		// caller to end.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, to, 0));
	}

	@Test
	public void logOutEndsTheSessionAndOpensTheLoginScreen() throws Exception {
		logIn("alice@example.com");
		ProfileActivity profile = openProfile(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Log-out must clear the session, start LoginActivity and finish the profile.
		profile.findViewById(R.id.logOutBtn).performClick();
		assertFalse(session.isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void aboutOpensFromTheRightMenuAndTheUpArrowClosesIt() throws Exception {
		logIn("alice@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Row 3 of the right menu must be labelled About. Its intent is started as an
		// AboutActivity.
		AboutActivity about = start(AboutActivity.class, menuRow(main, 3, "About"));
		assertEquals(about.getString(R.string.about_text), text(about, R.id.aboutTxtVw));
		// The action bar must show the home-as-up arrow. Clicking android.R.id.home must be
		// handled and must finish the screen.
		assertTrue((about.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(shadowOf(about).clickMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}

	/** Taps the right menu's row and answers the intent it starts. */
	private static Intent menuRow(MainActivity main, int row, String label) {
		// The menu list sits inside the fragment in right_menu_container.
		ListView menu = (ListView) main.getFragmentManager().findFragmentById(R.id.right_menu_container).getView()
				.findViewById(R.id.menuLstVw);
		// The label is checked before the click, so a change in row order fails here and not in a
		// later step.
		assertEquals(label, rowText(menu.getAdapter(), row, R.id.textItem));
		// The click passes a freshly built row view, with the row index also used as the id.
		menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Opens the profile from the right menu and waits for the server's answer. */
	private static ProfileActivity openProfile(MainActivity main) throws Exception {
		// Row 2 of the right menu is Profile. The wait ends when the email view shows the seed
		// address, which marks the profile reply as shown.
		final ProfileActivity profile = start(ProfileActivity.class, menuRow(main, 2, "Profile"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(profile, R.id.profile_email_textView).equals("alice@example.com");
			}
		});
		return profile;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The intent must name the expected class. The activity is then built from it and taken
		// through the full setup lifecycle.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types each (id, text) pair, taps the button and waits for the toast or the session it brings. */
	private static void tap(Activity activity, int button, Object... fields) throws Exception {
		// fields alternates Integer view ids and String texts. An odd length throws
		// ArrayIndexOutOfBoundsException, and swapped types throw ClassCastException.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) activity.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		// The toast count is taken before the click, so a toast from an earlier step does not end
		// the wait.
		final int toasts = ShadowToast.shownToastCount();
		activity.findViewById(button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A successful log-in may show no toast, so a stored session also ends the wait.
				// Once a session exists, every later tap returns at once.
				return ShadowToast.shownToastCount() > toasts || new SessionManager(ApplicationStatus.getAppContext()).isLoggedIn();
			}
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rowText(ListAdapter adapter, int row, int id) {
		// Each call builds a new row view with no recycled view and a new ListView as its parent.
		return ((TextView) adapter.getView(row, null, new ListView(ApplicationStatus.getAppContext())).findViewById(id)).getText().toString();
	}
}
