package ar.com.garveto.emobi.locator.models;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cached Firebase id token is reused only while more than 300 s of it remain. */
@RunWith(RobolectricTestRunner.class)
public class TokenIdStoreTest {

    @Test
    public void tokenIsValidOnlyWhileStoredAndMoreThanFiveMinutesAhead() {
        Context context = RuntimeEnvironment.getApplication();
        TokenIdStore store = new TokenIdStore();
        long now = System.currentTimeMillis() / 1000;

        assertFalse(store.isTokenValid(context));

        store.setTokenId(context, "token-1");
        assertFalse(store.isTokenValid(context));

        store.setExpirationTimestamp(context, String.valueOf(now + 3600));
        assertTrue(store.isTokenValid(context));

        store.setExpirationTimestamp(context, String.valueOf(now + 200));
        assertFalse(store.isTokenValid(context));
    }
}
