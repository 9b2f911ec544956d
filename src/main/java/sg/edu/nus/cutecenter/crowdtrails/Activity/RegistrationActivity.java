/*
 * Collects a full name, an email and a password and sends them as a registration request through
 * ClientHelper, then shows the outcome in a toast. The login link closes the screen instead. Each
 * creation sends a "Register" screen view to Google Analytics.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;

public class RegistrationActivity extends Activity {
	private EditText fullNameEdtTxt;
	private EditText emailEdtTxt;
	private EditText passwdEdtTxt;
	private Button registerBtn;
	private TextView loginScreen;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_registration);
			
			fullNameEdtTxt = (EditText) findViewById(R.id.fullNameEdtTxt);
			emailEdtTxt = (EditText) findViewById(R.id.emailEdtTxt);
			passwdEdtTxt = (EditText) findViewById(R.id.passwdEdtTxt);
			registerBtn = (Button) findViewById(R.id.registerBtn);

			loginScreen = (TextView) findViewById(R.id.link_to_login);
			// Listening to Login Screen link
			loginScreen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Return to the login screen
					finish();
				}
	        });

			// Each tap builds a new callback and sends the current text of the fields. Nothing is
			// checked here, so empty fields are sent as empty strings.
			registerBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ClientHelper.FetchCallback<JSONObject> fetchCallback = new ClientHelper.FetchCallback<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							// After a success the screen stays open, and the user leaves through
							// the login link or the back button.
							Toast.makeText(RegistrationActivity.this, "You have been successfully registered!", Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(VolleyError error) {
							// The server answers 409 when the email is taken. Any other failure,
							// such as no network, gets a general message.
							if (error.networkResponse != null && error.networkResponse.statusCode == 409)
								Toast.makeText(RegistrationActivity.this, "Email address is already in use", Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(RegistrationActivity.this, "Registration failed", Toast.LENGTH_SHORT).show();
						}
					};
					// The arguments go in this order: password, email, then full name.
					ClientHelper.registration(passwdEdtTxt.getText().toString(), emailEdtTxt.getText().toString(), fullNameEdtTxt.getText().toString(), fetchCallback);
				}
			});

			// GA
			Tracker mGaTracker = ((ApplicationStatus) getApplication())
					.getTracker(ApplicationStatus.TrackerName.APP_TRACKER);
			mGaTracker.setScreenName("Register");
			mGaTracker.send(new HitBuilders.AppViewBuilder().build());
		}
		
		@Override
		protected void onRestart() {
			super.onRestart();
			// Reports the start to Google Analytics again when the user returns to this screen
			// after it was stopped.
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
		
	}
