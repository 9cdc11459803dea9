package ar.com.garveto.emobi.locator;

import android.view.View;
import android.widget.TextView;

import ar.com.garveto.emobi.locator.models.LocationReading;

import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingImageMessageViewHolder
        extends MessageHolders.IncomingImageMessageViewHolder<LocationReading> {

    private View onlineIndicator;
    private TextView nameView;

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
        nameView = (TextView) itemView.findViewById(R.id.nombre);
    }

    @Override
    public void onBind(final LocationReading message) {
        // The base binding runs first; the sender's name is set after it.
        super.onBind(message);
        String nombre = message.getUser().getName();
        nameView.setText(nombre);
        boolean online = message.getUser().isEnabled();
        onlineIndicator.setBackgroundResource(online ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline);


    }
}
