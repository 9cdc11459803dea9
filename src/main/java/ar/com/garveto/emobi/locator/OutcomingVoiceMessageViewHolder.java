/*
 * Binds an outgoing voice message to a chat row, showing its length, its send time and a status
 * icon, and plays its audio when the play button is tapped. onBind stores the duration from the
 * message marker's count and puts the marker's label on the time view as a tag. The click handler
 * reads that tag and passes it to playAudio as the file path. playAudio switches between starting
 * a new MediaPlayer and releasing the current one, using the shared isPlaying flag, while a
 * Handler polls the player every 200 ms to show elapsed time.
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

import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.LocationReading;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.stfalcon.chatkit.messages.MessageHolders;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class OutcomingVoiceMessageViewHolder
        extends MessageHolders.OutcomingTextMessageViewHolder<LocationReading> {


    /**
     * Current player. It is null until the first play and again after releasePlayer; the polling
     * runnable treats null as its signal to stop.
     */
    MediaPlayer mediaPlayer;
    /**
     * Read by playAudio to choose between starting and stopping. It is set true on start and false
     * on completion or stop.
     */
    Boolean isPlaying = false;
    /**
     * Length in seconds of the last bound message. It is written back into durationView when
     * playback finishes or is stopped.
     */
    int duration;

    private ImageView statusView;
    private ImageView playButton;
    private TextView durationView;
    private TextView timeView;
    Context context;

    /**
     * The click handler calls toString on the time view's tag, so it depends on onBind having set
     * that tag; with no tag the call throws NullPointerException.
     */
    public OutcomingVoiceMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        timeView = (TextView) itemView.findViewById(R.id.time);

        playButton = (ImageView) itemView.findViewById(R.id.play);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("audio", "onPlayClick OUTCOMING->"+ playButton.getTag() + "  url->" + timeView.getTag() );
                playAudio(itemView, timeView.getTag().toString());
            }
        });

        statusView = (ImageView) itemView.findViewById(R.id.estado);

        context = itemView.getContext();
    }


    /**
     * Treats the seconds as an instant after the epoch, formatted in GMT so no local offset shifts
     * it. It uses mm:ss below 3600 and HH:mm:ss from 3600 up. Examples: 75 gives 75000 ms and
     * "01:15"; 3725 gives "01:02:05"; 90000 gives "01:00:00", because HH wraps at 24 hours.
     */
    public static String formatTime(int duration) {
        Date date = new Date(duration * 1000);
        SimpleDateFormat simpleDateFormat;
        if (duration >= 3600) {
            simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        }else {
            simpleDateFormat = new SimpleDateFormat("mm:ss");
        }
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }


    /**
     * mediaPlayer must be non-null here. Nulling the field after release lets the polling runnable
     * detect that the player is gone.
     */
    private void releasePlayer() {
        mediaPlayer.release();
        mediaPlayer = null;
    }
    /**
     * The marker's count is the duration in seconds, and the marker's label is the audio path kept
     * as the time view's tag. The accuracy string selects the status icon.
     */
    @Override
    public void onBind(LocationReading message) {
        super.onBind(message);


        int dur = message.getMarker().getCount();
        duration = dur;
        durationView.setText(formatTime(dur));
        timeView.setText(com.stfalcon.chatkit.utils.DateFormatter.format(message.getCreatedAt(), com.stfalcon.chatkit.utils.DateFormatter.Template.TIME));

        playButton = (ImageView) itemView.findViewById(R.id.play);
        // The message id tag is read only by the log line in the click handler.
        playButton.setTag(message.getId());

        timeView.setTag(message.getMarker().getLabel());



        // Accuracy is compared case-insensitively against five codes, each of which sets one icon.
        // Any other value leaves whatever icon the view held before, which in a recycled row may
        // come from a previously bound message.
        if(message.getAccuracy().equalsIgnoreCase("50")) {
            //Nuevo Mensaje
            Log.d("CustomOutcomingTMVH", "postmensajegrupo RELOJ");
            statusView.setImageResource(R.drawable.clock);
        }

        if(message.getAccuracy().equalsIgnoreCase("100")) {
            //tilde gris
            Log.d("CustomOutcomingTMVH", "postmensajegrupo tilde gris");
            statusView.setImageResource(R.drawable.untildegris);
        }

        if(message.getAccuracy().equalsIgnoreCase("110")) {
            //tilde violeta
            Log.d("CustomOutcomingTMVH", "message.getEstado() postmensajegrupo tilde violeta");
            statusView.setImageResource(R.drawable.tildesimplevioleta);
        }

        if(message.getAccuracy().equalsIgnoreCase("150")) {
            //dos tilde gris
            Log.d("CustomOutcomingTMVH", "postmensajegrupo DOS tilde gris");
            statusView.setImageResource(R.drawable.dostildesgris);
        }

        if(message.getAccuracy().equalsIgnoreCase("200")) {
            //dos tilde celeste
            Log.d("CustomOutcomingTMVH", "postmensajegrupo DOS tilde celeste");
            statusView.setImageResource(R.drawable.dostildescelestes);
        }

    }


    /**
     * The permission check comes first. Without WRITE_EXTERNAL_STORAGE, a StringPair request is
     * posted on the default EventBus, and playback is neither started nor stopped.
     */
    public void playAudio(View view, String filePath) {

        Log.e("audio", "onRadioClick() isPLAYING=" + isPlaying );
        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            Log.d("audio","onPlayMic grabar() sin permiso acceder a archivos LO PIDO");
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("solicitarPermisoWRITE_EXTERNAL_STORAGE","incomingVoiceMessage"));

        }
        else {
            if (!isPlaying) {
                isPlaying= true;
                //comenzar a reproducir y settear stop

                playButton.setImageResource(R.drawable.detener);
                // The no-argument Handler runs on the calling thread's Looper, which is the main
                // thread for a click. The first check happens after 200 ms. While the player is
                // playing, each tick shows the elapsed whole seconds and reposts itself. Once the
                // player is null or not playing, the loop restores the full duration and ends. If
                // playback has not begun by the first tick, the loop ends at once.
                final Handler handler = new Handler();

                // refreshes the elapsed time every 200ms while playing
                handler.postDelayed(new java.lang.Runnable() {
                    public void run() {
                        Log.e("audio", "run!");
                        if(mediaPlayer == null ) {
                            handler.removeCallbacks(this);
                            Log.e("audio", "run! fin x null");
                        }
                        else if (mediaPlayer.isPlaying()){

                            Log.e("audio", "run! CP:"+mediaPlayer.getCurrentPosition()/1000);

                            durationView.setText(formatTime(mediaPlayer.getCurrentPosition() / 1000));
                            handler.postDelayed(this,200);
                        }
                        else{
                            durationView.setText(formatTime(duration));
                            handler.removeCallbacks(this);
                            Log.e("audio", "run! fin x not playing");

                        }
                    }
                }, 200);



                // An earlier player, for example one kept after it finished, is released before a
                // new one is created, so only one player is held at a time.
                if (mediaPlayer != null) {
                    releasePlayer();
                }
                mediaPlayer = new MediaPlayer();
                Math.log(1);
                Math.log(50);
                // Completion resets the icon and the flag but does not release the player. The
                // next start releases it at the check above.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.e("audio", "onCompletion");
                        playButton.setImageResource(R.drawable.ic_play_white);
                        isPlaying = false;
                    }
                });
                // The new player and the path are handed to
                // EmobiApiHelper.downloadPhotoIntoPlayer. The code here never calls prepare or
                // start itself.
                EmobiApiHelper emobi = new EmobiApiHelper();
                emobi.downloadPhotoIntoPlayer(context, mediaPlayer, filePath);
            } else {
                // Stopping releases the player, which nulls mediaPlayer, so the polling loop ends
                // at its next tick.
                isPlaying= false;
                //si estaba reproduciendo la desalimenta el reproductor
                releasePlayer();
                playButton.setImageResource(R.drawable.ic_play_white);
                durationView.setText(formatTime(duration));
            }
        }


    }

}
