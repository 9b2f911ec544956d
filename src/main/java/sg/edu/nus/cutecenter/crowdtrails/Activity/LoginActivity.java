/*
 * Takes an email and password and sends them to ClientHelper.login when the button is tapped. The
 * link text opens RegistrationActivity on top of this screen. On success, the "token" string and
 * the user object's integer "usId", turned into text, go to SessionManager.createLoginSession.
 * MainActivity then starts and this screen finishes. Any request error shows the same toast,
 * whatever its cause.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;

/**
 * Log-in screen. A successful log-in stores the session and reopens MainActivity.
 */
public class LoginActivity extends Activity {
	private EditText emailEdtTxt;
	private EditText passwdEdtTxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		emailEdtTxt = (EditText) findViewById(R.id.emailEdtTxt);
		passwdEdtTxt = (EditText) findViewById(R.id.passwdEdtTxt);

		TextView registerScreen = (TextView) findViewById(R.id.link_to_register);
		registerScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
			}
		});

		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClientHelper.login(emailEdtTxt.getText().toString(), passwdEdtTxt.getText().toString(), new ClientHelper.FetchCallback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						// If "token", "user" or "usId" is missing, only the stack trace is
						// printed. No session is stored and the user stays on this screen with no
						// message.
						try {
							new SessionManager(LoginActivity.this).createLoginSession(response.getString("token"),
									String.valueOf(response.getJSONObject("user").getInt("usId")));
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						Intent intent = new Intent(LoginActivity.this, MainActivity.class);
						// CLEAR_TOP finishes any activities above an existing MainActivity, and
						// finish() drops this screen, so back does not return to log-in.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}

					@Override
					public void onError(VolleyError error) {
						Toast.makeText(LoginActivity.this, "Wrong email or password", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
