/*
 * Renders each MapItem as a row_item_map row showing the member's name, type, picture, battery
 * level, a status icon, pin and follow toggles and a chat button, and turns taps on those views
 * into app actions. getView combines the item's state and extra codes with per-member values read
 * from PreferencesStore (classification, event time, battery, follow value) and the shared pin
 * value. From these it chooses icons, visibility and the text of an explanatory line. Every
 * clickable child gets the row position as its tag. onClick reads that tag back and then does one
 * of three things: posts a StringPair on the default EventBus, writes the pin or follow setting
 * through LocatorDataStore and refreshes the list, or opens MessagesActivity.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import ar.com.garveto.emobi.locator.activities.MessagesActivity;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.MapItem;
import ar.com.garveto.emobi.locator.models.MessageStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.ImageCache;

import com.safedk.android.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MapItemAdapter extends ArrayAdapter<MapItem> implements View.OnClickListener {

    public MapItemAdapter(ArrayList<MapItem> data, Context context, FragmentManager fragment_Manager) {
        super(context, R.layout.row_item_map, data);
    }

    /**
     * Ten child views of one map row, found once at inflation and reused through the row view's
     * tag.
     */
    private static class MapRowHolder {
        TextView nameText;
        TextView typeText;
        TextView versionText;
        TextView extraText;
        ImageView infoImage;
        ImageView estadoImage;
        ImageView condicionImage;
        ImageView pinImage;
        ImageView verImage;
        ImageView configurarImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        MapItem dataModel = getItem(position);

        // Debug output of the name and of the extra and state codes that drive the layout choices
        // below.
        Log.d( "customAdapterMapPL" ," xxdd name: -->" + dataModel.getName());
        Log.d( "customAdapterMapPL" ," xxdd f: -->" + dataModel.getExtra() );
        Log.d( "customAdapterMapPL" ," xxdd e: -->" + dataModel.getState());

        // Check if an existing view is being reused, otherwise inflate the view
        MapRowHolder viewHolder; // view lookup cache stored in tag

        // New row: besides caching the child views, this branch runs a first pass of the state,
        // extra and classification rules. The pass after the if/else repeats those rules for every
        // row, so its visibility choices are the ones the row finally shows.
        if (convertView == null) {
            viewHolder = new MapRowHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_map, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionText = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoImage = (ImageView) convertView.findViewById(R.id.item_info);
            viewHolder.estadoImage = (ImageView) convertView.findViewById(R.id.item_estado);
            viewHolder.condicionImage = (ImageView) convertView.findViewById(R.id.item_condicion);
            viewHolder.pinImage = (ImageView) convertView.findViewById(R.id.item_pin);
            viewHolder.verImage = (ImageView) convertView.findViewById(R.id.item_ver);
            viewHolder.configurarImage = (ImageView) convertView.findViewById(R.id.item_configurar);
            viewHolder.extraText = (TextView) convertView.findViewById(R.id.extra);

            //aqui poner el estate e y f.
            Log.d( "customAdapterMapPL" ," quevieneenlaf -->" + dataModel.getExtra() );

            // State 1, 2 or 3 hides the battery text and icon and shows the extra code itself as
            // the text line. In the recycled branch and in the final pass, only states 1 and 2 do
            // this.
            if ((dataModel.getState().equalsIgnoreCase( "1" )) ||
                    (dataModel.getState().equalsIgnoreCase( "2" )) ||
                    (dataModel.getState().equalsIgnoreCase( "3" ))) {
                viewHolder.versionText.setVisibility(View.INVISIBLE);
                viewHolder.configurarImage.setVisibility(View.INVISIBLE);
                viewHolder.extraText.setVisibility(View.VISIBLE);
                viewHolder.extraText.setText( dataModel.getExtra() );
            } else {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.configurarImage.setVisibility(View.VISIBLE);
                viewHolder.extraText.setVisibility( View.GONE );
            }

            // Extra f runs after the state check and overrides it: the battery views come back and
            // the text line is hidden and emptied.
            if ( dataModel.getExtra().equalsIgnoreCase( "f" ))
            {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.configurarImage.setVisibility(View.VISIBLE);
                viewHolder.extraText.setVisibility( View.GONE );
                viewHolder.extraText.setText( "" );
            }

            // Extra e keeps the battery views and shows a parked-since line built from the event
            // time stored for this member key.
            if ( dataModel.getExtra().equalsIgnoreCase( "e" ))
            {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.configurarImage.setVisibility(View.VISIBLE);
                viewHolder.extraText.setVisibility( View.VISIBLE );
                PreferencesStore preferencesStore = new PreferencesStore();
                String cuando = preferencesStore.getEventoFechaHora( this.getContext() , dataModel.getKey());
                // Only the first two colon-separated pieces are kept, so a value ending in
                // 10:25:40 is cut to end in 10:25. The stored value must contain at least one
                // colon, or cualdia[1] is out of range.
                String[] cualdia = cuando.split(":");
                cuando = cualdia[0]+ ":" + cualdia[1];
                cuando = this.getContext().getString(R.string.Parked_since )+ " " + cuando;
                viewHolder.extraText.setText( cuando );
            }

            PreferencesStore preferencesStore = new PreferencesStore();

            // clasificacion 400, 900 or 1000: the member has to open the app again to reconnect
            Boolean componerMensaje = false;

            // The classification is read again for each of these tests; a match on any of 400, 900
            // or 1000 sets componerMensaje.
            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "400" )))
            {
                componerMensaje = true;
            }

            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "900" )))
            {
                componerMensaje = true;
            }

            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "1000" )))
            {
                componerMensaje = true;
            }

            // Classification 300 is tested before the flag, so the uninstalled message takes
            // priority. The reconnect message appears only for 400, 900 or 1000.
            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "300" )))
            {
                viewHolder.extraText.setVisibility( View.VISIBLE );
                String mensaje = this.getContext().getString(R.string.app_uninstalled);
                viewHolder.extraText.setText(mensaje);
            } else {
                if ( componerMensaje)
                {
                    viewHolder.extraText.setVisibility( View.VISIBLE );
                    String mensaje = this.getContext().getString(R.string.must_open_app_to_reconnect);
                    viewHolder.extraText.setText(mensaje);
                }

            }

            // The holder is attached only after the first pass, so later binds of this view take
            // the else branch.
            convertView.setTag(viewHolder);
        } else {
            // Recycled row: this branch runs the same rules, except that state 3 no longer hides
            // the battery views.
            viewHolder = (MapRowHolder) convertView.getTag();

            //aqui poner el estate e y f.
            Log.d( "customAdapterMapPL" ," quevieneenlaf -->" + dataModel.getExtra() );
            if ((dataModel.getState().equalsIgnoreCase( "1" )) ||
                    (dataModel.getState().equalsIgnoreCase( "2" ))){
                viewHolder.versionText.setVisibility(View.INVISIBLE);
                viewHolder.configurarImage.setVisibility(View.INVISIBLE);
                viewHolder.extraText.setVisibility(View.VISIBLE);
                viewHolder.extraText.setText( dataModel.getExtra() );
            } else {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.configurarImage.setVisibility(View.VISIBLE);
                viewHolder.extraText.setVisibility( View.GONE );
            }

            if ( dataModel.getExtra().equalsIgnoreCase( "f" ))
            {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.configurarImage.setVisibility(View.VISIBLE);
                viewHolder.extraText.setVisibility( View.GONE );
                viewHolder.extraText.setText( "" );
            }

            if ( dataModel.getExtra().equalsIgnoreCase( "e" ))
            {
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.configurarImage.setVisibility(View.VISIBLE);
                viewHolder.extraText.setVisibility( View.VISIBLE );
                PreferencesStore preferencesStore = new PreferencesStore();
                String cuando = preferencesStore.getEventoFechaHora( this.getContext() , dataModel.getKey());
                String[] cualdia = cuando.split(":");
                cuando = cualdia[0]+ ":" + cualdia[1];
                cuando = this.getContext().getString(R.string.Parked_since )+ " " + cuando;
                viewHolder.extraText.setText( cuando );
            }

            PreferencesStore preferencesStore = new PreferencesStore();

            Boolean componerMensaje = false;

            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "400" )))
            {
                componerMensaje = true;
            }

            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "900" )))
            {
                componerMensaje = true;
            }

            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "1000" )))
            {
                componerMensaje = true;
            }

            if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "300" )))
            {
                String mensaje = this.getContext().getString(R.string.app_uninstalled);
                viewHolder.extraText.setVisibility( View.VISIBLE );
                viewHolder.extraText.setText(mensaje );
            } else {
                if ( componerMensaje)
                {
                    String mensaje = this.getContext().getString(R.string.must_open_app_to_reconnect);
                    viewHolder.extraText.setVisibility( View.VISIBLE );
                    viewHolder.extraText.setText(mensaje);
                }

            }
        }

        // From here on, the code runs for every row, new or recycled, and sets the visibilities
        // again.
        PreferencesStore preferencesStore = new PreferencesStore();
        String avatarId = preferencesStore.getAvatar(this.getContext(), dataModel.getAvatarKey());
        // The member picture is requested by member key for infoImage on every bind, so a recycled
        // row is asked to show the current member.
        new ImageCache().showImage( this.getContext(), dataModel.getKey(), viewHolder.infoImage);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();

        // Final state rule: only states 1 and 2 hide the battery views and show the extra code as
        // text. Any other state shows the battery views and hides the text line, which the extra
        // and classification checks below may show again.
        if ((dataModel.getState().equalsIgnoreCase( "1" )) ||
                (dataModel.getState().equalsIgnoreCase( "2" ))){
            viewHolder.versionText.setVisibility(View.INVISIBLE);
            viewHolder.configurarImage.setVisibility(View.INVISIBLE);
            viewHolder.extraText.setVisibility(View.VISIBLE);
            viewHolder.extraText.setText( dataModel.getExtra() );
        } else {
            viewHolder.versionText.setVisibility(View.VISIBLE);
            viewHolder.configurarImage.setVisibility(View.VISIBLE);
            viewHolder.extraText.setVisibility( View.GONE );
        }

        // Extra f wins over the state rule by running after it and hiding the text line.
        if ( dataModel.getExtra().equalsIgnoreCase( "f" ))
        {
            viewHolder.versionText.setVisibility(View.VISIBLE);
            viewHolder.configurarImage.setVisibility(View.VISIBLE);
            viewHolder.extraText.setVisibility( View.GONE );
            viewHolder.extraText.setText( "" );
        }

        // Extra e shows the parked-since line and is cut at the second colon exactly as in the
        // first pass.
        if ( dataModel.getExtra().equalsIgnoreCase( "e" ))
        {
            viewHolder.versionText.setVisibility(View.VISIBLE);
            viewHolder.configurarImage.setVisibility(View.VISIBLE);
            viewHolder.extraText.setVisibility( View.VISIBLE );
            PreferencesStore preferencesStoreEvento = new PreferencesStore();
            String cuando = preferencesStoreEvento.getEventoFechaHora( this.getContext() , dataModel.getKey());
            String[] cualdia = cuando.split(":");
            cuando = cualdia[0]+ ":" + cualdia[1];
            cuando = this.getContext().getString(R.string.Parked_since )+ " " + cuando;
            viewHolder.extraText.setText( cuando );
        }

        PreferencesStore preferencesStore2 = new PreferencesStore();

        Boolean componerMensaje = false;

        // Same classification rules as before: 300 shows the uninstalled text, while 400, 900 or
        // 1000 show the reconnect text. Any other value leaves the line as the checks above set
        // it.
        if ( (preferencesStore2.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "400" )))
        {
            componerMensaje = true;
        }

        if ( (preferencesStore2.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "900" )))
        {
            componerMensaje = true;
        }

        if ( (preferencesStore2.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "1000" )))
        {
            componerMensaje = true;
        }

        if ( (preferencesStore2.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "300" )))
        {
            String mensaje = this.getContext().getString(R.string.app_uninstalled);
            viewHolder.extraText.setVisibility( View.VISIBLE );
            viewHolder.extraText.setText(mensaje );
        } else {
            if ( componerMensaje)
            {
                String mensaje = this.getContext().getString(R.string.must_open_app_to_reconnect);
                viewHolder.extraText.setVisibility( View.VISIBLE );
                viewHolder.extraText.setText(mensaje );
            }

        }

        // The current user's own row, matched case-insensitively on the member key. Its status
        // icon depends only on the follow value, and its battery text and icon are hidden
        // regardless of the earlier choices.
        if ( UserPrefs.getInstance().getUserId(this.getContext()).equalsIgnoreCase(dataModel.getKey())) {

            // The follow value error selects the user icon; any other value selects the seguirno
            // icon.
            if (preferencesStore.getVer( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "error" )) {
                viewHolder.estadoImage.setVisibility(View.VISIBLE);
                viewHolder.estadoImage.setImageResource(R.drawable.user);
            } else {
                viewHolder.estadoImage.setVisibility(View.VISIBLE);
                viewHolder.estadoImage.setImageResource(R.drawable.seguirno);
            }
            viewHolder.configurarImage.setVisibility( View.INVISIBLE );
            viewHolder.versionText.setVisibility( View.INVISIBLE );

        } else {

            // For other members, a battery value of error or 999 hides the battery text and icon.
            // Any other value is shown with a percent sign and must parse as an integer.
            String bateria = preferencesStore.getBateria(this.getContext(), dataModel.getKey());
            if ( bateria.equalsIgnoreCase("error") || bateria.equalsIgnoreCase("999") ) {
                viewHolder.versionText.setVisibility(View.INVISIBLE);
                viewHolder.configurarImage.setVisibility(View.INVISIBLE);
            } else{
                viewHolder.configurarImage.setVisibility( View.VISIBLE );
                viewHolder.versionText.setVisibility(View.VISIBLE);
                viewHolder.versionText.setText(bateria +"%");
                // The thresholds are strict: 91 and above gives b100, 73 to 90 gives b75, 51 to 72
                // gives b50, 26 to 50 gives b25, and everything else gives b0. For example, 90
                // gives b75, and both 25 and 0 give b0.
                if (Integer.parseInt( bateria) >90) {
                    viewHolder.configurarImage.setImageResource(R.drawable.b100);
                } else if (Integer.parseInt( bateria) >72) {
                    viewHolder.configurarImage.setImageResource(R.drawable.b75);
                } else if (Integer.parseInt( bateria) >50) {
                    viewHolder.configurarImage.setImageResource(R.drawable.b50);
                } else if (Integer.parseInt( bateria) >25) {
                    viewHolder.configurarImage.setImageResource(R.drawable.b25);
                } else if (Integer.parseInt( bateria) >0) {
                    viewHolder.configurarImage.setImageResource(R.drawable.b0);
                } else {
                    viewHolder.configurarImage.setImageResource(R.drawable.b0);
                }
            }

            // The status icon depends on the state code only when the follow value is error;
            // otherwise it is set to seguirno.
            if (preferencesStore.getVer( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "error" ))
            {
                // Each state code picks its own icon, and states 200, 2 and 1 share
                // dostildescelestes. A state that matches none of these tests leaves estadoImage
                // with whatever image it already had.
                if( dataModel.getState().equalsIgnoreCase( "50" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.clock);
                }
                if( dataModel.getState().equalsIgnoreCase( "100" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.untildegris);
                }
                if( dataModel.getState().equalsIgnoreCase( "150" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.dostildesgris);
                }
                if( dataModel.getState().equalsIgnoreCase( "200" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.dostildescelestes);
                }
                if( dataModel.getState().equalsIgnoreCase( "2" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.dostildescelestes);
                }

                if( dataModel.getState().equalsIgnoreCase( "1" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.dostildescelestes);
                }

                // This block reads the classification again: componerMensaje2 repeats the 400, 900
                // or 1000 test and desinstalada repeats the 300 test.
                Boolean componerMensaje2 = false;

                if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "400" )))
                {
                    componerMensaje2 = true;
                }

                if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "900" )))
                {
                    componerMensaje2 = true;
                }

                if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "1000" )))
                {
                    componerMensaje2 = true;
                }

                Boolean desinstalada  = false;
                if ( (preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "300" )))
                {
                    desinstalada = true;
                }

                // State 300, or a classification of 300, 400, 900 or 1000, switches the status
                // icon to contramano and makes the text line visible.
                if ( ( dataModel.getState().equalsIgnoreCase( "300" )) ||
                        (componerMensaje2) || (desinstalada) ) {

                    Log.d( "customAdapterMapPL" ,"contramano coloco 300->" + dataModel.getName());

                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.contramano);
                    viewHolder.extraText.setVisibility( View.VISIBLE );

                    // The text chosen here is the uninstalled message for classification 300 and
                    // the reconnect message for 400, 900 or 1000. When only the state is 300, the
                    // line keeps the text it already held.
                    if ( preferencesStore.getClasificacion( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "300" ))
                    {
                        String mensaje = this.getContext().getString(R.string.app_uninstalled);
                        viewHolder.extraText.setVisibility( View.VISIBLE );
                        viewHolder.extraText.setText(mensaje);
                    } else {
                        if ( componerMensaje2)
                        {
                            String mensaje = this.getContext().getString(R.string.must_open_app_to_reconnect);
                            viewHolder.extraText.setVisibility( View.VISIBLE );
                            viewHolder.extraText.setText(mensaje);
                        }

                    }


                }

                // State 400 and noDefinido are checked after the contramano block. A state of 400
                // therefore ends with the warning icon even if contramano was set just above.
                if( dataModel.getState().equalsIgnoreCase( "400" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.warning);
                }


                if( dataModel.getState().equalsIgnoreCase( "noDefinido" ))
                {
                    viewHolder.estadoImage.setVisibility(View.VISIBLE);
                    viewHolder.estadoImage.setImageResource(R.drawable.clock);
                }


            } else {
                viewHolder.estadoImage.setVisibility(View.VISIBLE);
                viewHolder.estadoImage.setImageResource(R.drawable.seguirno);
            }

        }

        // The shared pin value holds the key of the pinned member, and only the row whose key
        // matches it shows pinsi.
        if (preferencesStore.getComun( this.getContext() , "pin").equalsIgnoreCase( dataModel.getKey())) {
            viewHolder.pinImage.setImageResource(R.drawable.pinsi);
        } else {
            viewHolder.pinImage.setImageResource(R.drawable.pinno);
        }

        // The follow toggle icon shows seguirsi for the value error and seguirno for anything
        // else, which matches the toggle that onClick writes.
        if (preferencesStore.getVer( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "error" ))
        {
            viewHolder.verImage.setImageResource(R.drawable.seguirsi);
        } else {
            viewHolder.verImage.setImageResource(R.drawable.seguirno);
        }

        // Types longer than five characters drop to 6sp to fit the fixed 25-pixel width. A
        // six-letter type gets 6sp, and a five-letter type keeps 11sp.
        if ( dataModel.getType().length()>5) {
            viewHolder.typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);
            viewHolder.typeText.setMaxWidth(25);
            viewHolder.typeText.setMinWidth(25);
        } else {
            viewHolder.typeText.setMaxWidth(25);
            viewHolder.typeText.setMinWidth(25);
            viewHolder.typeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }

        viewHolder.typeText.setText(dataModel.getType());

        Log.d( "customAdapterMapPL" , dataModel.getName() + " txtTypex -->"+dataModel.getType() );

        // Each clickable child is tagged with the current position on every bind, so a tap on a
        // recycled view resolves to the member it shows now.
        viewHolder.typeText.setOnClickListener(this);
        viewHolder.typeText.setTag(position);
        viewHolder.nameText.setText(dataModel.getName());
        viewHolder.nameText.setOnClickListener(this);
        viewHolder.nameText.setTag(position);
        viewHolder.versionText.setOnClickListener(this);
        viewHolder.versionText.setTag(position);
        viewHolder.infoImage.setOnClickListener(this);
        viewHolder.infoImage.setTag(position);
        viewHolder.pinImage.setOnClickListener(this);
        viewHolder.pinImage.setTag(position);
        viewHolder.verImage.setOnClickListener(this);
        viewHolder.verImage.setTag(position);
        viewHolder.configurarImage.setOnClickListener(this);
        viewHolder.configurarImage.setTag(position);

        // The chat icon is always reset to chatok; it is hidden only on the current user's own
        // row.
        viewHolder.condicionImage.setImageResource(R.drawable.chatok);
        viewHolder.condicionImage.setOnClickListener(this);
        viewHolder.condicionImage.setTag(position);

        if ( UserPrefs.getInstance().getUserId(this.getContext()).equalsIgnoreCase(dataModel.getKey())) {
            viewHolder.condicionImage.setVisibility( View.INVISIBLE );
        } else {
            viewHolder.condicionImage.setVisibility( View.VISIBLE );
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {

        // A null view is ignored. Otherwise, the tag must be the Integer position set in getView.
        if( v != null ) {
            Integer position = (Integer)v.getTag();
            MapItem dataModel = getItem(position);

            Log.d( "customAdapterMapList" , "CUAddItemToListPL CLICK! position->" + position +" key->" + dataModel.getKey());

            LocatorDataStore locatorDataStore = new LocatorDataStore();

            Intent intent = new Intent( "intentMap" );
            switch (v.getId())
            {
                // Taps on the name, picture, status icon or type all post the same
                // centre-on-member event carrying the member key.
                case R.id.name:
                    EventBus.getDefault().post(new StringPair("customAdapterMapListPL_centrarEn" , dataModel.getKey()));
                    break;

                case R.id.item_info:

                    Log.d( "customAdapterMapList" , "CUAddItemToListPL INFO CLICK! pin->key->" + dataModel.getKey());

                    EventBus.getDefault().post(new StringPair("customAdapterMapListPL_centrarEn" , dataModel.getKey()));

                    break;
                case R.id.item_condicion:
                    Log.d( "customAdapterMapList" , "CUAddItemToListPL chat CLICK! pin->key->" + dataModel.getKey());

                    // The member key is stored as the active room before MessagesActivity starts.
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                    // Activity.
                    MessageStore messageStore = new MessageStore();
                    messageStore.setActiveRoom( this.getContext(), dataModel.getKey());

                        Intent intent2 = new Intent( this.getContext() , MessagesActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                        safedkStartActivity(this.getContext(), intent2);

                    break;

                case R.id.item_estado:

                    Log.d( "customAdapterMapList" , "CUAddItemToListPL ESTADO CLICK! pin->key->" + dataModel.getKey());

                    EventBus.getDefault().post(new StringPair("customAdapterMapListPL_centrarEn" , dataModel.getKey()));

                    break;

                case R.id.item_pin:
                    // Tapping the pin of the member already pinned writes error, which matches no
                    // row and so shows pinno everywhere. Tapping any other member's pin makes that
                    // member the pinned one and replaces the previous pin. notifyDataSetChanged
                    // rebinds the rows so the pin icons update, a toast confirms the change, and a
                    // pin event is posted in both cases.
                    Log.d( "customAdapterMapList" , "CUAddItemToListPL PIN CLICK! pin->key->" + dataModel.getKey());

                    // only one member can be pinned at a time
                    if ( locatorDataStore.leerComun( this.getContext() , "pin").equalsIgnoreCase( dataModel.getKey()))
                    {
                        locatorDataStore.escribirComun(this.getContext(), "pin", "error");
                        notifyDataSetChanged();
                        es.dmoral.toasty.Toasty.info(getContext(),this.getContext().getString(R.string.cancel), Toast.LENGTH_LONG, true).show();
                    } else{
                        locatorDataStore.escribirComun(this.getContext(), "pin", dataModel.getKey());
                        notifyDataSetChanged();
                        es.dmoral.toasty.Toasty.info(getContext(), this.getContext().getString(R.string.Map_will_be_allways_centered_on)+ " "+ dataModel.getName(), Toast.LENGTH_LONG, true).show();
                    }

                    EventBus.getDefault().post(new StringPair("customAdapterMapListPL_pin" , dataModel.getKey()));

                    break;
                case R.id.item_ver:
                    // Toggles the follow value: error becomes no, and any other value becomes
                    // error. In both cases the list is rebound so the icons follow, and a ver
                    // event is posted with the member key.
                    Log.d( "customAdapterMapList" , "CUAddItemToListPL PIN CLICK! ver->key->" + dataModel.getKey());

                        if ( locatorDataStore.leerver( this.getContext() , dataModel.getKey()).equalsIgnoreCase( "error"))
                        {
                            locatorDataStore.saveVer(this.getContext(), dataModel.getKey(), "no", false);
                            notifyDataSetChanged();
                            EventBus.getDefault().post(new StringPair("customAdapterMapListPL_ver", dataModel.getKey()));
                        } else {
                            locatorDataStore.saveVer(this.getContext(), dataModel.getKey(), "error", false);
                            notifyDataSetChanged();
                            EventBus.getDefault().post(new StringPair("customAdapterMapListPL_ver", dataModel.getKey()));
                        }

                    break;
                case R.id.type:
                    EventBus.getDefault().post(new StringPair("customAdapterMapListPL_centrarEn" , dataModel.getKey()));
                    break;

                case R.id.item_configurar:
                    // Tapping the battery icon (configurarImage) posts an edit-member event for
                    // this key.
                    EventBus.getDefault().post(new StringPair("customAdapterMapListPL_editMember" , dataModel.getKey()));
                    break;

            }
        }

    }

    // Starts the activity through the SafeDK call logger; a null intent is ignored
    public static void safedkStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }


}
