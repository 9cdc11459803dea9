/*
 * Shows Record items in row_item_miembro_pl rows. Each row puts the record's status in the type
 * field, its title in the name field, and the picture stored under its code in the info image.
 * Child views are cached in a MemberRowHolder kept as the row view's tag. The info image carries
 * the row position as its own tag, so onClick can look the record up.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.Record;

import java.util.ArrayList;

public class MemberListAdapter extends ArrayAdapter<Record> implements View.OnClickListener {

    public MemberListAdapter(ArrayList<Record> data, Context context) {
        super(context, R.layout.row_item_miembro_pl, data);
    }

    /**
     * Child views of one row, found once at inflation and reused through the row view's tag.
     */
    private static class MemberRowHolder {
        TextView nameText;
        TextView typeText;
        TextView versionText;
        ImageView infoImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Record dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        MemberRowHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new MemberRowHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_miembro_pl, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionText = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoImage = (ImageView) convertView.findViewById(R.id.item_info);

            convertView.setTag(viewHolder);
        } else {
            // Recycled row: the cached holder is rebound, so every field below is set on each call
            // and none keeps the previous record's values.
            viewHolder = (MemberRowHolder) convertView.getTag();
        }

        viewHolder.typeText.setText(dataModel.getStatus());
        viewHolder.nameText.setText(dataModel.getTitle());

        // The version field is blanked on every bind so a recycled row never keeps older text.
        viewHolder.versionText.setText( "" );
        viewHolder.infoImage.setOnClickListener(this);
        // The position tag is refreshed on each bind so a tap resolves to the record this row now
        // shows.
        viewHolder.infoImage.setTag(position);

        // The picture is requested by the record's code, not its title, for the info image.
        new ImageCache().showImage( this.getContext() , dataModel.getCode(), viewHolder.infoImage);

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Reads the Integer position stored on the info image in getView; a view without that tag
        // would fail the cast.
        int position = (Integer) v.getTag();
        Record dataModel = getItem(position);

        switch (v.getId())
        {
            case R.id.item_info:
                break;
        }
    }
}
