package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.util.Log;

/**
 * Process-wide in-memory copy of the group's FCM tokens (comma-joined), kept beside the
 * "tokensDelGrupo" value of the "GestionTokenFCM" preferences that its callers write.
 */
public class GroupTokenCache {

    private static GroupTokenCache instance;

    private String tokens = "";

    public static synchronized GroupTokenCache getInstance() {
        if (instance == null) {
            instance = new GroupTokenCache();
        }
        return instance;
    }

    public synchronized void saveTokens(Context context, String tokensCsv) {
        tokens = tokensCsv;
        Log.d("GroupTokenCache", "saveTokens:" + tokens);
    }
}
