package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoLoader implements Target {

    private final String fileName;
    private Context context;
    private ImageView imageView;

    public PhotoLoader(String name,ImageView imageView,Context context) {
        Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader name-->"+name );

        this.fileName = name;
        this.imageView=imageView;
        this.context=context;

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader onBitmapFailed" );
        // Uses the same failure message as a save error, so subscribers cannot tell which stage
        // failed.
        EventBus.getDefault().post(new StringPair("PhotoLoader","fallo,"+fileName));
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader onPrepareLoad" );
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
        Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader onBitmapLoaded arg1.toString()-->"+arg1.toString() );
        // Storing the image into jpg format
        ContextWrapper cw = new ContextWrapper(context);
        // getDir creates the directory when it is missing, and the framework prefixes its name on
        // disk with app_.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 1 file-->"+file.toString() );
        try {
            // An existing file with the same name is replaced, so reloading a photo overwrites the
            // earlier copy.
            if (file.exists()) {
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 1.5 Borro archivo" );
                file.delete();
            }else{
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 1.5 No Borro archivo x que no existe" );
            }

            if(file.createNewFile()){
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 2 file.createNewFile() true" );
            }else{
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 3 file.createNewFile() false" );
            }

            // Saved as JPEG at quality 50 out of 100. The stream is closed in finally even when
            // compress throws, and a false return is turned into an IOException so it reaches the
            // failure event below.
            FileOutputStream ostream = new FileOutputStream(file);
            boolean saved;
            try {
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, ostream);
            } finally {
                ostream.close();
            }
            if (!saved) {
                throw new IOException("compress returned false");
            }

            // The view is updated only after the file is saved, so a failed save leaves it
            // unchanged.
            if (imageView != null) {
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 5 imageView.setImageBitmap" );
                imageView.setImageBitmap(bitmap);
            }else{
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 4 imageView==null" );
            }

            Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader 6 OK!!!" );


            EventBus.getDefault().post(new StringPair("PhotoLoader","ok,"+fileName));
        } catch (Exception e) {
            EventBus.getDefault().post(new StringPair("PhotoLoader","fallo,"+fileName));
                Log.d("PhotoLoaderOK"," FlujoPL -> PhotoLoader Exception e:" +e.toString());


            e.printStackTrace();


        }



    }
}
