// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi (Play services auth): the sign-in Intent
// opens the local SignInHubActivity stand-in, which answers RESULT_OK with the local test identity.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);

    PendingResult<Status> revokeAccess(GoogleApiClient client);

    /** The stand-in implementation behind Auth.GoogleSignInApi. */
    final class LocalGoogleSignInApi implements GoogleSignInApi {
        /** Sign-in status code for a cancelled sign-in (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
        static final int SIGN_IN_CANCELLED = 12501;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(client.getContext(), SignInHubActivity.class);
            Object options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
            if (options instanceof GoogleSignInOptions) {
                GoogleSignInOptions o = (GoogleSignInOptions) options;
                intent.putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, o.getServerClientId());
                intent.putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, o.isEmailRequested());
            }
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) return null;
            GoogleSignInAccount account = GoogleSignInAccount.readFrom(data);
            if (account == null) {
                return new GoogleSignInResult(null, new Status(data.getIntExtra(SignInHubActivity.EXTRA_STATUS_CODE, SIGN_IN_CANCELLED)));
            }
            return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // the stand-in keeps no Google session: the next sign-in Intent signs in again
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            // the stand-in keeps no Google session: the next sign-in Intent signs in again
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }
    }
}
