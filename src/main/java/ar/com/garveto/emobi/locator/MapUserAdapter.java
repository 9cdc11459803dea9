/*
 * Lists map members with a photo, name, description and pin, follow and state icons, and turns
 * clicks on a row into map actions. getView reads the avatar, the follow state and the pinned
 * member from LocatorDataStore each time a row is bound, and tags each clickable view with its row
 * position. onClick maps that position back to a MapItem. It then either opens a MemberFragment
 * through the FragmentManager given to the constructor, broadcasts an "intentMap" intent whose
 * "emisor" extra names the action, or rewrites the stored pin or follow state and calls
 * notifyDataSetChanged so every row is bound again.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.MapItem;
import ar.com.garveto.emobi.locator.models.CircleTransformation;
import ar.com.garveto.emobi.locator.fragments.MemberFragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One instance listens for clicks on every clickable view of every row.
 */
public class MapUserAdapter extends ArrayAdapter<MapItem> implements View.OnClickListener{
    /**
     * Used only by the settings click, which adds a MemberFragment into the container with id
     * content_main.
     */
    FragmentManager fragmentManager;



    private static class MapRowHolder {
        TextView nameView;
        TextView typeView;
        TextView versionView;
        ImageView photoView;
        ImageView stateView;
        ImageView pinView;
        ImageView viewView;

        ImageView configView;



    }



    public MapUserAdapter(ArrayList<MapItem> data, Context context, FragmentManager fragmentManager) {
        super(context, R.layout.row_item_map, data);
        this.fragmentManager = fragmentManager;
    }


