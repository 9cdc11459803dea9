/*
 * Binds a chat-kit dialog row for a PlaceGroup. After the library's default binding, it fills a
 * circular MultiImageView with avatars of the dialog's members other than the current user. For
 * one-to-one dialogs it also shows an online or offline dot. Member ids come from the active
 * group's comma-separated list when the dialog id marks a group, and otherwise from the
 * underscore-joined ids inside the dialog id.
 */
package ar.com.garveto.emobi.locator;

import android.content.Context;
import android.util.Log;
import android.view.View;

import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.PlaceGroup;
import ar.com.garveto.emobi.locator.models.PlaceItem;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.stfalcon.multiimageview.MultiImageView;

public class  DialogViewHolder extends DialogsListAdapter.DialogViewHolder<PlaceGroup> {

    MultiImageView avatarView;
    Context context;
    private View onlineIndicator;
    public  DialogViewHolder(View view)
    {
        super(view);
        onlineIndicator = view.findViewById(R.id.onlineIndicator);
        avatarView = view.findViewById(R.id.iv);
        // The view's context is kept for the store, preference and image-cache lookups made in
        // onBind.
        context = view.getContext();
    }

    @Override
    public void onBind(PlaceGroup dialog) {
        super.onBind(dialog);
        Log.d("CustomDialogViewHolder"," dialogo->id->" + dialog.getId());
        // the third part of the id is either "grupo" or the member ids joined by "_"
        String dialogPhoto = dialog.getId().split("__")[2];
        ImageCache imageCache = new ImageCache();
        // Holders are recycled, so images from the previous dialog are cleared before new ones are
        // added.
        avatarView.clear();
        if (dialogPhoto.equalsIgnoreCase("grupo"))
        {
            GroupStore groupStore = new GroupStore();
            // The member list is comma-separated; for "u1,u2,u3" with current user u2, avatars are
            // loaded for u1 and u3 only.
            String groupMembers = groupStore.getMembers(this.context,groupStore.getActiveGroup(this.context));
            for (int i=0; i<groupMembers.split(",").length; i++)
            {
                String s_member = groupMembers.split(",")[i];
                if (!UserPrefs.getInstance().getUserId(this.context).equalsIgnoreCase(s_member)) {
                        imageCache.loadIntoMultiImage(this.context, s_member, avatarView);
                        avatarView.setShape(MultiImageView.Shape.CIRCLE);
                }
            }        }
         else
        {
            // Same filtering over underscore-joined ids: "u1_u2" with current user u1 loads only
            // u2.
            for (int i=0; i<dialogPhoto.split("_").length; i++)
            {
                String s_member=dialogPhoto.split("_")[i];
                if (!UserPrefs.getInstance().getUserId(this.context).equalsIgnoreCase(s_member)) {
                    imageCache.loadIntoMultiImage(this.context, s_member, avatarView);
                    avatarView.setShape(MultiImageView.Shape.CIRCLE);
                }
            }
        }
        // Dialogs with several users hide the dot; a single user must be a PlaceItem, and its
        // isEnabled value picks the colour.
        if (dialog.getUsers().size() > 1){
                onlineIndicator.setVisibility(View.GONE);
        }
        else {
            PlaceItem place = (PlaceItem) dialog.getUsers().get(0);
            boolean online = place.isEnabled();
            // Visibility is set again because this recycled holder may have hidden the dot for an
            // earlier group dialog.
            onlineIndicator.setVisibility(View.VISIBLE);
            if (online)
            {
                onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_online);
            } else
            {
                onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_offline);
            }
        }
    }
}
