/*
 * Binds MemberItem records to row_item rows and opens a MemberFragment with the chosen member's
 * details when a row's info icon is tapped. getView reuses recycled rows through an ItemRowHolder
 * kept in the row view's tag, and it puts the row position in the info icon's tag. onClick reads
 * that tag back to find the item, so the tag has to be set during binding before any click can be
 * resolved. The FragmentManager passed to the constructor is kept for the transaction that shows
 * the fragment.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ar.com.garveto.emobi.locator.fragments.MemberFragment;
import ar.com.garveto.emobi.locator.models.MemberItem;

import java.util.ArrayList;

public class ItemListAdapter extends ArrayAdapter<MemberItem> implements View.OnClickListener {

    /**
     * Used by onClick to begin the transaction that adds a MemberFragment to the content_main
     * container.
     */
    FragmentManager fragmentManager;

    public ItemListAdapter(ArrayList<MemberItem> data, Context context, FragmentManager fragment_Manager) {
        super(context, R.layout.row_item, data);
        this.fragmentManager = fragment_Manager;
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups; it is stored
     * as the row view's tag.
     */
    private static class ItemRowHolder {
        TextView nameText;
        TextView typeText;
        TextView versionText;
        ImageView infoImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        MemberItem dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ItemRowHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            viewHolder = new ItemRowHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_item, parent, false);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
            viewHolder.versionText = (TextView) convertView.findViewById(R.id.version_number);
            viewHolder.infoImage = (ImageView) convertView.findViewById(R.id.item_info);

            convertView.setTag(viewHolder);
        } else {
            // Recycled row: the holder is read back from the tag, which works because every row
            // inflated above had setTag called on it.
            viewHolder = (ItemRowHolder) convertView.getTag();
        }

        viewHolder.nameText.setText(dataModel.getUsername() );
        viewHolder.typeText.setText("");
        viewHolder.versionText.setText( "Hola");
        viewHolder.infoImage.setOnClickListener(this);
        // The position tag is rewritten on every bind, so a recycled icon reports the row it
        // currently shows, not the row it was first inflated for.
        viewHolder.infoImage.setTag(position);
        viewHolder.infoImage.setEnabled(true);

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The position comes from the Integer tag set in getView; a clicked view without that tag
        // would fail this cast.
        int position = (Integer) v.getTag();
        MemberItem dataModel = getItem(position);

        switch (v.getId())
        {
            case R.id.item_info:

                Fragment fragment = new MemberFragment();
                Bundle args = new Bundle();
                // Each member field goes into the fragment's argument Bundle under a fixed string
                // key.
                args.putString("username", dataModel.getUsername()) ;
                args.putString("email", dataModel.getEmail()) ;
                args.putString("type", dataModel.getType()) ;
                args.putString("key", dataModel.getKey()) ;
                args.putString("group", dataModel.getGroup()) ;

                fragment.setArguments(args);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // add puts the fragment into content_main on top of what is already there rather
                // than replacing it, and commit schedules the change instead of running it at
                // once.
                transaction.add(R.id.content_main,fragment );
                transaction.commit();

                break;
        }
    }
}
