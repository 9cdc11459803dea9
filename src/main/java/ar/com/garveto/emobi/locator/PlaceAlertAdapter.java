/*
 * Shows each saved place as a list row whose bell icon and status text reflect whether alerts are
 * on for it, and lets the user toggle that state or open the place for editing. getView reads the
 * place's name and alert flag from a new GeofenceManager by the record's key, while the record's
 * value fills the version_number field. Each clickable child view carries its row position as an
 * Integer tag, which onClick uses to find the record. Toggling posts a loading event on the
 * default EventBus, sends the place's stored data with "si" or "no" through
 * EmobiApiHelper.savePlaceAlert, and refreshes the list.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.KeyValueRecord;
import ar.com.garveto.emobi.locator.models.StringPair;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import es.dmoral.toasty.Toasty;

/**
 * Implements OnClickListener itself so one handler serves every clickable view in every row, with
 * the view's id choosing the action.
 */
public class PlaceAlertAdapter extends ArrayAdapter<KeyValueRecord> implements View.OnClickListener{

    // View lookup cache
    private static class PlaceViewHolder {
        TextView nameView;
        TextView typeView;
        TextView versionView;
        ImageView infoIcon, estadoIcon;

        ImageView pinIcon;
        ImageView verIcon;
        ImageView configurarIcon;

    }
    public PlaceAlertAdapter(ArrayList<KeyValueRecord> data, Context context, FragmentManager fragmentManager) {

        super(context, R.layout.row_item_lugar, data);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        KeyValueRecord dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        PlaceViewHolder viewHolder; // view lookup cache stored in tag

        // Rows are recycled: a new row runs findViewById once and stores the holder in the row's
        // tag, while a reused row fetches it back, so all per-item state below must be set again
        // on every call.
        if (convertView == null) {

            viewHolder = new PlaceViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_lugar, parent, false);

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionView = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoIcon = (ImageView) convertView.findViewById(R.id.item_info);
            viewHolder.estadoIcon = (ImageView) convertView.findViewById(R.id.item_estado);
            // looked up but not used
            ImageView condicionIcon = (ImageView) convertView.findViewById(R.id.item_condicion);
            viewHolder.configurarIcon = (ImageView) convertView.findViewById(R.id.item_configurar);

            viewHolder.pinIcon = (ImageView) convertView.findViewById(R.id.item_pin);
            viewHolder.verIcon = (ImageView) convertView.findViewById(R.id.item_ver);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (PlaceViewHolder) convertView.getTag();
        }

        // The alert flag and the name are read through GeofenceManager by the record's key, not
        // taken from the record itself.
        GeofenceManager geofenceManager = new GeofenceManager();

        String estado = geofenceManager.getAlertasHabilitadas(getContext(),dataModel.getKey() );
        String title = geofenceManager.getNombre(getContext(), dataModel.getKey());
        Log.d("Lugarex",""+title+" comprobarLimiteAlertasSuperado key->"+dataModel.getKey());
        // Any flag other than "si" (case ignored), for example "no" or "", shows the grey bell and
        // the Deactivated text.
        if (estado.equalsIgnoreCase("si")) {

            Log.d("Lugarex",""+title+" comprobarLimiteAlertasSuperado habilitada (roja)  LISTA");
            viewHolder.infoIcon.setImageResource(R.drawable.bellroja);
            viewHolder.typeView.setText(getContext().getString(R.string.Activated));

        } else {

            Log.d("Lugarex",""+title+" comprobarLimiteAlertasSuperadodeshabilitada (gris) LISTA-->"+estado);
            viewHolder.infoIcon.setImageResource(R.drawable.bellgris);
            viewHolder.typeView.setText(getContext().getString(R.string.Deactivated));
        }
        // Each clickable view gets the listener and its position as an Integer tag; the tag must
        // be reset on every bind because a recycled row may have held another position, and
        // onClick casts it straight to Integer.
        viewHolder.typeView.setOnClickListener(this);
        viewHolder.typeView.setTag(position);
        viewHolder.nameView.setText(title);
        viewHolder.nameView.setOnClickListener(this);
        viewHolder.nameView.setTag(position);
        viewHolder.versionView.setText(dataModel.getValue());
        viewHolder.versionView.setOnClickListener(this);
        viewHolder.versionView.setTag(position);
        viewHolder.infoIcon.setOnClickListener(this);
        viewHolder.infoIcon.setTag(position);
        viewHolder.pinIcon.setOnClickListener(this);
        viewHolder.pinIcon.setTag(position);
        // The pin, ver and estado icons are hidden on every bind, so their click cases cannot fire
        // from this list; configurarIcon stays visible.
        viewHolder.pinIcon.setVisibility(View.GONE);
        viewHolder.verIcon.setOnClickListener(this);
        viewHolder.verIcon.setTag(position);
        viewHolder.verIcon.setVisibility(View.GONE);
        viewHolder.configurarIcon.setOnClickListener(this);
        viewHolder.configurarIcon.setTag(position);
        viewHolder.estadoIcon.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Position comes from the tag set in getView: tapping the bell on the third row gives
            // 2, and getItem(2) returns that row's record.
            int position = (Integer) v.getTag();
            KeyValueRecord markerOptions = getItem(position);
            Log.d("customAdapterMapList", "CUAddItemToListPL CLICK! position->" + position+" key->"+markerOptions.getKey());

