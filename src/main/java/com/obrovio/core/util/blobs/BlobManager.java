package com.obrovio.core.util.blobs;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Encodes blobs for upload. The payload is the base64 of the file name (UTF-8), a zero byte and
 * the file's bytes; the server reads the name back from it.
 */
public class BlobManager {

    public static String getBase64FromBlob(DataBlob blob) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The name must not contain U+0000, because the first zero byte marks its end. UTF-8
        // encodes no other character as zero.
        out.write(blob.getName().getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.write(blob.getData());
        // NO_WRAP produces a single line with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The name sent is blobFileName, not the name of the file read.
     */
    public static String getBase64FromFile(String path, String blobFileName) throws IOException {
        DataBlob blob = new DataBlob();
        blob.make(path);
        blob.setName(blobFileName);
        return getBase64FromBlob(blob);
    }
}
