/*
 * Runs the launch sequence a user goes through. The launcher activity with no session redirects to
 * the login screen. Credentials are typed and submitted. The intent the login screen starts opens
 * the explore screen once the session exists. Both screens are drawn into PNG files under target/.
 * Native graphics mode and the fixed screen qualifiers make drawing produce real pixels at a
 * phone-sized layout.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import sg.edu.nus.cutecenter.crowdtrails.Activity.LoginActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;

/**
 * Starts the app as its users do (README "Start the app"): the launcher activity with no session,
 * the log-in through the login screen, then the explore screen; saves both screens under target/.
 * Not named *Test, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no session, the launcher's first started activity has to be the login screen.
		Intent toLogin = shadowOf(launcher).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		// LoginActivity is built from the redirect intent itself, so it receives the same extras
		// the app sent.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.emailEdtTxt)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.passwdEdtTxt)).setText("alice123");
		// The screenshot is taken before the click, while the filled fields are still on screen.
		save(login, "target/screen-login.png");
		login.findViewById(R.id.loginBtn).performClick();
		// The login request completes asynchronously, so the test waits until SessionManager
		// reports a session before it reads the next intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new SessionManager(login).isLoggedIn();
			}
		});

		Intent toMain = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		final ListView trails = (ListView) main.findViewById(R.id.trail_list_listView);
		// The explore screenshot waits for all four rows, so the saved image shows a full list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return trails.getAdapter() != null && trails.getAdapter().getCount() == 4;
			}
		});
		save(main, "target/screen-explore.png");
	}

	private static void save(Activity activity, String file) throws Exception {
		// Idling first runs pending layout and UI tasks, so the decor view has its final size and
		// content.
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's measured size. A zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
