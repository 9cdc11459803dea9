package ar.com.garveto.emobi.locator;

import android.view.View;
import android.widget.TextView;

import ar.com.garveto.emobi.locator.models.LocationReading;

import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingTextMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<LocationReading> {

    private View onlineIndicator;
    private TextView nameView;

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
        nameView = (TextView) itemView.findViewById(R.id.nombre);
    }

    @Override
    public void onBind(final LocationReading message) {
        super.onBind(message);
        String nombre = message.getUser().getName();
        nameView.setText(nombre);

        boolean online = message.getUser().isEnabled();
        // Both states set the background, so a recycled holder never keeps a previous user's
        // indicator.
        if (online) {
            onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_online);
        } else {
            onlineIndicator.setBackgroundResource(R.drawable.shape_bubble_offline);
        }

        // The payload must be a ClickListenerHolder or null. Any other type throws here. With
        // null, clicks are ignored.
        final ClickListenerHolder holder = (ClickListenerHolder) this.payload;
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder != null) {
                    // The listener is read at click time, so it may be assigned or changed after
                    // binding.
                    ClickCallback cl = holder.listener;
                    if (cl != null) {
                        cl.onClicked();
                    }
                }
            }
        });
    }


    public interface ClickCallback {
        void onClicked();
    }

    /**
     * Mutable box passed as the holder payload so the callback can be set later.
     */
    public static class ClickListenerHolder {
        public ClickCallback listener;
    }
}
