// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication): an in-memory auth
// service. Users (by uid, email and provider identity), passwords, ID tokens and custom claims live in
// this process; the signed-in user's uid is kept in the app's SharedPreferences, as Firebase keeps its
// session on the device. Also carries the server-side (admin) calls that a backend makes:
// verifyIdToken, setCustomUserClaims, getUser, generateEmailVerificationLink.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final String PREFS = "com.google.firebase.auth.session";
    private static FirebaseAuth instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, FirebaseUser> usersByUid = new LinkedHashMap<>();
    private final Map<String, String> uidByEmail = new HashMap<>();
    private final Map<String, String> uidByProviderIdentity = new HashMap<>();
    private final Map<String, IssuedToken> tokens = new HashMap<>();
    private final Map<FirebaseUser, IssuedToken> lastToken = new HashMap<>();
    private final Map<String, String> verificationCodes = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private String sessionUidWithoutApp;
    private String languageCode;

    private static final class IssuedToken {
        final String token;
        final String uid;
        final long expiresAtSeconds;
        final GetTokenResult result;

        IssuedToken(String token, String uid, long expiresAtSeconds, GetTokenResult result) {
            this.token = token;
            this.uid = uid;
            this.expiresAtSeconds = expiresAtSeconds;
            this.result = result;
        }
    }

    private static final class SignInResult implements AuthResult {
        private final FirebaseUser user;

        SignInResult(FirebaseUser user) {
            this.user = user;
        }

        @Override
        public FirebaseUser getUser() {
            return user;
        }
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    // ---- client API ----

    public synchronized FirebaseUser getCurrentUser() {
        String uid = sessionUid();
        // Users are held only in memory while the uid is saved in preferences, so after a process
        // restart this gives null, whereas the SDK restores the signed-in user.
        return uid == null ? null : usersByUid.get(uid);
    }

    public void setLanguageCode(String languageCode) {
        // Stored but read by nothing here, whereas the SDK uses it to localize the e-mails and SMS
        // it sends.
        this.languageCode = languageCode;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        requireText(email);
        requireText(password);
        FirebaseUser user;
        synchronized (this) {
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                // Each failure in this class is a plain FirebaseAuthException with an error code,
                // whereas the SDK uses subclasses such as FirebaseAuthInvalidCredentialsException,
                // FirebaseAuthWeakPasswordException and FirebaseAuthUserCollisionException, so
                // instanceof checks on those subclasses do not match these.
                return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            }
            if (password.length() < 6) {
                return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]"));
            }
            if (uidByEmail.containsKey(key)) {
                return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
            user = newUser();
            user.email = email.trim();
            user.passwordSalt = randomString(8);
            user.passwordHash = hash(user.passwordSalt, password);
            user.providers.add(new FirebaseUser.ProviderProfile("password", user.email, user.email, null, null));
            uidByEmail.put(key, user.uid);
            signedIn(user, "password");
        }
        notifyListeners();
        // The task is already complete on return, whereas the SDK's task completes later, after a
        // network call.
        return Tasks.<AuthResult>forResult(new SignInResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        requireText(email);
        requireText(password);
        FirebaseUser user;
        synchronized (this) {
            String key = email.trim().toLowerCase(Locale.ROOT);
            if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
            }
            String uid = uidByEmail.get(key);
            user = uid == null ? null : usersByUid.get(uid);
            if (user == null) {
                return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                        "There is no user record corresponding to this identifier. The user may have been deleted."));
            }
            if (user.passwordHash == null || !user.passwordHash.equals(hash(user.passwordSalt, password))) {
                return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password."));
            }
            signedIn(user, "password");
        }
        notifyListeners();
        return Tasks.<AuthResult>forResult(new SignInResult(user));
    }

    /**
     * Signs in with a provider token. A JWT-shaped token (header.payload.signature) names the person
     * by its payload's "sub", "email", "name", "picture"; any other token string is itself the identity.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken != null && !credential.idToken.isEmpty() ? credential.idToken : credential.accessToken;
        // No signature, issuer or audience is checked here, whereas the service verifies the
        // provider token before signing in.
        JSONObject claims = jwtPayload(token);
        String sub = claims != null ? claims.optString("sub", token) : token;
        String email = claims != null && claims.has("email") ? claims.optString("email") : null;
        String name = claims != null && claims.has("name") ? claims.optString("name") : null;
        String picture = claims != null && claims.has("picture") ? claims.optString("picture") : null;
        FirebaseUser user;
        synchronized (this) {
            String identity = credential.provider + ":" + sub;
            String uid = uidByProviderIdentity.get(identity);
            if (uid == null && email != null) {
                uid = uidByEmail.get(email.toLowerCase(Locale.ROOT));
                if (uid != null && !GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                    return Tasks.forException(new FirebaseAuthException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                            "An account already exists with the same email address but different sign-in credentials."
                                    + " Sign in using a provider associated with this email address."));
                }
            }
            user = uid == null ? null : usersByUid.get(uid);
            if (user == null) {
                user = newUser();
                user.email = email;
                user.displayName = name;
                user.photoUrl = picture == null ? null : Uri.parse(picture);
                if (email != null) {
                    uidByEmail.put(email.toLowerCase(Locale.ROOT), user.uid);
                }
            }
            if (uidByProviderIdentity.put(identity, user.uid) == null) {
                user.providers.add(new FirebaseUser.ProviderProfile(credential.provider, sub, email, name,
                        picture == null ? null : Uri.parse(picture)));
            }
            if (GoogleAuthProvider.PROVIDER_ID.equals(credential.provider) && email != null) {
                user.emailVerified = true; // the provider vouches for the address
            }
            signedIn(user, credential.provider);
        }
        notifyListeners();
        return Tasks.<AuthResult>forResult(new SignInResult(user));
    }

    /** Verifies the address whose verification code (sent by sendEmailVerification) this is. */
    public Task<Void> applyActionCode(String code) {
        synchronized (this) {
            String uid = verificationCodes.remove(code);
            FirebaseUser user = uid == null ? null : usersByUid.get(uid);
            if (user == null) {
                return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE",
                        "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used."));
            }
            user.emailVerified = true;
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        synchronized (this) {
            setSessionUid(null);
        }
        notifyListeners();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    // ---- admin (server-side) API, called by the backend stand-in ----

    /** The uid of a valid, unexpired ID token of an existing user; else null. */
    public synchronized String verifyIdToken(String idToken) {
        // The Admin SDK returns a FirebaseToken and throws FirebaseAuthException for a bad or
        // expired token; this gives the uid or null.
        IssuedToken t = idToken == null ? null : tokens.get(idToken);
        if (t == null || t.expiresAtSeconds <= nowSeconds() || !usersByUid.containsKey(t.uid)) {
            return null;
        }
        return t.uid;
    }

    /** Replaces the user's custom claims; tokens issued from now on (getIdToken(true)) carry them. */
    public synchronized void setCustomUserClaims(String uid, Map<String, Object> claims) {
        // The Admin SDK throws FirebaseAuthException for an unknown uid, not
        // IllegalArgumentException.
        FirebaseUser user = usersByUid.get(uid);
        if (user == null) {
            throw new IllegalArgumentException("No user record found for the provided user ID: " + uid);
        }
        user.customClaims = claims == null ? new HashMap<String, Object>() : new HashMap<>(claims);
    }

    public synchronized FirebaseUser getUser(String uid) {
        // The Admin SDK returns a UserRecord and throws FirebaseAuthException for an unknown uid,
        // where this gives null.
        return uid == null ? null : usersByUid.get(uid);
    }

    /** The link a verification e-mail to this address would carry; its oobCode goes to applyActionCode. */
    public synchronized String generateEmailVerificationLink(String email) {
        String uid = email == null ? null : uidByEmail.get(email.trim().toLowerCase(Locale.ROOT));
        if (uid == null) {
            throw new IllegalArgumentException("No user record found for the provided email: " + email);
        }
        // The Admin SDK returns a full URL with the project's domain and API key, not just this
        // path.
        return "/__/auth/action?mode=verifyEmail&oobCode=" + sendVerification(usersByUid.get(uid));
    }

    // ---- used by FirebaseUser ----

    synchronized GetTokenResult tokenFor(FirebaseUser user, boolean forceRefresh) {
        long now = nowSeconds();
        IssuedToken last = lastToken.get(user);
        if (!forceRefresh && last != null && last.expiresAtSeconds - now > 300) {
            return last.result;
        }
        Map<String, Object> claims = new HashMap<>(user.customClaims);
        claims.put("user_id", user.uid);
        claims.put("sub", user.uid);
        claims.put("auth_time", user.authTimeSeconds);
        claims.put("iat", now);
        claims.put("exp", now + TOKEN_LIFETIME_SECONDS);
        if (user.email != null) {
            claims.put("email", user.email);
            claims.put("email_verified", user.emailVerified);
        }
        Map<String, Object> firebase = new HashMap<>();
        firebase.put("sign_in_provider", user.lastSignInProvider);
        claims.put("firebase", firebase);
        // A random string rather than a signed JWT, so its claims cannot be read from it and only
        // verifyIdToken on this instance accepts it.
        String token = randomString(48);
        IssuedToken issued = new IssuedToken(token, user.uid, now + TOKEN_LIFETIME_SECONDS, new GetTokenResult(token, claims));
        tokens.put(token, issued);
        lastToken.put(user, issued);
        return issued.result;
    }

    synchronized String sendVerification(FirebaseUser user) {
        // No e-mail is sent and the code never expires, whereas the service mails a link whose
        // code lapses.
        String code = randomString(24);
        verificationCodes.put(code, user.uid);
        return code;
    }

    // ---- helpers ----

    private FirebaseUser newUser() {
        String uid;
        do {
            uid = randomString(28);
        } while (usersByUid.containsKey(uid));
        FirebaseUser user = new FirebaseUser(this, uid);
        usersByUid.put(uid, user);
        return user;
    }

    private void signedIn(FirebaseUser user, String provider) {
        user.lastSignInProvider = provider;
        user.authTimeSeconds = nowSeconds();
        setSessionUid(user.uid);
    }

    private void notifyListeners() {
        final List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AuthStateListener l : copy) {
                    l.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }

    private static SharedPreferences session() {
        try {
            return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private String sessionUid() {
        SharedPreferences prefs = session();
        return prefs != null ? prefs.getString("uid", null) : sessionUidWithoutApp;
    }

    private void setSessionUid(String uid) {
        SharedPreferences prefs = session();
        if (prefs != null) {
            prefs.edit().putString("uid", uid).commit();
        } else {
            sessionUidWithoutApp = uid;
        }
    }

    private static void requireText(String s) {
        if (s == null || s.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    private static JSONObject jwtPayload(String token) {
        String[] parts = token.split("\\.", -1); // an unsigned token ends in an empty signature part
        if (parts.length != 3) {
            return null;
        }
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
