// Stand-in for com.google.firebase.auth.GetTokenResult (Firebase Authentication): an ID token and the
// claims it carries (standard ones and the custom claims set for the user). Timestamps are in seconds.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.Map;

public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = Collections.unmodifiableMap(claims);
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    public long getExpirationTimestamp() {
        return seconds("exp");
    }

    public long getAuthTimestamp() {
        return seconds("auth_time");
    }

    public long getIssuedAtTimestamp() {
        return seconds("iat");
    }

    private long seconds(String claim) {
        Object v = claims.get(claim);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
