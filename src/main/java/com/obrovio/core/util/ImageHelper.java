package com.obrovio.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {

    /**
     * Thumbnails are 96 by 96 pixels, and image files are downsampled against this size before
     * cropping.
     */
    private static final int THUMBNAIL_SIZE = 96;
    private static final String THUMBNAIL_SUFFIX = "_thumb.jpg";

    /**
     * Writes a small JPEG next to the file, named <name>_thumb.jpg. Videos get a frame of the
     * video, anything else is decoded as an image.
     */
    public static void saveThumbnail(String path) throws IOException {
        // The type comes only from the extension, so a file with an unknown or missing extension
        // is decoded as an image.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilesUtil.getFileExtension(path).toLowerCase());
        Bitmap thumbnail;
        if ((mimeType != null) && mimeType.startsWith("video/")) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions without allocating pixels, so the second
            // pass can decode at reduced size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // An unreadable file gives sizes of -1 and a sample size of 1. The second decode then
            // returns null and no thumbnail is written.
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, THUMBNAIL_SIZE);
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(path, options);
            // extractThumbnail centre-crops to the square and recycles b, so b must not be used
            // after this line.
            thumbnail = (b != null) ? ThumbnailUtils.extractThumbnail(b, THUMBNAIL_SIZE, THUMBNAIL_SIZE, ThumbnailUtils.OPTIONS_RECYCLE_INPUT) : null;
        }

        // If neither branch produced a bitmap, nothing is written and no exception is thrown.
        if (thumbnail != null) {
            File file = new File(path);
            String thumbPath = new File(file.getParent(), FilesUtil.getFileNameWithoutExtension(path) + THUMBNAIL_SUFFIX).getPath();
            saveImage(thumbPath, thumbnail, Bitmap.CompressFormat.JPEG, 80);
            // The bitmap is only needed for encoding, so its memory is freed right after the save.
            thumbnail.recycle();
        }
    }

    /**
     * Scales the image so that its longer side is at most maxDimension, keeping the aspect ratio.
     */
    public static void resizeImage(String path, int maxDimension) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(path);
        int width = b.getWidth(), height = b.getHeight();
        int longer = Math.max(width, height);
        // Images already within the limit are left on disk as they are, not re-encoded.
        if (longer > maxDimension) {
            // For example, 4000x3000 with maxDimension 1000 gives a scale of 0.25, so the result
            // is 1000x750.
            float scale = (float) maxDimension / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(b, Math.round(width * scale), Math.round(height * scale), true);
            b.recycle();
            // This always writes a JPEG at quality 100 over the original path, whatever the source
            // format was.
            saveImage(path, scaled, Bitmap.CompressFormat.JPEG, 100);
            scaled.recycle();
        } else {
            b.recycle();
        }
    }

    /**
     * Re-encodes the JPEG with the quality lowered by qualityReduceFactor until it takes at most
     * maxSize KB or the quality reaches minQuality.
     */
    public static void compressImage(String path, int maxSize, int qualityReduceFactor, int minQuality) throws IOException {
        Bitmap b = BitmapFactory.decodeFile(path);
        int quality = 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // maxSize is in KB, so 200 means at most 204800 bytes. qualityReduceFactor must be
        // positive or the loop cannot progress.
        while ((out.size() > maxSize * 1024) && (quality > minQuality)) {
            // Quality never drops below minQuality. With a factor of 15 and a minimum of 50, the
            // steps are 100, 85, 70, 55, 50. At the minimum the loop stops even if the output is
            // still too large.
            quality = Math.max(quality - qualityReduceFactor, minQuality);
            out.reset();
            b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        b.recycle();

        // The file is opened only after compression, so an earlier failure leaves the original
        // intact. The result is always JPEG.
        FileOutputStream fos = new FileOutputStream(path);
        try {
            out.writeTo(fos);
        } finally {
            fos.close();
        }
    }

    /**
     * EXIF orientation value to degrees; null or any other value gives 0.
     */
    public static int getRotation(String exifOrientation) {
        // A missing or non-numeric value counts as normal orientation. Mirrored and transposed
        // values also give 0.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        if (exifOrientation != null) {
            try {
                orientation = Integer.parseInt(exifOrientation);
            } catch (NumberFormatException ignored) {
            }
        }

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Only the returned bitmap is usable afterwards, because b is recycled whenever a new one is
     * made. A rotation of 0 returns b itself.
     */
    public static Bitmap rotateImage(Bitmap b, int degrees) {
        if (degrees == 0) {
            return b;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        // createBitmap may return the same instance, and recycling it would destroy the result.
        if (rotated != b) {
            b.recycle();
        }
        return rotated;
    }

    public static void saveImage(String path, Bitmap b, Bitmap.CompressFormat format, int quality) throws IOException {
        // An existing file at path is truncated and overwritten.
        FileOutputStream out = new FileOutputStream(path);
        try {
            b.compress(format, quality, out);
        } finally {
            out.close();
        }
    }

    /**
     * Extension without the dot.
     */
    public static String getExtensionByCompressFormat(Bitmap.CompressFormat format) {
        // Every format other than JPEG and PNG maps to webp.
        switch (format) {
            case JPEG:
                return "jpg";
            case PNG:
                return "png";
            default:
                return "webp";
        }
    }

    /**
     * Largest power of two that keeps both sides at least reqSize.
     */
    public static int getSampleSize(int width, int height, int reqSize) {
        int sampleSize = 1;
        // For 4000x3000 with reqSize 96, the loop goes 2, 4, 8, 16 and stops because 3000/32 = 93.
        // The result is 16. Non-positive sizes give 1.
        while ((width / (sampleSize * 2) >= reqSize) && (height / (sampleSize * 2) >= reqSize)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
