package com.obrovio.gui.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.util.ImageHelper;

import java.util.ArrayList;

/**
 * Full-screen viewer of the images in "imagePathsList"; a tap shows the next one. When none can
 * be decoded it shows "noImagesMessage".
 */
public class GalleryFileActivity extends Activity {

    private final ArrayList<Bitmap> mImages = new ArrayList<>();
    private int mCurrent = 0;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_file);

        mImageView = findViewById(R.id.gallery_image);
        TextView messageText = findViewById(R.id.gallery_message);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Decoding is bounded by the longer screen side, so large photos are subsampled instead of
        // loaded at full size.
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        ArrayList<String> paths = getIntent().getStringArrayListExtra("imagePathsList");
        if (paths != null) {
            for (String path : paths) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // First pass: only outWidth and outHeight are read, and no pixel memory is
                // allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = ImageHelper.getSampleSize(options.outWidth, options.outHeight, maxSize);
                // Second pass decodes pixels at the chosen sample size. An unreadable file yields
                // null and is left out of the gallery.
                options.inJustDecodeBounds = false;
                Bitmap b = BitmapFactory.decodeFile(path, options);
                if (b != null) {
                    mImages.add(b);
                }
            }
        }

        if (mImages.isEmpty()) {
            mImageView.setVisibility(View.GONE);
            messageText.setText(getIntent().getStringExtra("noImagesMessage"));
            messageText.setVisibility(View.VISIBLE);
        } else {
            mImageView.setImageBitmap(mImages.get(0));
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps from the last image back to the first. With 3 images the taps show 0,
                    // 1, 2, 0.
                    mCurrent = (mCurrent + 1) % mImages.size();
                    mImageView.setImageBitmap(mImages.get(mCurrent));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Detach the bitmap from the view before recycling, so the view never draws a recycled
        // bitmap.
        mImageView.setImageBitmap(null);
        for (Bitmap b : mImages) {
            b.recycle();
        }
        super.onDestroy();
    }
}
