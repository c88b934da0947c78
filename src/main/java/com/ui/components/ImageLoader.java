/*
 * Provides a process-wide singleton for loading images with Glide. initRequestManager stores a
 * RequestManager bound to a context. loadImage, however, uses whichever manager is passed to it:
 * it loads a URL as a bitmap, centre-crops it to a square of the app's icon size, transcodes it
 * with CircleCrop and skips animation. The callback list is only stored and edited; nothing shown
 * here invokes it.
 */
package com.ui.components;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.RequestManager;
import com.ui.transform.CircleCrop;
import com.util.AppHelper;
import com.welvelix.client.log.Logger;

import java.util.ArrayList;
import java.util.Vector;

public class ImageLoader {

    private static ImageLoader instance = null;

    private static Vector<Object> pendingRequests = new Vector<>();
    private static Vector<Object> activeRequests = new Vector<>();
    private static int requestCount = 0;
    /**
     * Duplicates are allowed; addCallback asserts there are at most three entries after adding
     * one, and removeCallback drops the first matching entry.
     */
    public ArrayList<ImageLoadCallback> callbacks = new ArrayList<>(2);

    public RequestManager imageRequests = null;
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void initRequestManager(Context context) {
        imageRequests = Glide.with(context);
    }


    public void addCallback(ImageLoadCallback callback) {
        callbacks.add(callback);
        Logger.assertTrue(callbacks.size() <= 3, "FIXME :: callback list size exceeded");
    }

    public void removeCallback(ImageLoadCallback callback) {
        callbacks.remove(callback);
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    public void loadImage(RequestManager manager, String url, ImageView imageView, int placeholder,
                          int fallback, long contactId) {
        if (url != null) {
            // Width and height both come from the icon size, so the result is always square.
            int iconWidth = AppHelper.getInstance(imageView.getContext()).getIconSize();
            int iconHeight = AppHelper.getInstance(imageView.getContext()).getIconSize();
            // The contact id is part of Glide's cache key through the signature, so the same URL
            // loaded for two contacts is cached twice, and a new id forces a fresh load.
            manager.load(url)
                    .asBitmap()
                    .centerCrop()
                    .override(iconWidth, iconHeight)
                    .placeholder(placeholder)
                    .error(fallback)
                    .signature(new StringSignature(String.valueOf(contactId)))
                    .transcoder(new CircleCrop(imageView.getContext().getApplicationContext(), iconWidth, iconHeight))
                    .dontAnimate()
                    .into(imageView);
        } else {
            // A null URL never reaches Glide; the placeholder resource is set directly on the
            // view.
            imageView.setImageResource(placeholder);
        }
    }

    public interface ImageLoadCallback {}
}