            new Intent("intentMap");

            GeofenceManager geofenceManager =  new GeofenceManager();

            // The view id chooses the action: item_info (the bell) and type (the status text) run
            // the same toggle, name opens editing, and ids with no case here, such as
            // version_number or item_configurar, only produce the log line above.
            switch (v.getId()) {



                case R.id.item_info:

                    Log.d("Lugarex", "CUAddItemToListPL INFO CLICK! pin->key->" + markerOptions.getKey());
                    // The current flag is read again at click time instead of being taken from
                    // what the row shows.
                    String estado = geofenceManager.getAlertasHabilitadas(getContext(),markerOptions.getKey() );

                    // Enabled: it is turned off with no limit check, and the place's stored group,
                    // latitude, longitude and radius are sent with "no".
                    if(estado.equalsIgnoreCase("si")) {
                        EventBus.getDefault().post(new StringPair("mostrarLoadToast",""));
                        String idLugar = markerOptions.getKey();
                        String nombreLugar = geofenceManager.getNombre(getContext(), idLugar);
                        Log.d("Lugarex", "xFCMplt300 Paso de habilitada (roja) a gris idLugar>" + idLugar+" "+nombreLugar);
                        String tipoLugar = geofenceManager.getGrupo(getContext(),idLugar ) ;
                        String lat = geofenceManager.getLatitud(getContext(), idLugar ) ;
                        String lon = geofenceManager.getLongitud(getContext(), idLugar) ;
                        String radio = geofenceManager.getRadio(getContext(), idLugar) ;
                        new EmobiApiHelper().savePlaceAlert(getContext(), idLugar, nombreLugar, tipoLugar, lat, lon, radio,"no");



                    } else {



                        // Turning an alert on is refused while isAlertLimitExceeded is true: an
                        // error toast with duration 1 (the long duration) and an icon is shown,
                        // and nothing is saved.
                        if(geofenceManager.isAlertLimitExceeded(getContext())){

                            Log.d("Lugarex", "No Paso de gris a habilitada (roja) LIMITE SUP");

                            Toasty.error(getContext(),
                                    "L\u00edmite cuenta gratis superado, compre premium para tener m\u00e1s alertas", 1,
                                    true).show();
                        }else{
                            // Under the limit the same fields as the disable path are sent, this
                            // time with "si".
                            EventBus.getDefault().post(new StringPair("mostrarLoadToast",""));
                            String idLugar = markerOptions.getKey();
                            String nombreLugar = geofenceManager.getNombre(getContext(), idLugar);
                            Log.d("Lugarex", "xFCMplt300 Paso de gris a habilitada (roja) LIMITE NO SUP " + idLugar + " " +nombreLugar);
                            String tipoLugar = geofenceManager.getGrupo(getContext(),idLugar ) ;
                            String lat = geofenceManager.getLatitud(getContext(), idLugar ) ;
                            String lon = geofenceManager.getLongitud(getContext(), idLugar) ;
                            String radio = geofenceManager.getRadio(getContext(), idLugar) ;
                            new EmobiApiHelper().savePlaceAlert(getContext(), idLugar, nombreLugar, tipoLugar, lat, lon, radio,"si");

                        }


                    }




                    // Rebuilds the rows so getView reads each flag from GeofenceManager again;
                    // this also runs when the limit blocked the change.
                    notifyDataSetChanged();
                    break;

                case R.id.item_pin:
                    Log.d("customAdapterMapList", "CUAddItemToListPL PIN CLICK! pin->key->" + markerOptions.getKey());
                    break;

                case R.id.item_ver:
                    Log.d("customAdapterMapList", "CUAddItemToListPL PIN CLICK! ver->key->" + markerOptions.getKey());
                    break;

                case R.id.name:
                    Log.d("customAdapterMapList", "CUAddItemToListPL PIN name! ver->key->" + markerOptions.getKey());

                    // Posts an "editarGeofense" event carrying the place key for whichever
                    // subscriber handles editing.
                    EventBus.getDefault().post(new StringPair("editarGeofense",markerOptions.getKey()));
                    break;

                case R.id.item_estado:

                    Log.d("customAdapterMapList", "CUAddItemToListPL ESTADO CLICK! pin->key->" + markerOptions.getKey());
                    break;
                // Same toggle as item_info, so tapping the Activated/Deactivated text acts like
                // tapping the bell; a change to one branch must be copied to the other.
                case R.id.type:

                    String estado2 = geofenceManager.getAlertasHabilitadas(getContext(),markerOptions.getKey() );

                    if(estado2.equalsIgnoreCase("si")) {
                        EventBus.getDefault().post(new StringPair("mostrarLoadToast",""));
                        String idLugar = markerOptions.getKey();
                        String nombreLugar = geofenceManager.getNombre(getContext(), idLugar);
                        Log.d("Lugarex", "xFCMplt300 Paso de habilitada (roja) a gris idLugar>" + idLugar+" "+nombreLugar);
                        String tipoLugar = geofenceManager.getGrupo(getContext(),idLugar ) ;
                        String lat = geofenceManager.getLatitud(getContext(), idLugar ) ;
                        String lon = geofenceManager.getLongitud(getContext(), idLugar) ;
                        String radio = geofenceManager.getRadio(getContext(), idLugar) ;
                        new EmobiApiHelper().savePlaceAlert(getContext(), idLugar, nombreLugar, tipoLugar, lat, lon, radio,"no");



                    } else {



                        if(geofenceManager.isAlertLimitExceeded(getContext())){

                            Log.d("Lugarex", "No Paso de gris a habilitada (roja) LIMITE SUP");

                            Toasty.error(getContext(),
                                    "L\u00edmite cuenta gratis superado, compre premium para tener m\u00e1s alertas", 1,
                                    true).show();
                        }else{
                            EventBus.getDefault().post(new StringPair("mostrarLoadToast",""));
                            String idLugar = markerOptions.getKey();
                            String nombreLugar = geofenceManager.getNombre(getContext(), idLugar);
                            Log.d("Lugarex", "xFCMplt300 Paso de gris a habilitada (roja) LIMITE NO SUP " + idLugar + " " +nombreLugar);
                            String tipoLugar = geofenceManager.getGrupo(getContext(),idLugar ) ;
                            String lat = geofenceManager.getLatitud(getContext(), idLugar ) ;
                            String lon = geofenceManager.getLongitud(getContext(), idLugar) ;
                            String radio = geofenceManager.getRadio(getContext(), idLugar) ;
                            new EmobiApiHelper().savePlaceAlert(getContext(), idLugar, nombreLugar, tipoLugar, lat, lon, radio,"si");

                        }


                    }




                    notifyDataSetChanged();
                    break;
            }


        }


    }
}
