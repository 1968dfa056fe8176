/*
 * Shows the signup form to logged-out users and sends the username, email and password to the
 * server exactly as typed. The server's answer goes to the listener that LoginActivity builds for
 * this screen; only request failures are reported here.
 */
package com.telroria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telroria.app.network.VolleyRequest;
import com.pive.app.R;

public class SignupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mLoginRequired = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		final EditText usernameField = (EditText) findViewById(R.id.username);
		final EditText emailField = (EditText) findViewById(R.id.email);
		final EditText passwordField = (EditText) findViewById(R.id.password);
		findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signup(usernameField.getText().toString(), emailField.getText().toString(),
						passwordField.getText().toString());
			}
		});
	}

	private void signup(String username, String email, String password) {
		// The same auth-answer handling as the login screen is reused, bound to this activity.
		Response.Listener<String> responseListener = LoginActivity.createAuthListener(this);

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Only a failed request reaches here; a refusal arrives as an answer through the
				// listener above.
				Util.toast(getApplicationContext(), R.string.network_error);
			}
		};

		VolleyRequest.signup(responseListener, errorListener, username, email, password);
	}
}
