/*
 * Shows records as checkable rows and turns the checked set into a room name. getView binds each
 * row from its record and from selectedMembers, and tags the checkbox and info image with the row
 * position so onClick can find the record again. Each checkbox click updates selectedMembers and
 * makes sure the local user id is in it. It then sorts the list case-insensitively, joins it with
 * underscores and saves the result, prefixed with the active group, through PreferencesStore under
 * "salaActiva".
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.garveto.emobi.locator.models.Record;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One instance is the click listener for every row, so all row clicks share the single
 * selectedMembers list.
 */
public class ChooseMemberAdapter extends ArrayAdapter<Record> implements View.OnClickListener{

    /**
     * Codes of the checked records plus the local user id; it outlives row recycling, so check
     * state is read from here rather than from the views.
     */
    ArrayList<String> selectedMembers = new ArrayList<>();


    public ChooseMemberAdapter(ArrayList<Record> data, Context context ) {
        super(context, R.layout.row_item_elegir_miembro_pl, data);

    }




    private static class ChooseMemberHolder {
        TextView nameView;
        TextView typeView;
        TextView versionView;
        ImageView infoView;
        CheckBox checkBox;
    }

    /**
     * Inflates a row only when no recycled view is passed, then rebinds every field on both paths,
     * since a recycled view still carries the previous record's text, check state and tags.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Record dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ChooseMemberHolder holder;
        View result;

        if (convertView == null) {

            holder = new ChooseMemberHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_elegir_miembro_pl, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.versionView = (TextView) convertView.findViewById(R.id.version_number);
            holder.infoView = (ImageView) convertView.findViewById(R.id.item_info);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

            result=convertView;

            convertView.setTag(holder);


        } else {
            holder = (ChooseMemberHolder) convertView.getTag();
            result=convertView;
        }


        holder.typeView.setText(dataModel.getStatus());
        holder.nameView.setText(dataModel.getTitle());
        holder.versionView.setText("");
        // A recycled checkbox would keep the old row's state, so it is set from selectedMembers
        // using the record code.
        holder.checkBox.setChecked(selectedMembers.contains(dataModel.getCode()));
        holder.infoView.setOnClickListener(this);
        holder.checkBox.setOnClickListener(this);
        // onClick reads this tag back to fetch the record, so it must be rebound on every call or
        // a recycled row would act on the record it showed before.
        holder.checkBox.setTag(position); // This line is important.
        holder.infoView.setTag(position);

        // A new ImageCache is made for every bound row; showImage gets the record code and draws
        // into the info view.
        ImageCache il = new ImageCache();
        il.showImage(getContext(), dataModel.getCode(),  holder.infoView );

        return result;
    }

    /**
     * Only checkbox clicks do anything beyond logging; the info image shares this listener and
     * falls through to default.
     */
    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        Record record = getItem(position);

        Log.d("elegirM", "onClick"    );

        switch (v.getId())
        {
            case R.id.checkBox:

                // findViewById on a view returns that view itself when its id matches, so this is
                // the clicked checkbox, whose checked state has already flipped when the click
                // arrives.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);

                Log.d("elegirM", "miembro de donde viene->"  + record.getCode() + " " + record.getTitle()  );


                if(checkBox.isChecked() ){

                    Log.d("elegirM", "checkeado AGREGO"    );

                    // Guards against duplicates, so checking a code that is already present leaves
                    // the list unchanged.
                    if (!selectedMembers.contains(record.getCode())){
                        selectedMembers.add(record.getCode() );
                    }

                    for(Integer i = 0; i< selectedMembers.size(); i++){
                        Log.d("elegirM", "miembros->" + i + "->" +  selectedMembers.get(i)    );
                    }

                }
                else{
                    Log.d("elegirM", "NO checkeado SACO"    );

                    for(Integer i = 0; i< selectedMembers.size(); i++){
                        Log.d("elegirM", "ANTES miembros->" + i + "->" +  selectedMembers.get(i)    );
                    }

                    // remove(Object) drops the first equal entry and ignores a code that is
                    // absent.
                    selectedMembers.remove(record.getCode());

                    for(Integer i = 0; i< selectedMembers.size(); i++){
                        Log.d("elegirM", "DESPUES miembros->" + i + "->" +  selectedMembers.get(i)    );
                    }

                }

                //verifico que este la propia userId
                Boolean usuarioLocalEsta = false;
                // The local user id is compared case-insensitively with each entry and appended if
                // missing, so it ends up in the saved room even after the user unchecks their own
                // row.
                for(Integer i = 0; i< selectedMembers.size(); i++){
                    Log.d("elegirM", "usuarioLocalEsta miembros->" + i + "->" +  selectedMembers.get(i)    );

                    if (UserPrefs.getInstance().getUserId(getContext() ).equalsIgnoreCase(selectedMembers.get(i))){
                        usuarioLocalEsta = true;
                    }

                }

                if (!usuarioLocalEsta ){
                    Log.d("elegirM", "usuarioLocalEsta AGREGO!!!"    );
                    selectedMembers.add(UserPrefs.getInstance().getUserId(getContext() ) );
                }
                else{
                    Log.d("elegirM", "usuarioLocalEsta NO agrego"    );
                }

                // Sorting makes the room name independent of click order, e.g. checking "bob" then
                // "Ann" with local user "carl" gives Ann, bob, carl.
                Collections.sort(selectedMembers, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });

                // Joins with "_" and no trailing separator, so the example above becomes
                // "Ann_bob_carl".
                String sala = "";
                for(Integer i = 0; i< selectedMembers.size(); i++){
                    Log.d("elegirM", "ORDENADO miembros->" + i+ "->" +  selectedMembers.get(i)    );

                    if (i == 0){
                        sala = selectedMembers.get(i);
                    }
                    else{
                        sala = sala + "_" +  selectedMembers.get(i);
                    }

                }

                Log.d("elegirM", "SALA ACTIVA->" + sala    );

                PreferencesStore preferencesStore  = new PreferencesStore();
                String grupoActivo = preferencesStore .getGrupoActivo(getContext());
                // With active group "g1" the saved value is "sala__g1__Ann_bob_carl"; it is
                // rewritten on every checkbox click.
                preferencesStore .putComun(getContext(), "salaActiva", "sala" + "__" + grupoActivo + "__" +  sala);

                break;
            default:
                break;
        }




    }



}
