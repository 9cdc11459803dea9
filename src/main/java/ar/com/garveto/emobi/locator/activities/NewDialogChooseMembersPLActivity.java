/*
 * Shows the active group's members other than the current user as a checkable list, and turns the
 * ticked ones into a chat room avatar before opening the messages screen. loadMembers builds one
 * Record per member code and binds it to a shared adapter; tapping a row opens that member's edit
 * screen. On createChatRoom, onClick counts ticked rows, stores a single or tiled avatar under the
 * active room name, and renames the room to a group room when every listed member is ticked.
 * onCreate clears the active room before loading. Between onStart and onStop a member-change event
 * reloads the list, or closes the dialog when no group is active.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.ChooseMemberAdapter;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.Record;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewDialogChooseMembersPLActivity extends AppCompatActivity implements View.OnClickListener {

    ListView membersList;
    /**
     * Static, so it is shared by every instance of this activity; loadMembers replaces it, and
     * onClick and onMessageEvent read whichever adapter was bound last.
     */
    private static ChooseMemberAdapter membersAdapter;
    /**
     * Item clicks index this list by row position, so it must hold the same entries in the same
     * order as the adapter's data.
     */
    ArrayList<Record> members;

    // Tiles up to four bitmaps into a 2x2 grid sized from the first one
    private Bitmap combineBitmaps(Bitmap[] bitmapList) {

        // Stays null when the array is null or its first avatar is missing, and the caller then
        // shows and saves nothing.
        Bitmap combinedBitmap = null;
        if (bitmapList != null) {
            if (bitmapList[0] != null) {
                combinedBitmap = Bitmap.createBitmap(bitmapList[0].getWidth() * 2,
                        bitmapList[0].getHeight() * 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(combinedBitmap);
                Paint paint = new Paint();
                // Index i is drawn at column i % 2 and row i / 2. With 64x64 avatars the canvas is
                // 128x128 and index 3 lands at (64, 64). An avatar still loading is left blank.
                for (int i = 0; i < bitmapList.length; i++) {
                    if (bitmapList[i] != null) canvas.drawBitmap(
                            bitmapList[i], bitmapList[i].getWidth() * (i % 2),
                            bitmapList[i].getHeight() * (i / 2), paint);
                }
            }
        }
        return combinedBitmap;
    }

    /**
     * Must run after setContentView, since it looks up R.id.list and sets a new adapter and click
     * listener on it each time it is called.
     */
    void loadMembers() {
        members = new ArrayList<>();
        Log.d("NewDialogChooseMembers", "ingresarCodigo inicio ConfirmacionPLActivity");
        LocatorDataStore almacenamientoLocal = new LocatorDataStore();

        String pCNombreGrupoActivo = almacenamientoLocal.leerComun(getApplicationContext(), "grupoActivo");
        GroupStore db_grupos = new GroupStore();
        db_grupos.getGroupName(getApplicationContext(), pCNombreGrupoActivo);
        String pListaSeparadaComasMiembros = db_grupos.getMembers(getApplicationContext(), pCNombreGrupoActivo);

        Log.d("NewDialogChooseMembers", " ingresarCodigo ListaSeparadaComasMiembros->"
                + pListaSeparadaComasMiembros);

        membersList = (ListView) findViewById(R.id.list);
        members.clear();

        //PopulateList
        PreferencesStore pstore = new PreferencesStore();
        // With members "u1,u2,u3" and current user u2, records are added for u1 and u3 only. An
        // empty member string splits into one empty code, which is added unless the user id is
        // also empty.
        for (Integer i = 0; i < pListaSeparadaComasMiembros.split(",").length; i++) {
            String vUser = pListaSeparadaComasMiembros.split(",")[i];
            // The match ignores case, so "ABC" and "abc" both count as the current user and are
            // left out.
            if (!UserPrefs.getInstance().getUserId(getApplicationContext()).equalsIgnoreCase(vUser)) {
                Log.d("NewDialogChooseMembers", " ingresarCodigo i:" + i.toString() + "->" + vUser);
                String userCode = vUser;
                String userName = pstore.getName(getApplicationContext(), vUser);
                String userEmail = pstore.getEmail(getApplicationContext(), vUser);
                Log.d("NewDialogChooseMembers", " ingresarCodigo i:" + i.toString() + "->" + userCode + "   " + userEmail + "   " + userName);
                // Only code, name and email come from the stores; every other field holds a fixed
                // literal.
                members.add(new Record(
                        userCode, userName, "userGroup", "userType", "userSubType", userEmail,
                        "userKey", "created", "updated", "a",
                        "b", "c", "d", "e", "f", "g",
                        "h", "i", "j")); // cargamos la lista.
            }
        }

        membersAdapter = new ChooseMemberAdapter(members, getApplicationContext());
        membersList.setAdapter(membersAdapter);


        // Define list's action for members
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Record constante = members.get(position);
                Intent memProf = new Intent(getApplicationContext(), EditMemberPLActivity.class);

                memProf.putExtra("usuario", constante.getCode());
                // CLEAR_TOP with SINGLE_TOP reuses an EditMemberPLActivity already in the stack
                // instead of stacking a new one.
                memProf.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(memProf);
            }
        });
    }

    /**
     * Only createChatRoom is handled. Checkbox state is read from a row the adapter binds for each
     * member, so rows scrolled off screen count too. With nothing checked, nothing happens and the
     * dialog stays open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.createChatRoom) {
            PreferencesStore preferences = new PreferencesStore();
            String sala = preferences.getComun(getApplicationContext(), "salaActiva");
            Log.d("elegirM", "onClick SALA ACTIVA OK->" + sala);
            Intent mainActivity = new Intent(getApplicationContext(), MessagesActivity.class);
            // Needed because the activity is started from the application context, which has no
            // task of its own.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d("elegirM", "count->" + membersList.getCount());
            ImageCache imageCache = new ImageCache();


            // First pass only counts ticked rows, so the array for the tiled avatar can be sized
            // exactly before the second pass fills it.
            int checked = 0;
            for (int i = 0; i < membersList.getCount(); i++) {
                View row = membersAdapter.getView(i, null, membersList);
                CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
                if (checkBox.isChecked()) {
                    Log.d("elegirM", i + ")name--->" + ((TextView) row.findViewById(R.id.name))
                            .getText());
                    checked++;
                }
            }


            Log.d("elegirM", "chequeados--->" + checked);
            if (checked > 0) {
                // One ticked member: that avatar alone is shown in imageView11 and saved as the
                // room image.
                if (checked == 1) {
                    for (int i = 0; i < membersList.getCount(); i++) {
                        View row = membersAdapter.getView(i, null, membersList);
                        CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
                        if (checkBox.isChecked()) {
                            Bitmap avatar = imageCache.drawableToBitmap(((ImageView) row.findViewById(R.id.item_info)).getDrawable());
                            ((ImageView) findViewById(R.id.imageView11)).setImageBitmap(avatar);
                            imageCache.saveBitmap(getApplicationContext(), avatar, sala + ".jpg");
                        }
                    }
                } else {
                    // Avatars fill the array in list order. With ticks at positions 0, 2 and 5,
                    // they land in slots 0, 1 and 2 and become the top-left, top-right and
                    // bottom-left tiles, with the bottom-right cell left blank.
                    Bitmap[] bitmaps = new Bitmap[checked];
                    int indx = 0;
                    for (int i = 0; i < membersList.getCount(); i++) {
                        View row = membersAdapter.getView(i, null, membersList);
                        CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox);
                        if (checkBox.isChecked()) {
                            Log.d("elegirM", i + ")sacando de listview name--->" +
                                    ((TextView) row.findViewById(R.id.name)).getText());
                            Bitmap avatar = imageCache.drawableToBitmap(((ImageView) row.findViewById(R.id.item_info)).getDrawable());
                            bitmaps[indx] = avatar;
                            indx++;
                        }
                    }
                    Bitmap resultado = combineBitmaps(bitmaps);
                    // Null when the first ticked row yields no bitmap; nothing is shown or saved
                    // then.
                    if (resultado != null) {
                        ((ImageView) findViewById(R.id.imageView11)).setImageBitmap(resultado);
                        imageCache.saveBitmap(getApplicationContext(), resultado, sala + ".jpg");
                    }
                }
                // When every listed member is ticked, the room becomes the whole group's room,
                // e.g. group "familia" gives "sala__familia__grupo". The avatar above was already
                // saved under the previous room name.
                if (membersList.getCount() == checked) {
                    String currentGroup = preferences.getGrupoActivo(getApplicationContext());
                    preferences.putComun(getApplicationContext(), "salaActiva", "sala__" + currentGroup + "__grupo");
                }
                startActivitySafely(getApplicationContext(),mainActivity);
                // Closes the dialog once the messages screen has been started.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_membersokplelegir);
        // Touching outside the dialog window closes it without creating a room.
        this.setFinishOnTouchOutside(true);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        PreferencesStore preferences = new PreferencesStore();
        // Clears the active room before the list loads, so a value left from an earlier dialog
        // does not carry over.
        preferences.putComun(getApplicationContext(), "salaActiva", "");
        loadMembers();
        findViewById(R.id.createChatRoom).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop confine event delivery to the time the
        // dialog is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread, so it can change the list and adapter directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair string) {
        if (string.second.equalsIgnoreCase("operacionConMiembroRealizadaLocalmente")) {
            members.clear();
            LocatorDataStore daoLocal = new LocatorDataStore();
            String currentGroup = daoLocal.leerComun(getApplicationContext(), "grupoActivo");
            // "error" from the store means there is no active group, so the dialog closes instead
            // of reloading.
            if (currentGroup.equalsIgnoreCase("error")) {
                finish();
            } else {
                // loadMembers then builds a fresh list and a new adapter, replacing the one
                // notified here.
                membersAdapter.notifyDataSetChanged();
                loadMembers();
            }
        }
    }

    /**
     * Ignores a null intent. Otherwise it starts the activity from the given context, which, if it
     * is the application context, needs FLAG_ACTIVITY_NEW_TASK on the intent.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        context.startActivity(intent);
    }
}
