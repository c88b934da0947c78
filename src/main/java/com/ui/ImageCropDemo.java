/*
 * Lets the user pick one image, loads it with Glide into the cropper view, and shows the cropped
 * result in a preview view on demand. The pick button starts the selector with request code 1, and
 * onActivityResult loads the first returned path into the cropper. The crop button reads whatever
 * bitmap the cropper currently holds, so it only has an image to show after a pick has returned.
 */
package com.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ui.components.CropperImageView;
import com.selralix.socialafire.R;

import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

public class ImageCropDemo extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_imagedemo);

        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiImageSelector selector = MultiImageSelector.create().showCamera(true);
                // single() limits the selection to one image, which is why only the first entry of
                // the result list is used below.
                selector.single();
                selector.start(ImageCropDemo.this, 1);
            }
        });

        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropperImageView viewById = (CropperImageView) findViewById(R.id.cropperImageView);
                Bitmap bitmap = viewById.getCroppedBitmap();
                ImageView imageView = (ImageView) findViewById(R.id.preview);
                imageView.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one passed to selector.start; a cancelled pick leaves the
        // cropper unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // 获取返回的图片列表
            List<String> path = data.getStringArrayListExtra("select_result");

            ImageView viewById = (ImageView) findViewById(R.id.cropperImageView);
            Glide.with(this)
                    .load(path.get(0))
                    .asBitmap()
                    .into(viewById);
        }

    }

}
