package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ar.com.garveto.emobi.locator.models.MemberRecord;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import java.util.ArrayList;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.amplitude.api.Amplitude;

public class TodoAdapter extends ArrayAdapter<MemberRecord> implements View.OnClickListener{
    private final String logTag = TodoAdapter.class.getName();
    /**
     * Kept from the constructor for the preferences write and the user-group lookup in onClick.
     */
    Context context;
    /**
     * Set on each click to the database root reference.
     */
    private DatabaseReference dbReference;
    // View lookup cache
    private static class TodoViewHolder {
        TextView nameView;
        TextView typeView;
        TextView versionView;
        ImageView infoIcon, estadoIcon;

    }
    public TodoAdapter(ArrayList<MemberRecord> data, Context context, FragmentManager fragmentManager) {

        super(context, R.layout.row_item_todo, data);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MemberRecord dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        TodoViewHolder viewHolder; // view lookup cache stored in tag

        // A holder is created once per inflated row and kept in the row's tag; reused rows fetch
        // it back.
        if (convertView == null) {

            viewHolder = new TodoViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_todo, parent, false);

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeView = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionView = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoIcon = (ImageView) convertView.findViewById(R.id.item_info);
            viewHolder.estadoIcon = (ImageView) convertView.findViewById(R.id.imageViewEstado);


            convertView.setTag(viewHolder);

        } else {
            viewHolder = (TodoViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(dataModel.getText());
        // Cleared on every bind so these two fields of the row layout always show blank.
        viewHolder.typeView.setText("");
        viewHolder.versionView.setText("");
        viewHolder.infoIcon.setOnClickListener(this);
        // The position tag lets onClick find the record; it is reset on each bind because rows are
        // recycled.
        viewHolder.infoIcon.setTag(position);
        viewHolder.estadoIcon.setOnClickListener(this);
        viewHolder.estadoIcon.setTag(position);
        // Status "1" (case ignored) means done and shows the checkmark; any other value shows the
        // circle.
        if(dataModel.getStatus().equalsIgnoreCase("1")){
            viewHolder.estadoIcon.setImageResource(R.drawable.ic_checkmark);



        }else{

            viewHolder.estadoIcon.setImageResource(R.drawable.ic_o);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {

        // Only the two icons get this listener, and both carry an Integer position tag from
        // getView.
        int position = (Integer) v.getTag();
        MemberRecord markerOptions = getItem(position);
        Log.d("customAdapterToDo","CLICK!");
        // commit() writes synchronously, before the database calls below.
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("usa_todo", 1);
            editor.commit();
        }

        switch (v.getId()){

            case R.id.item_info:

                dbReference = FirebaseDatabase.getInstance().getReference();
                DatabaseReference dbChild = dbReference.child("groups-todo")
                        .child(UserPrefs.getInstance().getUserGroup(context))
                        .child(markerOptions.getKey());
                dbChild.removeValue();

                break;
            case R.id.imageViewEstado:
                Log.d("customAdapterToDo","imageViewEstado");

                dbReference = FirebaseDatabase.getInstance().getReference();
                if(markerOptions.getStatus().equalsIgnoreCase("1")){
                    //actualizamos a 0 En Firebase
                    dbReference.child("groups-"+"todo")
                            .child(UserPrefs.getInstance().getUserGroup(context))
                            .child(markerOptions.getKey()).child("e").setValue("0");
                }else{
                    //actualizamos a 1 En Firebase
                    dbReference.child("groups-"+"todo")
                            .child(UserPrefs.getInstance().getUserGroup(context))
                            .child(markerOptions.getKey()).child("e").setValue("1");
                }

                // Logged after every status write, whichever value was written.
                Amplitude.getInstance().logEvent("CATD_FBDBW_1");
                Log.d(logTag,"CONSUMOFBDB  FBDBTW CATD_FBDBW_1");
                break;

        }


    }
}
