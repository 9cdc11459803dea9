package ar.com.garveto.emobi.locator;

import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import ar.com.garveto.emobi.locator.models.LocationReading;

import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomOutcomingImageMessageViewHolder
        extends MessageHolders.OutcomingImageMessageViewHolder<LocationReading> {

    private ImageView statusView;


    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);

        this.statusView = itemView.findViewById(R.id.estado);

    }

    @Override
    protected Object getPayloadForImageLoader(LocationReading message) {
        int anchoImagen = 100;
        int altoImagen = 100;
        return new Pair<>(anchoImagen, altoImagen);
    }

    @Override
    public void onBind(final LocationReading message) {

        super.onBind(message);

        this.time.setText(time.getText());

        // The accuracy string carries the send status: 50 clock, 100 single grey tick, 110 single
        // violet tick, 150 double grey, 200 double blue. Any other value leaves the icon from the
        // previous bind of this recycled view. A null value throws.
        if (message.getAccuracy().equalsIgnoreCase("50")) //reloj
        {
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "postmensajegrupo RELOJ");

            this.statusView.setImageResource(R.drawable.clock);

        }

        if (message.getAccuracy().equalsIgnoreCase("100")) //Tilde gris
        {
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "postmensajegrupo tilde gris");

            this.statusView.setImageResource(R.drawable.untildegris);

        }


        if (message.getAccuracy().equalsIgnoreCase("110")) //Tilde violeta
        {
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "message.getEstado() postmensajegrupo tilde violeta");

            this.statusView.setImageResource(R.drawable.tildesimplevioleta);

        }

        if (message.getAccuracy().equalsIgnoreCase("150")) //Doble Tilde gris
        {
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "postmensajegrupo DOBLE tilde gris");

            this.statusView.setImageResource(R.drawable.dostildesgris);

        }

        if (message.getAccuracy().equalsIgnoreCase("200")) //Doble Tilde Azul
        {
            final String TAG = "CustomOutcomingTMVH";

            Log.d(TAG, "postmensajegrupo DOBLE tilde azul");

            this.statusView.setImageResource(R.drawable.dostildescelestes);

        }
    }
}
