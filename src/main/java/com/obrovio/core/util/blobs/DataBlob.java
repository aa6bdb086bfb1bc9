package com.obrovio.core.util.blobs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file prepared for upload: its name and its bytes.
 */
public class DataBlob {

    private String mName;
    private byte[] mData;

    public DataBlob() {
    }

    public void make(String path) throws IOException {
        File file = new File(path);
        mName = file.getName();
        // The whole file is read into memory, so blob size is limited by the available heap.
        mData = Files.readAllBytes(file.toPath());
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public byte[] getData() {
        return mData;
    }
}
