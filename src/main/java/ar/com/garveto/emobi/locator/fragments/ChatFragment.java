/*
 * Shows a group chat kept in a per-user SQLite database, plays a sound for rows newer than a
 * stored mark, and sends new messages. loadMessages reads every row of Mensajes into PlaceRecord
 * items behind a ChatAdapter. It runs when the view is created, on each resume, and whenever a
 * local "intentChat" broadcast with emisor "nuevoMensaje" arrives. Sending builds a JSON payload
 * for FcmGroupSender, inserts the same text locally and fires that broadcast, so the list reloads
 * through the receiver. Lifecycle callbacks keep the "estoyEnChat" flag in the LOCATOR preferences
 * in step with visibility, and a ShowcaseView tour walks through the screen.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.ChatAdapter;
import ar.com.garveto.emobi.locator.MessageDatabaseHelper;
import ar.com.garveto.emobi.locator.models.FcmGroupSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PlaceRecord;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * Acts as the click listener for the send button, registered in onCreateView, and as the event
 * listener of the tour ShowcaseView, whose hide events drive onShowcaseViewDidHide.
 */
public class ChatFragment extends Fragment implements View.OnClickListener,OnShowcaseEventListener {
    /**
     * Index of the next tour step. showTour resets it to 0 and each hide advances it by one, so
     * hides after the fourth match no branch.
     */
    int tourStep=0;
    /**
     * Static, so it is shared by every ChatFragment instance; loadMessages and the scroll
     * runnables replace it with a new adapter over the current messages list.
     */
    private static ChatAdapter chatAdapter;
    /**
     * Replaced by a new list on each loadMessages call; the scroll runnables read whichever list
     * is current when they run.
     */
    ArrayList<PlaceRecord> messages;
    ListView eventsList;
    /**
     * Holds the latest player created in loadMessages. Each player is released either by its
     * completion listener or at once when a sound already played in the same pass.
     */
    MediaPlayer notificationSound=null;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it stays registered
     * while the fragment is paused or its view is destroyed; it passes getView(), which
     * loadMessages ignores when null.
     */
    private BroadcastReceiver receiver;
    EditText messageInput;
    /**
     * Does nothing when rootView is null, which is the case when the receiver or onResume call it
     * while no view exists.
     */
    private void loadMessages(View rootView){
        if(rootView!=null) {
            eventsList = (ListView) rootView.findViewById(R.id.eventsLV);
            messages = new ArrayList<>();
            // One database per user, named "DBChat_" plus the user id. onClick writes to the same
            // name, so the two must stay in sync.
            MessageDatabaseHelper dbHelper = new MessageDatabaseHelper(getActivity(), "DBChat_" + UserPrefs.getInstance().getUserId(getActivity()), null, 1);
            SQLiteDatabase myDB = dbHelper.getWritableDatabase();
            if (myDB != null) {
                // Reads every row. Column 1 is parsed as a long and compared with the ultimoChat
                // mark, and column 2 is compared with the user id as the sender.
                Cursor cursor = myDB.rawQuery(" SELECT * FROM Mensajes WHERE 1 ", null);
                LocatorDataStore helper=new LocatorDataStore();
                if (cursor.moveToFirst()) {
                    messages.clear();
                    if(chatAdapter!=null) {
                        chatAdapter.notifyDataSetChanged();
                    }
                    // Set after the first sound in this pass, so a batch of new rows plays at most
                    // one notification.
                    Boolean yaSono=false;
                    do {
                        String lol="chatDB ->";
                        lol+="0->"+cursor.getString(0)+" ";
                        lol+="1->"+cursor.getString(1)+" ";
                        lol+="2->"+cursor.getString(2)+" ";
                        lol+="3->"+cursor.getString(3)+" ";
                        lol+="4->"+cursor.getString(4)+" ";
                        Log.d(this.getClass().getSimpleName(),lol);
                        String nombre="-";
                        String dato=cursor.getString(2);
                        // The display name is resolved in order: the own id gives the stored
                        // username; otherwise readName, then leerUsername, each treated as failed
                        // when it returns "error". If both fail, the name stays "-".
                        if(UserPrefs.getInstance().getUserId(getActivity()).equalsIgnoreCase(cursor.getString(2)))
                        {
                            nombre= UserPrefs.getInstance().getUsername(getActivity());
                        } else {
                            String name=helper.readName(getActivity(),cursor.getString(2));
                            if(name.equalsIgnoreCase("error")) {
                                String username=helper.leerUsername(getActivity() ,cursor.getString(2));
                                if(username.equalsIgnoreCase("error")) {
                                    nombre="-";
                                } else {
                                    nombre=  username;
                                }
                            } else {
                                nombre=name;
                            }
                        }
                        // The sender id from column 2 is passed twice, along with the resolved
                        // name, column 1 and column 4; the other arguments are fixed strings.
                        messages.add(new PlaceRecord(dato,"1","2","3","4",nombre,cursor.getString(2),cursor.getString(1),"upd",cursor.getString(4),"b","c","d","e","f","g","h","i","j"));

                        if (getActivity() == null) {
                            Log.d(this.getClass().getSimpleName(), "getActivity()" + "==null");
                        } else {
                            // CADA VEZ QUE RECIBO UN MENSAJE DE CHAT LO COMPARO CON MI VALOR ACTUAL DEL ULTIMO CHAT PARA SABER SI ES NUEVO
                            // SI ES NUEVO.. HAGO UN SONIDITO AVISANDO QUE LLEGO UN MENSAJITO
                            SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                            // Read again for every row. apply() updates the in-memory preferences
                            // at once, so a later row is compared with the mark written for an
                            // earlier one. Example: mark 100 and rows 150 then 120 give one sound,
                            // the mark becomes 150, and row 120 is treated as old.
                            String ultimochat = prefs.getString("ultimoChat", "0");
                            Long ultimo=Long.valueOf(ultimochat);
                            // Strict comparison, so a row whose column 1 equals the mark counts as
                            // already seen.
                            if (Long.valueOf(cursor.getString(1)) > ultimo) {
                                notificationSound = MediaPlayer.create(getActivity(), R.raw.noti);
                                if(notificationSound==null) {
                                    Log.d(this.getClass().getSimpleName(),"chatDB mp null");
                                } else {
                                    // Only the first new row in this pass plays. Each later player
                                    // is released without being started.
                                    if(!yaSono){
                                        notificationSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                // Frees the player when playback ends, since the
                                                // field is overwritten by the next new row.
                                                mp.release();
                                            }
                                        });
                                        notificationSound.start();
                                        yaSono=true;
                                    } else {
                                        notificationSound.release();
                                    }

                                }
                                Log.d(this.getClass().getSimpleName(), "chatDB mensaje:" + cursor.getString(1) + " mayor que " + ultimochat+" NUEVO UT");
                                SharedPreferences.Editor editor = prefs.edit();
                                // Advances the mark to this row, so the next load does not sound
                                // again for it.
                                editor.putString("ultimoChat", cursor.getString(1));
                                editor.apply();
                            } else {
                                Log.d(this.getClass().getSimpleName(), "chatDB mensaje:" + cursor.getString(1) + " menor que " + ultimochat+" NO HAGO NADA");

                            }

                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();
                myDB.close();
                // When the fragment is not attached, the list is still built but the ListView
                // keeps its previous adapter.
                if(!isAdded()){
                    Log.d(this.getClass().getSimpleName(),"chatDB ::::::::>>> isAdded()==false");
                } else {
                    // getActivity() is non-null here because isAdded() is true.
                    chatAdapter = new ChatAdapter(messages, getActivity().getApplicationContext(), getFragmentManager());
                    eventsList.setAdapter(chatAdapter);
                    eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            PlaceRecord placeRecord = messages.get(position);
                        }
                    });
                }
                // Runs even when the fragment is not added. scrollToBottom returns when getView()
                // is null, which includes the call made during onCreateView.
                scrollToBottom();
            }

        }
    }

    /**
     * Posts to the ListView so the selection happens after the pending layout pass, when the new
     * adapter's rows exist.
     */
    private void scrollToBottom() {
        if(getView()!=null) {
            View rootView;
            rootView = getView();
            eventsList = (ListView) rootView.findViewById(R.id.eventsLV);
            eventsList.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    if(isAdded()){
                        // A fresh adapter is built only to count messages. The ListView keeps the
                        // adapter set in loadMessages, so the last index is the list size minus
                        // one: 12 messages select row 11.
                        chatAdapter = new ChatAdapter(messages, getActivity().getApplicationContext(), getFragmentManager());
                        eventsList.setSelection(chatAdapter.getCount() - 1);
                        Log.d("ChatFragment", "scrollMyListViewToBottom");
                    }

                }
            });
        }

    }

    /**
     * Same scroll as scrollToBottom, but it takes the inflated view directly because getView() is
     * still null inside onCreateView, where this is called.
     */
    private void scrollToBottomAfterLayout(View rootView) {
        eventsList = (ListView) rootView.findViewById(R.id.eventsLV);
        eventsList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                if(isAdded()){
                    chatAdapter = new ChatAdapter(messages, getActivity().getApplicationContext(), getFragmentManager());
                    eventsList.setSelection(chatAdapter.getCount() - 1);
                    Log.d("ChatFragment", "crollMyListViewToBottomV");
                }

            }
        });
    }

    /**
     * The first card has no target. onShowcaseViewDidHide then moves this same view through the
     * later steps.
     */
    private void showTour(View rootView) {
        // Restarting at 0 lets the help button replay the tour from the beginning.
        tourStep=0;
        ShowcaseView.Builder mShowcaseFragment = new ShowcaseView.Builder(getActivity());
        mShowcaseFragment.setStyle(R.style.CustomShowcaseTheme3);
        mShowcaseFragment.setContentTitle(getString(R.string.tour_chat_t00));
        mShowcaseFragment.setContentText(getString(R.string.tour_chat_00));
        mShowcaseFragment.setShowcaseEventListener(this);
        ShowcaseView showCase = mShowcaseFragment.build();
        showCase.setGravity(Gravity.TOP);
    }

    /**
     * Public no-argument constructor, which the framework needs when it recreates the fragment.
     */
    public ChatFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the chat as open before the view exists. onPause, onStop, onDestroyView and
        // onDestroy set it back to false, and onResume sets it to true.
        SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estoyEnChat", true);
        editor.apply();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("ChatFragment", "chatDB ->onReceive");
                // Only intents whose emisor is "nuevoMensaje" trigger a reload; others sent on the
                // same action are ignored.
                if (intent.hasExtra("emisor")) {
                    Log.d("ChatFragment", "MapFragment Refrescar onReceive");

                    if (intent.getStringExtra("emisor").equalsIgnoreCase("nuevoMensaje")) {
                        Log.d("ChatFragment", "chatDB ->emisor->nuevoMensaje");
                        loadMessages(getView());
                    }
                }
            }
        };
        // Registered on LocalBroadcastManager, so only in-process broadcasts sent through it reach
        // this receiver, such as the one in onClick.
        LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(receiver,
                new IntentFilter("intentChat"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.getContext());
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        messageInput = (EditText) rootView.findViewById(R.id.mensajeChat);
        FloatingActionButton fab = rootView.findViewById(R.id.ayudaHF);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTour(getView());
                Log.d("ChatFragment", "Ayuda");
            }
        });
        // First load. Its own scroll call does nothing here because getView() is still null, so
        // scrollToBottomAfterLayout below handles the initial scroll.
        loadMessages(rootView);
        SharedPreferences prefs=this.getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Records "chat" as the current screen in the LOCATOR preferences.
        editor.putString("pantallaActual", "chat");
        editor.apply();
        // Routes the send button to onClick below.
        rootView.findViewById(R.id.button_enviar).setOnClickListener(this);
        ListView lv = (ListView) rootView.findViewById(R.id.eventsLV);
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.kiki);
        scrollToBottomAfterLayout(rootView);
        return rootView;
    }
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d(this.getClass().getSimpleName(),"onDestroy()");
        // Unregistered here rather than in onDestroyView, matching onCreate, so the receiver spans
        // the whole fragment lifetime.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estoyEnChat",false);
        editor.apply();
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        Log.d(this.getClass().getSimpleName(),"onDestroyView()");
        SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estoyEnChat",false);
        editor.apply();
    }
    @Override
    public void onDetach(){
        super.onDetach();
        Log.d(this.getClass().getSimpleName(),"onDetach()");

    }
    @Override
    public void onPause(){
        super.onPause();
        Log.d(this.getClass().getSimpleName(),"onPause()");
        // The flag is cleared whenever the fragment leaves the foreground and is restored in
        // onResume.
        SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estoyEnChat",false);
        editor.apply();

    }
    @Override
    public void onResume(){
        super.onResume();

        Log.d(this.getClass().getSimpleName(),"onResume()");
        SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estoyEnChat",true);
        editor.apply();
        // Reloads so rows written while paused appear. On first display this runs right after the
        // load in onCreateView.
        loadMessages(getView());

    }
