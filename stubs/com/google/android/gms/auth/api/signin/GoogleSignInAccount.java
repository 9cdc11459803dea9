// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Play services auth): the signed-in
// local test identity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInAccount {
    static final String EXTRA_ID = "googleSignInAccount.id";
    static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    static final String EXTRA_EMAIL = "googleSignInAccount.email";
    static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Puts this account into a sign-in result Intent. */
    public void writeTo(Intent data) {
        data.putExtra(EXTRA_ID, id);
        data.putExtra(EXTRA_ID_TOKEN, idToken);
        data.putExtra(EXTRA_EMAIL, email);
        data.putExtra(EXTRA_DISPLAY_NAME, displayName);
    }

    static GoogleSignInAccount readFrom(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) return null;
        return new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{id=" + id + ", email=" + email + "}";
    }
}
