// Stand-in for ChatKit's ImageLoader (com.stfalcon.chatkit.commons, stfalcon-studio/ChatKit 0.3.x):
// the app's callback that puts an image url into an ImageView.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
