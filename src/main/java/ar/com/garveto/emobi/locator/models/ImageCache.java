package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import ar.com.garveto.emobi.locator.R;

import com.squareup.picasso.Picasso;
import com.stfalcon.multiimageview.MultiImageView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads and caches member pictures. A member shows either the photo (avatar type "0", "1" or
 * none stored) or one of the bundled avatars "100" to "500" (drawables a100 to a500), as kept in
 * PreferencesStore. Photos are cached as <uid>.bmp in the files directory, where MapFragment2
 * reads them back; chat room pictures are saved as <room>.jpg in "imageDir", beside the files
 * PhotoLoader writes.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    public boolean fileExists(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    /**
     * Downloads the picture at url on a worker thread and stores it as <uid>.bmp in the files
     * directory. A missing url ("error" or empty) is skipped.
     */
    public void downloadImage(final Context context, final String url, final String uid) {
        if (url == null || url.isEmpty() || url.equalsIgnoreCase("error")) {
            Log.d(TAG, "downloadImage sin url uid:" + uid);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = Picasso.get().load(url).get();
                    FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), uid + ".bmp"));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    Log.d(TAG, "downloadImage guardado " + uid + ".bmp");
                } catch (Exception e) {
                    Log.d(TAG, "downloadImage fallo uid:" + uid + " " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Drawable of the member's bundled avatar; a400 when the stored avatar is not one of them.
     */
    public int getAvatarResource(Context context, String uid) {
        String avatar = new PreferencesStore().getAvatar(context, uid);
        if (avatar.equalsIgnoreCase("100")) return R.drawable.a100;
        if (avatar.equalsIgnoreCase("200")) return R.drawable.a200;
        if (avatar.equalsIgnoreCase("300")) return R.drawable.a300;
        if (avatar.equalsIgnoreCase("500")) return R.drawable.a500;
        return R.drawable.a400;
    }

    private boolean usesPhoto(Context context, String uid) {
        String avatar = new PreferencesStore().getAvatar(context, uid);
        return avatar.equalsIgnoreCase("error") || avatar.equalsIgnoreCase("0") || avatar.equalsIgnoreCase("1");
    }

    /**
     * Shows the member's picture: the cached photo, else the photo from its stored URL (and caches
     * it), else the avatar drawable.
     */
    public void showImage(Context context, String uid, ImageView imageView) {
        if (usesPhoto(context, uid)) {
            loadImage(context, uid, imageView, new PreferencesStore().getUrlFoto(context, uid));
        } else {
            Picasso.get().cancelRequest(imageView);
            imageView.setImageResource(getAvatarResource(context, uid));
        }
    }

    /**
     * Shows the photo at url cropped to a circle and caches it as <uid>.bmp. Without a url the
     * cached copy is shown, or the avatar drawable when there is none.
     */
    public void loadImage(Context context, String uid, ImageView imageView, String url) {
        File cached = new File(context.getFilesDir(), uid + ".bmp");
        if (url != null && !url.isEmpty() && !url.equalsIgnoreCase("error")) {
            Picasso.get().load(url).transform(new CircleTransformation()).error(getAvatarResource(context, uid)).into(imageView);
            downloadImage(context, url, uid);
        } else if (cached.exists()) {
            Picasso.get().load(cached).transform(new CircleTransformation()).into(imageView);
        } else {
            Picasso.get().cancelRequest(imageView);
            imageView.setImageResource(getAvatarResource(context, uid));
        }
    }

    /**
     * Adds the member's picture to a multi-image view: the cached photo or the avatar drawable.
     * A photo not yet cached is downloaded for the next bind.
     */
    public void loadIntoMultiImage(Context context, String uid, MultiImageView view) {
        Bitmap bitmap = null;
        if (usesPhoto(context, uid)) {
            File cached = new File(context.getFilesDir(), uid + ".bmp");
            if (cached.exists()) {
                bitmap = BitmapFactory.decodeFile(cached.getAbsolutePath());
            } else {
                downloadImage(context, new PreferencesStore().getUrlFoto(context, uid), uid);
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), getAvatarResource(context, uid));
        }
        if (bitmap != null) {
            view.addImage(bitmap);
        }
    }

    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Saves the bitmap under name in "imageDir", replacing any earlier copy.
     */
    public void saveBitmap(Context context, Bitmap bitmap, String name) {
        if (bitmap == null) return;
        File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
        try {
            FileOutputStream out = new FileOutputStream(new File(directory, name));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (Exception e) {
            Log.d(TAG, "saveBitmap fallo " + name + " " + e.toString());
        }
    }

    /**
     * Shows the picture saved as <key>.jpg in "imageDir" (chat rooms), or the app icon when there
     * is none.
     */
    public void loadCachedImage(Context context, String key, ImageView imageView) {
        File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, key + ".jpg");
        if (file.exists()) {
            Picasso.get().load(file).transform(new CircleTransformation()).into(imageView);
        } else {
            imageView.setImageResource(R.mipmap.ic_launcher);
        }
    }
}
