// Stand-in for com.google.firebase.auth.AuthCredential (Firebase Authentication): a token issued by an
// identity provider (Google, Facebook) that FirebaseAuth.signInWithCredential exchanges for a user.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;
    final String accessToken;

    AuthCredential(String provider, String idToken, String accessToken) {
        this.provider = provider;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
