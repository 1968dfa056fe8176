/*
 * Login screen. Both fields must be non-empty, which is checked username first, before a login
 * request is sent. createAuthListener holds the handling of the answer and is package-visible for
 * other screens. On success it stores the token and user id in Session, opens MainActivity and
 * closes the calling screen. Otherwise it toasts the message carried by the parsed response.
 */
package com.telroria.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telroria.app.datastructure.AuthResponse;
import com.telroria.app.network.VolleyRequest;
import com.pive.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so anything the base class checks during its own
		// onCreate already sees false.
		mLoginRequired = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		final EditText usernameOrEmailField = (EditText) findViewById(R.id.username_or_email);
		final EditText passwordField = (EditText) findViewById(R.id.password);
		final Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String usernameOrEmail = usernameOrEmailField.getText().toString();
				// An empty password is reported only once a username or email is entered.
				if (TextUtils.isEmpty(usernameOrEmail)) {
					Util.toast(LoginActivity.this, R.string.empty_user_or_email);
				} else {
					String password = passwordField.getText().toString();
					if (TextUtils.isEmpty(password)) {
						Util.toast(LoginActivity.this, R.string.empty_password);
					} else {
						login(usernameOrEmail, password);
					}
				}
			}
		});
	}

	private void login(String usernameOrEmail, String password) {
		Response.Listener<String> responseListener = createAuthListener(this);

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// The application context keeps the toast from depending on this activity.
				Util.toast(getApplicationContext(), R.string.network_error);
			}
		};

		VolleyRequest.login(responseListener, errorListener, usernameOrEmail, password);
	}

	/**
	 * Handles the server's answer to a login or a signup made on the given screen.
	 */
	static Response.Listener<String> createAuthListener(final Activity activity) {
		// The returned listener keeps the given activity until the answer is handled.
		return new Response.Listener<String>() {
			public void onResponse(String responseString) {
				AuthResponse response;
				try {
					response = Parser.parseAuth(new JSONObject(responseString));
				} catch (JSONException e) {
					// A body that is not JSON is shown as the same error as a failed request.
					Util.toast(activity.getApplicationContext(), R.string.network_error);
					return;
				}
				if (response.isOK()) {
					String token = response.getToken();
					// The token and user id are stored before MainActivity starts, so it opens in
					// the logged-in state.
					Session.getInstance().setToken(token);
					String userId = response.getUserId();
					Session.getInstance().setUserId(userId);
					// FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing MainActivity
					// in the task, and finish then closes the calling screen as well.
					activity.startActivity(new Intent(activity, MainActivity.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					activity.finish();
				} else {
					int errorMessageResId = response.getErrorMessageResId();
					// A rejected login or signup shows the message from the parsed response.
					// Transport failures show the generic network error of the error listener.
					Util.toast(activity.getApplicationContext(), errorMessageResId);
				}
			}
		};
	}
}