@Override
public void onStart(){
        super.onStart();
    Log.d(this.getClass().getSimpleName(),"onStart()");

    }
    @Override
    public void onStop(){
        super.onStop();
        Log.d(this.getClass().getSimpleName(),"onStop()");
        SharedPreferences prefs = getActivity().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("estoyEnChat",false);
        editor.apply();

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                Log.d(this.getClass().getSimpleName(),"button_add");
                break;

            case R.id.button_enviar:
                String mensaje=messageInput.getText().toString();
                Log.d(this.getClass().getSimpleName(),"Mensaje:"+mensaje);
                // An empty field sends nothing. Whitespace-only text still counts as a message.
                if(mensaje.length()>0) {
                    Log.d(this.getClass().getSimpleName(),"Mensaje OK:"+mensaje);
                    // Milliseconds since the epoch, used both as the JSON "c" value and as the
                    // local row's timestamp.
                    String time=String.valueOf(new Date().getTime());
                    JSONObject jsonData = new JSONObject();
                    try {
                        // mensaje de chat grupal: usa subtipo=99
                        jsonData.put("subtipo", "99");
                        jsonData.put("mitoken",new FcmTokenManager2().getPref(getActivity().getApplicationContext(),"tokenActual"));
                        jsonData.put("username", UserPrefs.getInstance().getUsername(getActivity().getApplicationContext()));
                        jsonData.put("m", mensaje);
                        jsonData.put("c", time);

                    } catch (JSONException e) {
                        // If a put throws, the trace is printed and the object is still sent with
                        // the keys added before the failure.
                        e.printStackTrace();
                    }


                    FcmGroupSender grupo=new FcmGroupSender();
                    // Sends the serialized JSON through FcmGroupSender; nothing here checks a
                    // result before the local insert.
                    grupo.sendToGroup(getActivity().getApplicationContext(),jsonData.toString());

                    if(this.getContext().getApplicationContext()!=null){
                        SharedPreferences prefs=this.getContext().getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // usa_chat is stored as the long 1. commit() writes synchronously, unlike
                        // the apply() calls elsewhere.
                        editor.putLong("usa_chat", 1);
                        editor.commit();
                    }

                    MessageDatabaseHelper dbHelper = new MessageDatabaseHelper(getActivity().getApplicationContext(), "DBChat_"+ UserPrefs.getInstance().getUserId(getActivity().getApplicationContext()), null, 1);
                    SQLiteDatabase myDB = dbHelper.getWritableDatabase();
                    if (myDB != null) {
                        //timestamp,remitente,destino,mensaje,a,b,c,d,e,f,g,h,i,j
                        myDB.execSQL("INSERT INTO Mensajes (timestamp,remitente,destino,mensaje,a,b,c,d,e,f,g,h,i,j) VALUES (" + time + ",?,'',?,'','','','','','','','','','')", new Object[]{UserPrefs.getInstance().getUserId(getActivity().getApplicationContext()), mensaje});
                        myDB.close();
                        // The receiver from onCreate reloads the list from the database, including
                        // this row. That reload compares the row's timestamp with ultimoChat like
                        // any other row.
                        Intent intent = new Intent("intentChat");
                        intent.putExtra("emisor", "nuevoMensaje");
                        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
                    }
                    // Cleared only after a non-empty send.
                    messageInput.setText("");
                }
              break;
        }
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d(this.getClass().getSimpleName(),"onShowcaseViewDidHide");
        Log.d(this.getClass().getSimpleName(),"paso:"+tourStep);
        // Each hide shows the next card on the same ShowcaseView: step 0 targets the message
        // input, 1 the send button and 2 the help button, while 3 removes its child views.
        if(tourStep==0) {
            showcaseView.setContentTitle(getString(R.string.tour_chat_t0));
            showcaseView.setGravity(Gravity.TOP);
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_chat_0));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.mensajeChat)));
            showcaseView.show();
        }
        if(tourStep==1) {
            showcaseView.setContentTitle(getString(R.string.tour_chat_t1));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_chat_1));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.button_enviar)));
            showcaseView.show();
        }
        if(tourStep==2) {
            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(getView().findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }

        if(tourStep==3) {
            showcaseView.removeAllViews();
        }
        // Incremented after the branches, so the next hide runs the following step.
        tourStep++;

    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }
}
