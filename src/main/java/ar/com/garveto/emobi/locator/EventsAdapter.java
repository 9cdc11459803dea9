/*
 * Turns HistoryEntry records into list rows showing a label, a formatted time, and a text built
 * from an event code followed by the entry's detail. Rows are recycled through a holder stored in
 * each view's tag. The info icon carries its row position, so onClick can find the tapped entry.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.garveto.emobi.locator.models.HistoryEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EventsAdapter extends ArrayAdapter<HistoryEntry> implements View.OnClickListener{

    /**
     * ArrayAdapter keeps this list as its backing data, so later changes to it appear after
     * notifyDataSetChanged.
     */
    public EventsAdapter(ArrayList<HistoryEntry> data, Context context) {
        super(context, R.layout.row_item_events, data);
    }

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in the device's default
     * zone; 0 with "yyyy-MM-dd" gives "1970-01-01" in a UTC zone. A new formatter is built on each
     * call, so calls share no formatter state.
     */
    public static String formatDate(long timestamp, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return sdf.format(calendar.getTime());
    }

    @Override
    public void onClick(View v) {

        // getView stores the row position in this tag, so the cast holds only for views it has
        // bound.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        HistoryEntry dataModel=(HistoryEntry) object;

        switch (v.getId())
        {
            case R.id.item_info:

                break;
        }
    }
    // View lookup cache
    private static class EventViewHolder {
        TextView nameText;
        TextView typeText;
        TextView versionText;
        ImageView infoImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        HistoryEntry t_item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        EventViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Without a recycled row, the layout is inflated and its four child views are looked up
        // once and cached in the holder.
        if (convertView == null) {
            viewHolder = new EventViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_events, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionText = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoImage = (ImageView) convertView.findViewById(R.id.item_info);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            viewHolder = (EventViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.nameText.setText(t_item.getLabel());
        // getTimestamp is treated as epoch milliseconds.
        viewHolder.typeText.setText(formatDate(t_item.getTimestamp(), "yyyy-MM-dd HH:mm:ss"));
        // translate the event code into its text
        String eventoTraducido = "";
        // Each code is compared on its own, ignoring case. An unknown code leaves the prefix
        // empty, so code "99" with detail "X" shows " X".
        if(t_item.getTitle().equalsIgnoreCase("10"))
            eventoTraducido = getContext().getString(R.string.entro_en);

        if(t_item.getTitle().equalsIgnoreCase("20"))
            eventoTraducido = getContext().getString(R.string.se_estaciono_en);

        if(t_item.getTitle().equalsIgnoreCase("30"))
            eventoTraducido = getContext().getString(R.string.salio_de);

        if(t_item.getTitle().equalsIgnoreCase("88"))
            eventoTraducido = getContext().getString(R.string.creo_geovalla);

        if(t_item.getTitle().equalsIgnoreCase("89"))
            eventoTraducido = getContext().getString(R.string.borro_geovalla);

        if(t_item.getTitle().equalsIgnoreCase("90"))
            eventoTraducido = getContext().getString(R.string.edito_geovalla);

        if(t_item.getTitle().equalsIgnoreCase("100"))
            eventoTraducido = getContext().getString(R.string.low_battery);

        // The translated text and the detail are joined by a single space.
        viewHolder.versionText.setText(eventoTraducido + " " + t_item.getDetail());
        viewHolder.infoImage.setOnClickListener(this);
        // Stores the current position so a click reads the right entry after recycling.
        viewHolder.infoImage.setTag(position);

        // Return the completed view to render on screen
        return result;
    }
}
