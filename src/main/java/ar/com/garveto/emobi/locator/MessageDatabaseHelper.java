/*
 * Creates and upgrades a SQLite database holding a single Mensajes table with an autoincrement id,
 * an integer timestamp, and fourteen text columns.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDatabaseHelper extends SQLiteOpenHelper {


    String sqlCreateTable = "CREATE TABLE Mensajes (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "timestamp INTEGER," +
            "remitente TEXT," +
            "destino TEXT," +
            "mensaje TEXT," +
            "a TEXT," +
            "b TEXT," +
            "c TEXT," +
            "d TEXT," +
            "e TEXT," +
            "f TEXT," +
            "g TEXT," +
            "h TEXT," +
            "i TEXT," +
            "j TEXT" +
            ")";

    /**
     * Arguments go straight to SQLiteOpenHelper; onCreate runs on the first open, when the
     * database file doesn't exist yet.
     */
    public MessageDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(sqlCreateTable);
    }

    /**
     * Any version change drops the table and recreates it, so every stored row is lost on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Mensajes");
        db.execSQL(sqlCreateTable);
    }
}
