/*
 * Builds bitmaps and map shapes for user markers on a Google map, reading gender, selection and
 * self flags from a UserMarker. Each marker bitmap is made by inflating a layout, styling its
 * profile ImageView, measuring and laying it out with unspecified specs, then drawing it onto a
 * new ARGB_8888 bitmap of the measured size. createUserMarker first cuts the photo into a circle
 * through circleCrop and fades unselected markers of other users; createOnlineMarker uses the
 * photo as given. drawSearchRadius keeps one map circle per marker, stored on the marker, and
 * reuses it on later calls.
 */
package com.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.selralix.socialafire.R;

final class MapMarkerRenderer {

    /**
     * The first call adds a circle and stores it on the marker; later calls only move it and reset
     * the radius, which the Maps API reads in meters, so 180000 is 180 km. The tiny z-index draws
     * it just above shapes at zero.
     */
    static void drawSearchRadius(Context context,
                                 GoogleMap googleMap,
                                 UserMarker m) {

        if (m.getCircle() == null) {
            int fillColor = ContextCompat
                    .getColor(context, R.color.NEARBY_RADIUS_COLOR);
            int strokeColor = ContextCompat
                    .getColor(context, R.color.NEARBY_RADIUS_OUTLINE_COLOR);

            Circle circle = googleMap.addCircle(new CircleOptions().center(m.getPosition())
                    .clickable(false).radius(180000.0)
                    .zIndex(0.000001f).strokeWidth(2f).fillColor(fillColor)
                    .strokeColor(strokeColor));

            m.setDotSize(fillColor);
            // Caching the circle sends later calls to the update branch instead of adding another
            // shape each time.
            m.setCircle(circle);
        } else {
            Circle circle = m.getCircle();
            circle.setCenter(m.getPosition());
            circle.setRadius(180000.0);
        }
    }

    /**
     * The view is measured and laid out before the photo is set and is not measured again, so the
     * bitmap's size comes from the layout alone, not from the photo.
     */
    static Bitmap createOnlineMarker(Context context,
                                     Bitmap bitmap,
                                     UserMarker m) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.map_online_user_marker, null);
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0,
                0,
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight());

        ImageView imageView = (ImageView) markerView.findViewById(R.id.profile_image);
        int padding = context.getResources()
                .getDimensionPixelSize(R.dimen.value_4);
        int gender = m.getGender();

        imageView.setPadding(padding, padding, padding, padding);

        // Gender values 2 and 32 select the female frame; any other value, including unknown ones,
        // selects the male frame.
        if (gender == 2 || gender == 32) {
            imageView.setBackgroundResource(R.drawable.map_user_selector_female_color);
        } else {
            imageView.setBackgroundResource(R.drawable.map_user_selector_male_color);
        }

        imageView.setImageBitmap(bitmap);

        Bitmap destination = Bitmap.createBitmap(markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(destination);
        Drawable background = markerView.getBackground();
        if (background != null) {
            background.draw(canvas);
        }
        markerView.draw(canvas);
        // Detaches the bitmap from the canvas so the returned bitmap is not tied to it.
        canvas.setBitmap(null);
        return destination;
    }

    /**
     * Selected and self markers get the selected frame; others get a frame chosen by gender. A
     * self marker that is not selected shows its photo at half opacity, and any marker that is
     * neither selected nor self is copied at alpha 217 of 255, about 85 percent opacity.
     */
    static Bitmap createUserMarker(Context context,
                                   Bitmap bitmap,
                                   UserMarker m) {

        // create the user marker view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View markerView = inflater.inflate(R.layout.map_user_marker, null);
        ImageView imageView = (ImageView) markerView.findViewById(R.id.profile_image);

        int picSize = context.getResources()
                .getDimensionPixelSize(R.dimen.selected_user_profile_pic_size);
        int picSizeSelected = context.getResources()
                .getDimensionPixelSize(R.dimen.selected_user_profile_pic_size);
        int padding = context.getResources()
                .getDimensionPixelSize(R.dimen.value_2);
        int gender = m.getGender();
        boolean selected = m.isSelected();

        imageView.setPadding(padding, padding, padding, padding);

        if (selected || m.isSelf()) {
            imageView.setBackgroundResource(R.drawable.map_user_selector_selected);
        } else {
            // set the background
            if (gender == 2 || gender == 32) {
                imageView.setBackgroundResource(R.drawable.map_user_selector_female_);
            } else {
                imageView.setBackgroundResource(R.drawable.map_user_selector_male_);
            }
        }

        // make self semi-transparent
        if (m.isSelf() && !selected) {
            imageView.setAlpha(0.5f);
        }

        // set the image into the image view
        Bitmap image = circleCrop(bitmap, picSize, picSizeSelected);
        imageView.setImageBitmap(image);

        // measure and size view
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0,
                0,
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight());

        // get a bitmap of the view to use as icon
        Bitmap destination = Bitmap.createBitmap(markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(destination);
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
        Drawable background = markerView.getBackground();
        if (background != null) {
            background.draw(canvas);
        }
        markerView.draw(canvas);
        canvas.setBitmap(null);

        // draw the icon slightly transparent unless selected or self
        if (!selected && !m.isSelf()) {
            Bitmap transparent = Bitmap.createBitmap(destination.getWidth(),
                    destination.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas transparentCanvas = new Canvas(transparent);
            Rect rect = new Rect(0, 0, destination.getWidth(), destination.getHeight());
            Paint paint = new Paint();
            paint.setAlpha(217);
            // Drawing the whole bitmap onto a fresh one through a paint with alpha 217 scales
            // every pixel's opacity.
            transparentCanvas.drawBitmap(destination, rect, rect, paint);
            transparentCanvas.setBitmap(null);

            destination = transparent;
        }
        return destination;
    }

    /**
     * Draws an opaque oval, then the photo with SRC_IN, so only pixels inside the oval survive;
     * the photo is scaled to cover the target and centered, cropping the overflow equally on both
     * sides.
     */
    private static Bitmap circleCrop(Bitmap bitmap,
                                     int width,
                                     int height) {
        int targetWidth = width;
        int targetHeight = height;

        Bitmap target = Bitmap.createBitmap(targetWidth,
                targetHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, targetWidth, targetHeight);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(rectF, paint);
        Matrix m = new Matrix();
        float scale, dx = 0, dy = 0;

        // Crop the subset from the original Bitmap.
        if (bitmap.getWidth() * targetHeight > bitmap.getHeight() * targetWidth) {
            scale = (float) targetHeight / (float) bitmap.getHeight();
            dx = (targetWidth - (bitmap.getWidth() * scale)) * 0.5f;
        } else {
            scale = (float) targetWidth / (float) bitmap.getWidth();
            dy = (targetHeight - (bitmap.getHeight() * scale)) * 0.5f;
        }

        m.setScale(scale, scale);
        // Adding 0.5 and casting rounds positive offsets; a negative offset such as -40 becomes
        // (int) -39.5 = -39.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, m, paint);
        canvas.setBitmap(null);
        return target;
    }

    /**
     * Renders a drawable at its intrinsic size; a drawable without one reports -1, and
     * createBitmap rejects a width or height that is not positive.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return bitmap;
    }

    static void noOp() {
    }
}
