// Stand-in for com.google.android.gms.safetynet.SafetyNetClient (Play services SafetyNet): reCAPTCHA is answered
// locally (no challenge, no network) with a fresh token bound to the site key; an empty site key fails with
// DEVELOPER_ERROR as the service would.
package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class SafetyNetClient {
    private static final SecureRandom RANDOM = new SecureRandom();

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR)));
        }
        byte[] nonce = new byte[24];
        RANDOM.nextBytes(nonce);
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String token = "local-recaptcha."
                + Base64.encodeToString(siteKey.getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(nonce, flags);
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(token));
    }
}
