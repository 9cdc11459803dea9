/*
 * Lists groups, each held in a FirebaseTokenEntry whose user id serves as the group id. Each row
 * shows the group's name, its token text and a composite avatar of its members; only the active
 * group also shows a checkmark and a settings icon. getView reads the member list and the active
 * group from GroupStore every time a row is bound. A click on the settings icon starts
 * AdminGrupoPLActivity through startActivityLogged, using the context kept by the constructor.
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

import ar.com.garveto.emobi.locator.activities.AdminGrupoPLActivity;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.FirebaseTokenEntry;

import com.safedk.android.utils.Logger;
import com.stfalcon.multiimageview.MultiImageView;

import java.util.ArrayList;

/**
 * One instance listens for clicks on the info and settings icons of every row.
 */
public class GroupListAdapter extends ArrayAdapter<FirebaseTokenEntry> implements View.OnClickListener{

      /**
       * Kept for onClick, which starts the admin activity from it.
       */
      Context context;

    private static class GroupRowHolder {
        TextView nameView;
        TextView typeView;
        TextView versionView;
         ImageView infoView;
        ImageView configView;


        MultiImageView avatarView;

    }

    public GroupListAdapter(ArrayList<FirebaseTokenEntry> data, Context context ) {
        super(context, R.layout.row_item_grupo_pl, data);

        this.context = context;
        Log.d("customAdapterGrupoPL", "pirulin ***customAdapterGrupoPL(");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Log.d("customAdapterGrupoPL","pirulin ***getView( position:"+position);
        FirebaseTokenEntry firebaseTokenEntry = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        GroupRowHolder holder;
        View result;

        // A new row is inflated only when none is recycled. All row content is set below for both.
        if (convertView == null) {

            holder = new GroupRowHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_grupo_pl, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);

            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.versionView = (TextView) convertView.findViewById(R.id.version_number);
            holder.infoView = (ImageView) convertView.findViewById(R.id.item_info);
            holder.avatarView = (MultiImageView) convertView.findViewById(R.id.avatargrupo);
            holder.configView = (ImageView) convertView.findViewById(R.id.item_config);

            result=convertView;

            convertView.setTag(holder);
        } else {
            holder = (GroupRowHolder) convertView.getTag();
            // MultiImageView accumulates images, so a recycled row must be cleared or it would
            // show the previous group's member avatars plus the new ones.
            holder.avatarView.clear();
            result=convertView;
        }
        GroupStore groupStore = new GroupStore();

        Log.d("customAdapterGrupoPL","pirulin grupo:"+ firebaseTokenEntry.getUserName());
        Log.d("customAdapterGrupoPL","pirulin Texto actual:"+ holder.nameView.getText());

        //cargo el avatar
        ImageCache imageCache = new ImageCache();

        // Member ids arrive as one comma-separated string, e.g. "u1,u2,u3" gives three avatar
        // loads into the same view.
        String listaMiembrosGrupoActivoCSV = groupStore.getMembers(getContext(), firebaseTokenEntry.getUserId());
        Log.d("customAdapterGrupoPL","pirulin listaMiembrosGrupoActivoCSV:"+ listaMiembrosGrupoActivoCSV);

        for (int i = 0; i < listaMiembrosGrupoActivoCSV.split(",").length; i++) {

            String memberUserId = listaMiembrosGrupoActivoCSV.split(",")[i];

            Log.d("customAdapterGrupoPL","pirulin userid:"+ memberUserId);

            imageCache.loadIntoMultiImage(getContext(), memberUserId, holder.avatarView);
            holder.avatarView.setShape(MultiImageView.Shape.CIRCLE);

        }



        holder.typeView.setText(firebaseTokenEntry.getToken());

            // Only the row whose id equals the active group id, ignoring case, shows the checkmark
            // and settings icon; other rows hide both with INVISIBLE, which keeps their layout
            // space.
            String grupoActivo = new GroupStore().getActiveGroup(getContext());

            if (grupoActivo.equalsIgnoreCase(firebaseTokenEntry.getUserId())) {
                holder.infoView.setImageResource(R.drawable.ic_checkmark);
                holder.infoView.setVisibility(View.VISIBLE);
                holder.configView.setVisibility(View.VISIBLE);

            }
            else {
                holder.infoView.setVisibility(View.INVISIBLE);
                holder.configView.setVisibility(View.INVISIBLE);
            }

        holder.nameView.setText(firebaseTokenEntry.getUserName() );
        holder.versionView.setText("");
        // Only the info image gets a position tag; onClick dispatches by view id alone, so the
        // settings icon needs none.
        holder.infoView.setOnClickListener(this);
        holder.configView.setOnClickListener(this);
        holder.infoView.setTag(position);



        return result;
    }

    /**
     * Acts only on the settings icon; a click on the info checkmark falls to default and does
     * nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId())
        {


            case R.id.item_config:

                Intent intent  = new Intent(context, AdminGrupoPLActivity.class);
                // The stored context may not be an Activity, and starting an activity from a
                // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityLogged(context, intent);

                break;
                default:
                    break;
        }




    }

    // Logs the call, then starts the activity unless the intent is null
    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }



}
