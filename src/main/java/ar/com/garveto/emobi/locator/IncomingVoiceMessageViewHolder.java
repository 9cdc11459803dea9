/*
 * Chat row for an incoming voice message whose audio source and length come from the bound
 * LocationReading's marker. onBind fills in the sender name, the formatted length and the time,
 * and stores the marker label in the time view's tag. Tapping the play button reads that tag back
 * and calls playAudio, which either starts a new MediaPlayer fed through EmobiApiHelper or
 * releases it through stopPlayer. While it plays, a Handler polls the player every 200 ms to show
 * the elapsed time, and isPlaying and mediaPlayer are per-row state shared by the click handler,
 * the poller and the completion listener.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ar.com.garveto.emobi.locator.models.LocationReading;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IncomingVoiceMessageViewHolder
        extends MessageHolders.IncomingTextMessageViewHolder<LocationReading> {


    private TextView durationText;
    private ImageView playButton;
    Context context;
    private TextView timeText;
    /**
     * True from the tap that starts playback until completion or a second tap; it decides whether
     * the next tap starts or stops playback.
     */
    Boolean isPlaying = false;
    private TextView nameText;
    /**
     * Non-null only during playback; stopPlayer releases it and sets it to null, which is also
     * what ends the polling Runnable.
     */
    MediaPlayer mediaPlayer;

    public IncomingVoiceMessageViewHolder(final View itemRoot, Object payload) {
        super(itemRoot, payload);
        durationText = (TextView) itemRoot.findViewById(R.id.duration);
        timeText = (TextView)  itemRoot.findViewById(R.id.time);

        playButton = (ImageView) itemRoot.findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("audio","onPlayClick INCOMING->"+ playButton.getTag() + "  url->" + timeText.getTag());
                // The tag is set in onBind, so this relies on the row having been bound before it
                // is tapped.
                playAudio(itemRoot, timeText.getTag().toString()); // ->timeText es donde guardo apiaudio
            }
        });

        nameText = (TextView)itemRoot.findViewById(R.id.nombre);

        context = itemRoot.getContext();
    }



/**
     * Formats the duration of voice to readable format
     * @param duration voice duration in seconds
     * @return formatted voice duration
     */
    public static String formatDuration(int duration) {
        // Hours appear only from one hour on: 75 gives "01:15" and 3725 gives "01:02:05". The
        // seconds become a Date that many milliseconds after the epoch, formatted in GMT so no
        // local time-zone offset shows up in the hour field.
        boolean isNeedHours = duration >= 3600;
        Date date = new Date(duration * 1000);
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat(isNeedHours ? "HH:mm:ss" : "mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }


    /**
     * Restores the play icon and releases the player; it expects mediaPlayer to be non-null, and
     * isPlaying is reset by its callers, not here.
     */
    private void stopPlayer() {
        playButton.setImageResource(R.drawable.ic_play_black);
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public void onBind(LocationReading message) {
        super.onBind(message);

        String nombre = message.getUser().getName();
        nameText.setText(nombre);

        // The marker's count is treated as the length in seconds and is shown until playback
        // replaces it with the live position.
        durationText.setText(formatDuration(message.getMarker().getCount()));

        String timeString = DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME);

        timeText.setText(timeString);

        // Looked up again from itemView; the tag holds the message id, which the click handler
        // only logs.
        playButton = (ImageView) itemView.findViewById(R.id.play);
        playButton.setTag(message.getId());

        // Each bind overwrites the label, so a reused row always plays the source of the message
        // it currently shows.
        timeText.setTag(message.getMarker().getLabel());// en el stringPath url de la api
    }



    public void playAudio(View itemRoot, String uel) {
        Log.e("audio", "onRadioClick() isPLAYING="+isPlaying);

        // Without write permission for external storage nothing plays: a request is posted on the
        // EventBus tagged "incomingVoiceMessage", and isPlaying stays unchanged so a later tap
        // tries again.
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Si el permiso fue quitado despues haber empezado la grabacion
            Log.d("audio", "onPlayMic grabar() sin permiso acceder a archivos LO PIDO");
            EventBus.getDefault().post(new StringPair("solicitarPermisoWRITE_EXTERNAL_STORAGE", "incomingVoiceMessage"));


        } else
        {
            // Tengo permiso

            if (!isPlaying)
            {
                // The flag and the stop icon are set before the player is created and handed over,
                // so the next tap takes the stop branch.
                isPlaying = true;
                playButton.setImageResource(R.drawable.detener);

//-- pongo timer para que me lea el mediplayr cada 200ms y me pongan la duracion en "audio"

                final Handler handlerMediaplayer = new Handler();
                // First runs 200 ms after the tap, then re-posts itself every 200 ms while the
                // player reports playing, showing the elapsed whole seconds (2,450 ms shows
                // "00:02"). When the player is not playing at a tick, it shows the total length
                // and stops re-posting; when mediaPlayer is null, it simply stops.
                final Runnable r = new Runnable() {
                    public void run() {

                        Log.e("audio","run!");

                        if (mediaPlayer != null) {

                            if (mediaPlayer.isPlaying()) { // si estoy leyendo...
                                Log.e("audio","run! CP:"+mediaPlayer.getCurrentPosition()/1000);
                                durationText.setText(formatDuration(mediaPlayer.getCurrentPosition() / 1000));
                                handlerMediaplayer.postDelayed(this, 200); //vuelve a dispararse
                            } else {
                                // termino. Poner la duracion final
                                durationText.setText(formatDuration(mediaPlayer.getDuration() / 1000));

                                handlerMediaplayer.removeCallbacks(this);//la limpio para que no vuelva a enviarse
                                Log.e("audio","run! fin x not playing");
                            }
                        }
                        else
                        {
                            // la saque por stopPlayer
                            handlerMediaplayer.removeCallbacks(this);//la limpio para que no vuelva a enviarse
                            Log.e("audio","run! fin x null");
                        }
                    }
                };
                handlerMediaplayer.postDelayed(r, 200);

              //--
                mediaPlayer = new MediaPlayer();

                int currentVolume = 1;
                int maxVolume = 50 ;

                // calculate the log
                 double logVolume  = Math.log(currentVolume) / Math.log(maxVolume);

                // Shows the final length, releases the player and clears isPlaying, so the next
                // tap builds a new player; the poller then finds mediaPlayer null and ends.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.e("audio","onCompletion");
                        durationText.setText(formatDuration(mp.getDuration() / 1000));
                        stopPlayer();
                        isPlaying = false;
                    }
                });
                // Passes the new player and the stored label string to EmobiApiHelper; this method
                // itself never calls prepare or start on the player.
                new EmobiApiHelper().downloadPhotoIntoPlayer(context, mediaPlayer, uel);
            }
            else
            {
                // ya estaba reproduciendo, se toco detener
                isPlaying = false;
                // A tap during playback releases the player at once; the poller sees null on its
                // next tick and stops.
                stopPlayer();
            }
        }
    }

}
