/*
 * Renders each PlaceRecord as a chat-style list row: a time-and-group header, the record's
 * image-url field as body text, and an avatar. getView reuses recycled rows through a holder kept
 * in the view's tag, then asks LocatorDataStore for an avatar code stored under the record's
 * title. When the store answers "error" it loads a circular photo from private storage with
 * Picasso; otherwise it shows one of the bundled drawables. The avatar view also carries the row
 * position as its tag, so onClick can find the item that was tapped.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import ar.com.garveto.emobi.locator.models.CircleTransformation;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PlaceRecord;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ChatAdapter extends ArrayAdapter<PlaceRecord> implements View.OnClickListener{

    /**
     * ArrayAdapter keeps this list as its backing data, so later changes to it appear after
     * notifyDataSetChanged.
     */
    public ChatAdapter(ArrayList<PlaceRecord> data, Context context, FragmentManager fragmentManager) {
        super(context, R.layout.row_item_chat, data);

    }

    @Override
    public void onClick(View v) {

        // getView stores the row position in the tag, so this cast works only on views that
        // getView has already bound.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        PlaceRecord dataModel=(PlaceRecord) object;

        switch (v.getId())
        {
            case R.id.item_info:

                break;
        }
    }
    // View lookup cache
    private static class ChatViewHolder {
        /**
         * Filled once when a row is inflated, then reused for every later bind of that row.
         */
        TextView nameText;
        TextView typeText;
        TextView versionText;
        ImageView infoImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        PlaceRecord item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ChatViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A null convertView means no recycled row is available, so the row is inflated and its
        // child lookups are cached once; passing false lets the ListView attach the row itself
        // while the parent's layout params still apply.
        if (convertView == null) {
            viewHolder = new ChatViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item_chat, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionText = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoImage = (ImageView) convertView.findViewById(R.id.item_info);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set on its first inflation.
            viewHolder = (ChatViewHolder) convertView.getTag();
            result = convertView;
        }

        // The avatar code is read again on every bind, keyed by the record title.
        LocatorDataStore dataStore = new LocatorDataStore();
        String avatar = dataStore.readAvatar(this.getContext(), item.getTitle());

        // without a stored avatar code the photo is read from the app's image directory
        if (avatar.equalsIgnoreCase("error"))
        {
            ContextWrapper cw = new ContextWrapper(getContext());
            String directory="imageDir";
            Context context = this.getContext();
            // getDir returns the private directory for that name, creating it when needed; title
            // "x" resolves to x.jpg inside it.
            File directory2 = cw.getDir(directory, Context.MODE_PRIVATE);
            File mypath=new File(directory2, item.getTitle() + ".jpg");

            Log.w("customAdapterChat", "PhotoLoader chat leo foto:" + mypath.toString());
            RequestCreator request = Picasso.get()
                    .load(mypath);

            // A missing or unreadable file shows the launcher icon instead, and the circle
            // transform crops whatever bitmap loads.
            request.error(R.mipmap.ic_launcher);
            request.transform(new CircleTransformation());
            // The load is asynchronous and Picasso ties it to the ImageView, so a later request
            // into the same recycled view replaces this one.
            request.into(viewHolder.infoImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d("customAdapterChat", "PhotoLoader Success image loading...");
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
        else
        {
            // Cancels any pending photo load on this recycled view, so it cannot overwrite the
            // drawable set below.
            Picasso.get().cancelRequest(viewHolder.infoImage);
            // Each code is checked on its own; a code outside these five leaves whatever image the
            // recycled view already showed.
            if (avatar.equalsIgnoreCase("100"))
            {
                viewHolder.infoImage.setImageResource(R.drawable.a100);
            }
            if (avatar.equalsIgnoreCase("200"))
            {
                viewHolder.infoImage.setImageResource(R.drawable.a200);
            }
            if (avatar.equalsIgnoreCase("300"))
            {
                viewHolder.infoImage.setImageResource(R.drawable.a300);
            }
            if (avatar.equalsIgnoreCase("400"))
            {
                viewHolder.infoImage.setImageResource(R.drawable.a400);
            }
            if (avatar.equalsIgnoreCase("500"))
            {
                viewHolder.infoImage.setImageResource(R.drawable.a500);
            }

        }

        viewHolder.typeText.setText(item.getImageUrl());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // getDescription must hold epoch milliseconds as decimal text, or Long.valueOf throws
        // NumberFormatException; "0" formats as 1970-01-01 00:00:00 in UTC, shifted to the device
        // zone.
        calendar.setTimeInMillis(Long.valueOf(item.getDescription()));
        String fecha = sdf.format(calendar.getTime());
        viewHolder.nameText.setText(fecha + " " + item.getGroupId() + ":");

        // Cleared on every bind so a recycled row keeps no stale text.
        viewHolder.versionText.setText("");

        viewHolder.infoImage.setOnClickListener(this);
        // Stores the current position so onClick reads the right item even after the row is
        // recycled.
        viewHolder.infoImage.setTag(position);

        // Return the completed view to render on screen
        return result;
    }
}
