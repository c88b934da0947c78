package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.selralix.socialafire.R;
import com.ui.components.CropperImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageCropDemoTest {

    @Test
    public void picksAnImageCropsItAndShowsTheCroppedBitmap() throws Exception {
        ImageCropDemo activity = Robolectric.buildActivity(ImageCropDemo.class).setup().get();
        CropperImageView cropper = (CropperImageView) activity.findViewById(R.id.cropperImageView);
        ImageView preview = (ImageView) activity.findViewById(R.id.preview);

        // Pick: the single-image picker is started for request 1.
        activity.findViewById(R.id.button3).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(MultiImageSelectorActivity.MODE_SINGLE, pick.intent.getIntExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, -1));
        assertEquals(1, pick.requestCode);

        File image = File.createTempFile("crop", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image.getAbsolutePath());
        Intent result = new Intent().putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths);

        // A cancelled pick leaves the cropper empty.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, result);
        ShadowLooper.idleMainLooper();
        assertNull(cropper.getDrawable());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        for (int i = 0; i < 200 && cropper.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("Glide did not load the picked image", cropper.getDrawable());
        assertTrue(cropper.getWidth() > 0 && cropper.getHeight() > cropper.getWidth() / 2);

        // Crop: the picture (2:1) covers the taller view, so the crop is its full height and the
        // view's aspect ratio.
        activity.findViewById(R.id.button4).performClick();
        Bitmap cropped = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(100, cropped.getHeight());
        assertEquals(Math.round(100f * cropper.getWidth() / cropper.getHeight()), cropped.getWidth(), 1);
    }
}
