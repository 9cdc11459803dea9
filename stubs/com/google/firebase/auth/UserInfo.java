// Stand-in for com.google.firebase.auth.UserInfo (Firebase Authentication): a user's profile as one
// sign-in provider sees it.
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();

    String getEmail();
}
