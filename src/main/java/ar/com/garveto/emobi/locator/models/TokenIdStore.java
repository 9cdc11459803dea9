/*
 * Stores an access token id and its expiration time as strings in the private GestionTokenId
 * preference file and decides whether that token can still be used. isTokenValid needs both values
 * present, with the expiration in epoch seconds lying more than five minutes ahead.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;

public class TokenIdStore {// SP


    public TokenIdStore() {

    }

    private void putValue(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GestionTokenId", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as "error", the marker isTokenValid checks for.
     */
    private String getValue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("GestionTokenId", Context.MODE_PRIVATE);
        return prefs.getString(key, "error");
    }

    /**
     * Must be epoch seconds as a decimal string, because isTokenValid parses it with
     * Long.parseLong; a non-numeric value makes that call throw NumberFormatException.
     */
    public void setExpirationTimestamp(Context context, String value) {
        putValue(context, "ExpirationTimestamp", value);
    }

    public void setTokenId(Context context, String value) {
        putValue(context, "tokenId", value);
    }


    public Boolean isTokenValid(Context context) {
        if (getTokenId(context).equalsIgnoreCase("error")) {
            Log.d("GestionTokenId", "jsoni tokenId==error");
            return false;
        } else {
            String expirationTimestamp = getExpirationTimestamp(context);
            Long et;
            if (!expirationTimestamp.equalsIgnoreCase("error")) {
                Log.d("GestionTokenId", "jsoni tokenId!=error");
                et = Long.parseLong(expirationTimestamp);
                Log.d("GestionTokenId", "jsoni ET->" + expirationTimestamp);
                Log.d("GestionTokenId", "jsoni ETL->" + et);
                Date d = new Date();
                // current time in seconds
                d = new Date(d.getTime() / 1000);
                Log.d("GestionTokenId", "jsoni d.getTime()->" + d.getTime());
                // Valid only with more than 300 seconds left: an expiration 600 s ahead returns
                // true and logs 10 minutes, while 300 s or less returns false, and a past time
                // logs a negative count.
                if (et - d.getTime() > 300) {

                    Log.d("GestionTokenId", "jsoni Tiempo restante tokenId->" + ((et - d.getTime()) / 60) + " minutos");
                    return true;
                } else {
                    Log.d("GestionTokenId", "jsoni Tiempo restante tokenId-> VENCIDOOOOO " + ((et - d.getTime()) / 60) + " minutos");
                    return false;
                }
            } else {
                Log.d("GestionTokenId", "jsoni Tiempo restante tokenId-> NO HAY ALMACENADO");
                return false;
            }

        }
    }

    public String getExpirationTimestamp(Context context) {
        return getValue(context, "ExpirationTimestamp");
    }

    public String getTokenId(Context context) {
        return getValue(context, "tokenId");
    }
}
