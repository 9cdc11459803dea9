/*
 * Keeps an integer balance under "saldo" in the billetera preferences. add and subtract commit the
 * new balance and then post a StringPair on the default EventBus carrying the amount. add also
 * records that amount under notificarCSS, where getLastChange reads it until clearLastChange
 * resets it.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;

public class Wallet {

    /**
     * Read, modify and write with no range check: a balance of 10 minus 15 is stored as -5, and a
     * missing balance counts as 0.
     */
    private void subtractBalance(Context context, String nombre, Integer resta){
        Integer sal=readInt(context,nombre)-resta;
        SharedPreferences archivo = context.getSharedPreferences("billetera", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = archivo.edit();
        editor.putInt(nombre,sal);
        editor.commit();
    }

    private void addBalance(Context context, String nombre, Integer suma){
        Integer sal=readInt(context,nombre)+suma;
        SharedPreferences archivo = context.getSharedPreferences("billetera", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = archivo.edit();
        editor.putInt(nombre,sal);
        editor.commit();
    }

    private void writeString(Context context, String nombre, String valor){
        SharedPreferences archivo = context.getSharedPreferences("billetera", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = archivo.edit();
        editor.putString(nombre,valor);
        editor.commit();
    }

    private Integer readInt(Context context, String nombre){
        SharedPreferences archivo = context.getSharedPreferences("billetera", Context.MODE_PRIVATE);
        return archivo.getInt(nombre,0);
    }

    private String readString(Context context, String nombre){
        SharedPreferences archivo = context.getSharedPreferences("billetera", Context.MODE_PRIVATE);
        return archivo.getString(nombre,"error");
    }



    public void subtract(Context context, int restar){
        subtractBalance(context,"saldo",restar);

        // Posted after the commit, so a subscriber that reads getBalance sees the new value.
        EventBus.getDefault().post(new StringPair("CambioSaldoBajo", String.valueOf(restar)));
    }

    public void add(Context context, int sumar){
        addBalance(context,"saldo",sumar);
        // Keeps the last raised amount as text until clearLastChange. A second raise overwrites
        // it rather than adding to it.
        writeString(context,"notificarCSS", String.valueOf(sumar));

        EventBus.getDefault().post(new StringPair("CambioSaldoSubio", String.valueOf(sumar)));
    }

    /**
     * Returns 0 when no balance has been stored.
     */
    public int getBalance(Context context){
        return readInt(context,"saldo");
    }

    public String getLastChange(Context context){
        return readString(context,"notificarCSS");
    }

    public void clearLastChange(Context context){
        // "error" is also the missing-key default, so getLastChange returns "error" both after
        // clearing and before any raise.
        writeString(context,"notificarCSS","error");
    }


}
