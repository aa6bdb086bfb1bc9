package com.obrovio.gui.painter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.obrovio.core.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Finger drawing canvas for a signature ("Signature" true) or a free drawing. The drawing is saved
 * to "ImagePath" in the Bitmap.CompressFormat at index "compressFormat" and the activity returns
 * RESULT_OK with the same "ImagePath" extra; back cancels. A free drawing may start from
 * "backgroundImagePath" or "backgroundImageBase64", drawn under the strokes.
 */
public class PainterActivity extends Activity {

    private static final String TAG = "PainterActivity";
    private static final int[] COLORS = {Color.BLACK, Color.BLUE, Color.RED, Color.GREEN};
    private static final int MAX_STROKE_WIDTH = 50;

    private String mImagePath;
    private Bitmap.CompressFormat mFormat;
    private PaintView mPaintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painter);

        final Intent intent = getIntent();
        mImagePath = intent.getStringExtra("ImagePath");
        // The extra is an ordinal of Bitmap.CompressFormat. It defaults to 0, the first constant
        // (JPEG). A value outside the constant range throws ArrayIndexOutOfBoundsException.
        mFormat = Bitmap.CompressFormat.values()[intent.getIntExtra("compressFormat", 0)];
        String title = intent.getStringExtra(intent.getBooleanExtra("Signature", false) ? "signatureTitle" : "canvasTitle");
        if (title != null)
            setTitle(title);

        // JPEG has no alpha channel, so the background is transparent only for other formats and
        // white for JPEG.
        mPaintView = new PaintView(this, loadBackground(intent), mFormat != Bitmap.CompressFormat.JPEG);
        // Defaults to 6 pixels when the extra is missing.
        mPaintView.mPaint.setStrokeWidth(intent.getFloatExtra("strokeWidth", 6));
        ((FrameLayout) findViewById(R.id.painter_canvas)).addView(mPaintView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.painter_clear).setOnClickListener(v -> mPaintView.clear());
        findViewById(R.id.painter_color).setOnClickListener(v -> chooseColor(intent.getStringExtra("chooseColorTitle")));
        findViewById(R.id.painter_stroke).setOnClickListener(v -> chooseStrokeWidth(intent.getStringExtra("strokeWidthTitle")));
        findViewById(R.id.painter_save).setOnClickListener(v -> save());
    }

    private Bitmap loadBackground(Intent intent) {
        String path = intent.getStringExtra("backgroundImagePath");
        // A path takes precedence over base64 when both are given. If the image cannot be decoded
        // the result is null, which means no background.
        if (path != null)
            return BitmapFactory.decodeFile(path);
        String base64 = intent.getStringExtra("backgroundImageBase64");
        if (base64 != null) {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return null;
    }

    private void chooseColor(String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(R.array.painter_color_names, (dialog, which) -> mPaintView.mPaint.setColor(COLORS[which]))
                .show();
    }

    private void chooseStrokeWidth(String title) {
        final SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(MAX_STROKE_WIDTH);
        seekBar.setProgress((int) mPaintView.mPaint.getStrokeWidth());
        // The seek bar runs from 0 to MAX_STROKE_WIDTH (50). On OK the width is raised to at least
        // 1, so a 0 setting still draws.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(seekBar)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> mPaintView.mPaint.setStrokeWidth(Math.max(seekBar.getProgress(), 1)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(mImagePath)) {
            // The whole view-sized bitmap is saved, background included. Quality 100 is ignored by
            // lossless PNG.
            mPaintView.mBitmap.compress(mFormat, 100, out);
            // The result repeats the path, so the caller can read where the file went.
            setResult(RESULT_OK, new Intent().putExtra("ImagePath", mImagePath));
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + mImagePath, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Keeps the drawing in a bitmap of the view's size: the background (transparent when the
     * format has alpha, else white), the background image scaled to fit, then the strokes.
     */
    static class PaintView extends View {

        /**
         * Package-visible so the activity can change colour and width directly. Changes affect
         * only later strokes, because finished strokes are already in mBitmap.
         */
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private final Bitmap mBackground;
        private final boolean mTransparent;
        Bitmap mBitmap;
        private Canvas mCanvas;

        PaintView(Context context, Bitmap background, boolean transparent) {
            super(context);
            mBackground = background;
            mTransparent = transparent;
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Recreated on every size change, so a rotation or resize discards the strokes.
            // clear() then repaints the background.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            clear();
        }

        void clear() {
            mBitmap.eraseColor(mTransparent ? Color.TRANSPARENT : Color.WHITE);
            if (mBackground != null) {
                // Fits the image inside the view while keeping its aspect ratio, anchored
                // top-left. Example: a 400x300 image in a 1000x1500 view gives scale min(2.5, 5) =
                // 2.5 and is drawn at 1000x750.
                float scale = Math.min((float) mBitmap.getWidth() / mBackground.getWidth(), (float) mBitmap.getHeight() / mBackground.getHeight());
                int w = (int) (mBackground.getWidth() * scale);
                int h = (int) (mBackground.getHeight() * scale);
                mCanvas.drawBitmap(mBackground, null, new Rect(0, 0, w, h), null);
            }
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The current stroke lives only in mPath until ACTION_UP. Until then onDraw
                    // paints it over the bitmap.
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mPath.lineTo(event.getX(), event.getY());
                    // Committing the stroke to the bitmap here is what makes it part of the saved
                    // image.
                    mCanvas.drawPath(mPath, mPaint);
                    mPath.reset();
                    break;
                default:
                    // Other actions, such as cancel or extra pointers, are not consumed and do not
                    // redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.drawPath(mPath, mPaint);
        }
    }
}
