package ar.com.garveto.emobi.locator;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ar.com.garveto.emobi.locator.models.LocationReading;

import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomOutcomingTextMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<LocationReading> {

    private ImageView statusView;

    public CustomOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        this.statusView = itemView.findViewById(R.id.estado);

    }

    @Override
    public void onBind(final LocationReading message) {
        super.onBind(message);

        // Same status codes and icons as the outgoing image holder; keep both mappings in sync.
        // Unknown codes leave the icon from the previous bind.
        if (message.getAccuracy().equalsIgnoreCase("50")) { //reloj

            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "message.getEstado() postmensajegrupo RELOJ");

            this.statusView.setImageResource(R.drawable.clock);

        }

        if (message.getAccuracy().equalsIgnoreCase("100")) { //Tilde gris
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "message.getEstado() postmensajegrupo tilde gris");


            this.statusView.setImageResource(R.drawable.untildegris);

        }


        if (message.getAccuracy().equalsIgnoreCase("110")) { //Tilde violeta
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "message.getEstado() postmensajegrupo tilde violeta");


            this.statusView.setImageResource(R.drawable.tildesimplevioleta);

        }

        if (message.getAccuracy().equalsIgnoreCase("150")) { //Doble gris
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "message.getEstado() postmensajegrupo DOBLE tilde gris");

            this.statusView.setImageResource(R.drawable.dostildesgris);

        }

        if (message.getAccuracy().equalsIgnoreCase("200")) { //Doble celeste
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "message.getEstado() postmensajegrupo DOBLE tilde celeste");

            this.statusView.setImageResource(R.drawable.dostildescelestes);

        }

        // Runs after super.b so the black text colour overrides whatever the base binding applied.
        this.time.setTextColor(Color.parseColor("#000000"));
        this.time.setText(time.getText());
    }
}
