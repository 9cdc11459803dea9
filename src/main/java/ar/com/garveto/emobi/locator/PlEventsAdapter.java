/*
 * Lists EventItem records as rows showing name, time, version and detail, and lets the info icon
 * delete an event. A click deletes the event from EventStore by its timestamp and posts a
 * "borrarEvento" StringPair carrying that timestamp on the default EventBus. onClick leaves the
 * adapter's own list unchanged, so the row stays until a listener reloads the data. Rows are
 * recycled through a holder stored in each view's tag.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.garveto.emobi.locator.models.EventItem;
import ar.com.garveto.emobi.locator.models.EventStore;
import ar.com.garveto.emobi.locator.models.StringPair;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PlEventsAdapter extends ArrayAdapter<EventItem> implements View.OnClickListener{

    /**
     * Kept so onClick can pass a context to EventStore.
     */
    Context context;

    public PlEventsAdapter(ArrayList<EventItem> data, Context context) {
        super(context, R.layout.row_item_eventospl, data);
        this.context = context;
    }

    /**
     * Formats epoch milliseconds with the given pattern in the device's default zone, building a
     * new formatter on each call.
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
        EventItem dataModel=(EventItem) object;

        Log.d("CustomAdapter", "refrescarEventos click");
        switch (v.getId())
        {
            case R.id.item_info:
                // delete the event and tell listeners which one was removed
                new EventStore().deleteEvent(context, Long.toString(dataModel.getTimestamp()));
                Log.d("CustomAdapter", "refrescarEventos 0   date->" + Long.toString(dataModel.getTimestamp()));
                EventBus.getDefault().post(new StringPair("borrarEvento", Long.toString(dataModel.getTimestamp())));
                break;
        }
    }
    // View lookup cache
    private static class PlEventViewHolder {
        TextView nameText;
        TextView typeText;
        TextView versionText;
        TextView detailText;
        ImageView infoImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        EventItem item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        PlEventViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // Without a recycled row, the layout is inflated and its five child views are looked up
        // once and cached in the holder.
        if (convertView == null) {
            viewHolder = new PlEventViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_eventospl, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionText = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.detailText = (TextView) convertView.findViewById(R.id.text1);
            viewHolder.infoImage = (ImageView) convertView.findViewById(R.id.item_info);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            viewHolder = (PlEventViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.nameText.setText(item.getName());
        // getTimestamp is treated as epoch milliseconds.
        viewHolder.typeText.setText(formatDate(item.getTimestamp(), "yyyy-MM-dd HH:mm:ss"));
        viewHolder.versionText.setText(item.getVersion());
        viewHolder.detailText.setText(item.getDetail());
        viewHolder.infoImage.setOnClickListener(this);
        // Stores the current position so a click deletes the right event after recycling.
        viewHolder.infoImage.setTag(position);

        // Return the completed view to render on screen
        return result;
    }
}
