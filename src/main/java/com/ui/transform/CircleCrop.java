/*
 * Turns each decoded bitmap into a new width-by-height bitmap whose content is center-cropped
 * inside an oval, which is a circle when the sides are equal. transcode runs cropCircle and wraps
 * the result in a BitmapResource tied to Glide's bitmap pool. getId returns the class name as the
 * identifier Glide asks for.
 */
package com.ui.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.Glide;

public class CircleCrop implements ResourceTranscoder<Bitmap, Bitmap> {

    private int width;
    private Context context;
    private int height;

    public CircleCrop(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    public Resource<Bitmap> transcode(Resource<Bitmap> bitmapDrawableResource) {

        Bitmap bitmap = bitmapDrawableResource.get();
        bitmap = this.cropCircle(bitmap, width, height);
        return new com.bumptech.glide.load.resource.bitmap.BitmapResource(bitmap, Glide.get(context).getBitmapPool());

    }

    @Override
    public String getId() {
        return CircleCrop.class.getName();
    }

    public static Bitmap cropCircle(Bitmap b, int width, int height) {

        // ARGB_8888 keeps an alpha channel, so the pixels outside the oval stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // The oval acts as a mask. With SRC_IN, the later bitmap draw keeps source pixels only
        // where the oval was painted.
        canvas.drawOval(rectF, paint);

        final float scale;
        float dx = 0, dy = 0;
        final Matrix matrix = new Matrix();

        // Compares aspect ratios by cross-multiplying instead of dividing. For example, with a
        // 200×100 source and a 50×50 target, 10000 > 5000, so scale = 50/100 = 0.5. The scaled
        // width is 100, so dx = (50 - 100) × 0.5 = -25, which centers the image and crops its
        // sides.
        if (b.getWidth() * height > b.getHeight() * width) {
            scale = (float) height / (float) b.getHeight();
            dx = (width - b.getWidth() * scale) * 0.5f;
        } else {
            scale = (float) width / (float) b.getWidth();
            dy = (height - b.getHeight() * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // Rounds the offsets to whole pixels. Because the cast truncates toward zero, dx = -25
        // becomes -24.5 and then -24.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, matrix, paint);

        // Don't hold the reference
        canvas.setBitmap(null);

        return output;
    }

}
