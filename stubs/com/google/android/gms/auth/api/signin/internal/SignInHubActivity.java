// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (Play services auth): the
// screen the sign-in Intent opens. It asks nothing and answers RESULT_OK with the local test identity and
// an unsigned JWT-style ID token (alg "none", aud = the requested server client id) for it.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_SERVER_CLIENT_ID = "signIn.serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "signIn.requestEmail";
    public static final String EXTRA_STATUS_CODE = "signIn.statusCode";

    /** The local test identity. */
    public static final String LOCAL_ID = "100000000000000000001";
    public static final String LOCAL_EMAIL = "local.tester@example.com";
    public static final String LOCAL_DISPLAY_NAME = "Local Tester";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String serverClientId = request.getStringExtra(EXTRA_SERVER_CLIENT_ID);
        boolean email = request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false);
        Intent data = new Intent();
        localAccount(serverClientId, email).writeTo(data);
        setResult(RESULT_OK, data);
        finish();
    }

    /** The account of the local test identity; an ID token only when a server client id was requested. */
    public static GoogleSignInAccount localAccount(String serverClientId, boolean withEmail) {
        String token = serverClientId == null ? null : idToken(serverClientId);
        return new GoogleSignInAccount(LOCAL_ID, token, withEmail ? LOCAL_EMAIL : null, LOCAL_DISPLAY_NAME);
    }

    static String idToken(String audience) {
        long now = System.currentTimeMillis() / 1000L;
        try {
            JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
            JSONObject claims = new JSONObject()
                    .put("iss", "local-google-sign-in")
                    .put("aud", audience)
                    .put("sub", LOCAL_ID)
                    .put("email", LOCAL_EMAIL)
                    .put("email_verified", true)
                    .put("name", LOCAL_DISPLAY_NAME)
                    .put("iat", now)
                    .put("exp", now + 3600);
            return b64(header.toString()) + "." + b64(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
