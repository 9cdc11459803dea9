// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): a user record of the
// in-memory auth service kept by FirebaseAuth. getProviderData() lists the "firebase" profile first,
// then one entry per linked sign-in provider, as Firebase does.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {
    final FirebaseAuth auth;
    final String uid;
    String email;
    String displayName;
    Uri photoUrl;
    boolean emailVerified;
    String passwordHash;
    String passwordSalt;
    String lastSignInProvider = "password";
    long authTimeSeconds;
    Map<String, Object> customClaims = new HashMap<>();
    final List<UserInfo> providers = new ArrayList<>();

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    /** One sign-in provider's view of this user. */
    static final class ProviderProfile implements UserInfo {
        final String providerId;
        final String providerUid;
        final String email;
        final String displayName;
        final Uri photoUrl;

        ProviderProfile(String providerId, String providerUid, String email, String displayName, Uri photoUrl) {
            this.providerId = providerId;
            this.providerUid = providerUid;
            this.email = email;
            this.displayName = displayName;
            this.photoUrl = photoUrl;
        }

        @Override
        public String getUid() {
            return providerUid;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Uri getPhotoUrl() {
            return photoUrl;
        }

        @Override
        public String getEmail() {
            return email;
        }
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        synchronized (auth) {
            return email;
        }
    }

    @Override
    public String getDisplayName() {
        synchronized (auth) {
            return displayName;
        }
    }

    @Override
    public Uri getPhotoUrl() {
        synchronized (auth) {
            return photoUrl;
        }
    }

    public boolean isEmailVerified() {
        synchronized (auth) {
            return emailVerified;
        }
    }

    public List<? extends UserInfo> getProviderData() {
        synchronized (auth) {
            List<UserInfo> list = new ArrayList<>();
            list.add(new ProviderProfile("firebase", uid, email, displayName, photoUrl));
            list.addAll(providers);
            return Collections.unmodifiableList(list);
        }
    }

    /** A token for this user: the cached one while it has more than 5 minutes left, else (or if forced) a new one. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(auth.tokenFor(this, forceRefresh));
    }

    /** Records a verification code for this address; FirebaseAuth.applyActionCode(code) verifies it. */
    public Task<Void> sendEmailVerification() {
        auth.sendVerification(this);
        return Tasks.forResult(null);
    }
}