    /**
     * Rebinds every view on both the fresh and the recycled path; branches that match no known
     * code leave the view as it was, so a recycled row can keep the previous member's image there.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MapItem dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        MapRowHolder holder;
        View result;

        if (convertView == null) {

            holder = new MapRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_map, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.versionView = (TextView) convertView.findViewById(R.id.version_number);
            holder.photoView = (ImageView) convertView.findViewById(R.id.item_info);
            holder.stateView = (ImageView) convertView.findViewById(R.id.item_estado);
            ImageView conditionView = (ImageView) convertView.findViewById(R.id.item_condicion);
            holder.pinView = (ImageView) convertView.findViewById(R.id.item_pin);
            holder.viewView = (ImageView) convertView.findViewById(R.id.item_ver);
            holder.configView = (ImageView) convertView.findViewById(R.id.item_configurar);

            result=convertView;

            convertView.setTag(holder);



        } else {
            holder = (MapRowHolder) convertView.getTag();
            result=convertView;
        }



        LocatorDataStore locatorDataStore = new LocatorDataStore();
        // The returned string picks the photo source: "error" loads a saved file, "100" to "500"
        // each pick a bundled drawable, and any other value leaves the image as it is.
        String avatar = locatorDataStore .readAvatar(this.getContext() , dataModel.getPhotoId()  );

        if (avatar.equalsIgnoreCase("error")){

            // The file is looked up as the photo id plus ".jpg" in the private directory returned
            // by getDir("imageDir"), e.g. photo id "p5" gives p5.jpg there.
            ContextWrapper cw = new ContextWrapper(this.getContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath=new File(directory,dataModel.getPhotoId()+".jpg");

            Log.w("customAdapterMap","PhotoLoader chat leo foto:" + mypath.toString());

            Picasso picassoInstance = Picasso.get();
            RequestCreator pictureRequest = picassoInstance.load(mypath);
            // A missing or unreadable file shows the launcher icon, CircleTransformation crops a
            // loaded photo, and the callback only logs success.
            pictureRequest.error(R.mipmap.ic_launcher);
            pictureRequest.transform(new CircleTransformation());

            pictureRequest.into(holder.photoView, new Callback() {

                @Override
                public void onSuccess() {
                    Log.d("customAdapterMap", "PhotoLoader Success image loading...");
                }

                @Override
                public void onError(Exception e) {

                }
            });


        }
        else {

            // Cancels any file load still pending for this recycled ImageView; otherwise it could
            // finish later and overwrite the preset drawable.
            Picasso.get().cancelRequest(holder.photoView);

            if (avatar.equalsIgnoreCase("100")){
                holder.photoView.setImageResource(R.drawable.a100);
            }

            if (avatar.equalsIgnoreCase("200")){
                holder.photoView.setImageResource(R.drawable.a200);
            }

            if (avatar.equalsIgnoreCase("300")){
                holder.photoView.setImageResource(R.drawable.a300);
            }

            if (avatar.equalsIgnoreCase("400")){
                holder.photoView.setImageResource(R.drawable.a400);
            }

            if (avatar.equalsIgnoreCase("500")){
                holder.photoView.setImageResource(R.drawable.a500);
            }

        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();

        // The local user's own row shows the user icon or seguirno, depending only on the stored
        // follow state, and never the status icons.
        if (UserPrefs.getInstance().getUserId(getContext()).equalsIgnoreCase(dataModel.getUserId())) {
            // A stored value of "error" is the state in which the member's marker is shown; the
            // follow toggle in onClick switches between "error" and "no".
            String readModo = locatorDataStore .leerver(getContext(), dataModel.getUserId());

            if (readModo.equalsIgnoreCase("error")) {
                holder.stateView.setVisibility(View.VISIBLE);
                holder.stateView .setImageResource(R.drawable.user);
            } else {

                holder.stateView .setVisibility(View.VISIBLE);
                holder.stateView .setImageResource(R.drawable.seguirno);
            }
        }
        else {

            String readModo = locatorDataStore .leerver(getContext(), dataModel.getUserId());

            if (readModo.equalsIgnoreCase("error")) {

                // Status strings pick the icon: "50" and "noDefinido" show a clock, "100", "150"
                // and "200" tick icons, "300" contramano and "400" a warning; a status matching
                // none leaves the previous image and visibility.
                if (dataModel.getStatus().equalsIgnoreCase("50")) {
                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.clock);
                }
                if (dataModel.getStatus().equalsIgnoreCase("100")) {
                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.untildegris);
                }
                if (dataModel.getStatus().equalsIgnoreCase("150")) {
                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.dostildesgris);
                }
                if (dataModel.getStatus().equalsIgnoreCase("200")) {
                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.dostildescelestes);
                }
                if (dataModel.getStatus().equalsIgnoreCase("300")) {

                    Log.d("customAdapterMap", "contramano coloco 300->" + dataModel.getUserName());

                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.contramano);
                }
                if (dataModel.getStatus().equalsIgnoreCase("400")) {
                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.warning);
                }
                if (dataModel.getStatus().equalsIgnoreCase("noDefinido")) {
                    holder.stateView .setVisibility(View.VISIBLE);
                    holder.stateView .setImageResource(R.drawable.clock);
                }

            } else {

                holder.stateView .setVisibility(View.VISIBLE);
                holder.stateView .setImageResource(R.drawable.seguirno);
            }
        }

        // The "pin" entry holds a single user id, and only a row whose id matches it ignoring case
        // shows pinsi.
        String readPinMap = locatorDataStore .leerComun(this.getContext(), "pin");

        if (readPinMap.equalsIgnoreCase(dataModel.getUserId())) {


            holder.pinView.setImageResource(R.drawable.pinsi );
        }
        else {

            holder.pinView .setImageResource(R.drawable.pinno);
        }

        // Read again for the follow icon: seguirsi while the marker is shown ("error"), seguirno
        // once it is hidden.
        String readModo = locatorDataStore .leerver(getContext(), dataModel.getUserId());


        if (readModo.equalsIgnoreCase("error")) {

            holder.viewView .setImageResource(R.drawable.seguirsi);
        }
        else {

            holder.viewView .setImageResource(R.drawable.seguirno);
        }




        // Each clickable view gets the current position as its tag, because recycled views keep
        // stale tags and onClick finds the item only through them.
        holder.typeView.setText(dataModel.getDescription());
        holder.typeView.setOnClickListener(this);
        holder.typeView.setTag(position);

        holder.nameView.setText(dataModel.getUserName() );
        holder.nameView.setOnClickListener(this);
        holder.nameView.setTag(position);

        // versionView shows the same description as typeView.
        holder.versionView.setText(dataModel.getDescription());
        holder.versionView.setOnClickListener(this);
        holder.versionView.setTag(position);

        holder.photoView.setOnClickListener(this);
        holder.photoView.setTag(position);

        holder.pinView .setOnClickListener(this);
        holder.pinView .setTag(position);

        holder.viewView.setOnClickListener(this);
        holder.viewView.setTag(position);

        holder.configView.setOnClickListener(this);
        holder.configView.setTag(position);



        return result;
    }

    /**
     * Finds the row from the view's tag, then dispatches on the view id; an id without a case,
     * such as version_number, falls through to default.
     */
    @Override
    public void onClick(View v) {


        if (v != null) {

            int position = (Integer) v.getTag();
            MapItem mapItem = getItem(position);

            Log.d("customAdapterMapList", "CLICK! position->" + position + " key->" + mapItem.getUserId());

            LocatorDataStore locatorDataStore = new LocatorDataStore();

            // One intent is built per click and sent only by the cases that fill it; receivers
            // tell actions apart by its "emisor" extra.
            Intent intent = new Intent("intentMap");


                switch (v.getId()) {

                        case R.id.item_configurar:

                            // The member's email and type are read from LocatorDataStore by user
                            // id, and group is passed empty.
                            Fragment miembroFragment = new MemberFragment();
                            Bundle args0 = new Bundle();
                            args0.putString("username",  mapItem.getUserName());
                            args0.putString("email",  locatorDataStore .leerEmail(getContext(), mapItem.getUserId()) );
                            args0.putString("type",   locatorDataStore .leerType(getContext(), mapItem.getUserId()) );
                            args0.putString("key",  mapItem.getUserId());
                            args0.putString("group",  "");


                            miembroFragment.setArguments(args0);
                            FragmentTransaction trans0 = fragmentManager.beginTransaction();
                            // add, not replace, puts the fragment over whatever content_main
                            // already holds, and no back stack entry is recorded.
                            trans0.add(R.id.content_main, miembroFragment);
                            trans0.commit();


                    break;

                    case R.id.item_estado:
                        Log.d("customAdapterMapList", "ESTADO CLICK! pin->key->" + mapItem.getUserId());

                        intent.putExtra("user_id", mapItem .getUserId());
                        intent.putExtra("lat", mapItem.getLat());
                        intent.putExtra("lng", mapItem.getLng());

                        // centrarEn carries the member's lat and lng; clicks on the name, type,
                        // photo and state views all send this same broadcast.
                        intent.putExtra("emisor", "centrarEn");

                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                        break;


                        case R.id.name:

                            intent.putExtra("user_id", mapItem .getUserId());
                            intent.putExtra("lat", mapItem.getLat());
                            intent.putExtra("lng", mapItem.getLng());

                            intent.putExtra("emisor", "centrarEn");

                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                            break;

                        case R.id.type:

                            intent.putExtra("user_id", mapItem .getUserId());
                            intent.putExtra("lat", mapItem.getLat());
                            intent.putExtra("lng", mapItem.getLng());

                            intent.putExtra("emisor", "centrarEn");

                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                            break;



                        case R.id.item_info:
                            Log.d("customAdapterMapList", "INFO CLICK! pin->key->" + mapItem.getUserId());

                            intent.putExtra("user_id", mapItem .getUserId());
                            intent.putExtra("lat", mapItem.getLat());
                            intent.putExtra("lng", mapItem.getLng());

                            intent.putExtra("emisor", "centrarEn");

                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                            break;

                        case R.id.item_pin:

                            Log.d("customAdapterMapList", "PIN CLICK! pin->key->" + mapItem.getUserId());

                            String readPinMap = locatorDataStore .leerComun(getContext(), "pin");

                            // Toggles the pin: clicking the pinned member writes "error" to clear
                            // it, and clicking another member moves the pin, e.g. with u7 pinned,
                            // a click on u9 stores u9.
                            if (readPinMap.equalsIgnoreCase(mapItem.getUserId())) {
                                locatorDataStore .escribirComun(getContext(), "pin", "error");
                                // All rows are rebound so the row that was pinned before switches
                                // back to pinno.
                                notifyDataSetChanged();

                            }
                            else {

                                locatorDataStore .escribirComun(getContext(), "pin",  mapItem.getUserId());
                                notifyDataSetChanged();
                            }
                            break;

                        case R.id.item_ver:

                            Log.d("customAdapterMapList", "PIN CLICK! ver->key->" + mapItem.getUserId());

                            String readModo = locatorDataStore .leerver(getContext(), mapItem.getUserId());


                            // Toggles follow state: from "error" it saves "no" and asks the map to
                            // hide the marker, otherwise it saves "error" and asks the map to show
                            // it; only user_id and emisor are sent.
                            if (readModo.equalsIgnoreCase("error")) {
                                locatorDataStore .saveVer(getContext(), mapItem.getUserId(), "no", Boolean.FALSE);
                                notifyDataSetChanged();

                                intent.putExtra("user_id", mapItem .getUserId());

                                intent.putExtra("emisor", "hacerInvisibleMarker");

                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                            }
                            else {

                                locatorDataStore .saveVer(getContext(), mapItem.getUserId(), "error", Boolean.FALSE);
                                notifyDataSetChanged();

                                intent.putExtra("user_id", mapItem .getUserId());

                                intent.putExtra("emisor", "hacerVisibleMarker");

                                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                            }



                            break;
                        default:
                            break;
                    }

        }

    }
}
