/*
 * Immutable result of an authentication call, holding the HTTP status, a server message key, the
 * token and the user id. Only status 200 counts as success. Known message keys map to string
 * resources for display.
 */
package com.telroria.app.datastructure;

import com.pive.app.R;

public class AuthResponse {
  private final int mStatusCode;
  private final String mMessage;
  private final String mToken;
  private final String mUserId;

  public AuthResponse(int statusCode, String message, String token,
      String userId) {
    mStatusCode = statusCode;
    mMessage = message;
    mToken = token;
    mUserId = userId;
  }

  public boolean isOK() {
    return mStatusCode == 200;
  }
  
  /**
   * Returns 0 for an unknown or null message, so callers need their own fallback text.
   */
  public int getErrorMessageResId() {
    if ("wrong_password".equals(mMessage)) {
      return R.string.wrong_password;
    } else if ("email_existed".equals(mMessage)) {
      return R.string.existed_email;
    } else if ("username_existed".equals(mMessage)) {
      return R.string.username_existed;
    } else if ("signup_failed".equals(mMessage)) {
      return R.string.signup_failed;
    }
    return 0;
  }

  public String getToken() {
    return mToken;
  }

  public String getUserId() {
    return mUserId;
  }
}
