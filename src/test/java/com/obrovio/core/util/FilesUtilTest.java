package com.obrovio.core.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilesUtilTest {

    // A regular file has no children to list; it is not emptied as a directory, and an
    // overwriting createDirectory replaces it by one.
    @Test
    public void regularFileIsNotListedAsDirectory() throws Exception {
        // A regular file in the system temp directory, not a directory.
        File file = File.createTempFile("files", ".txt");

        assertFalse(FilesUtil.deleteFiles(file, ".*"));
        assertTrue(file.isFile());
        // The true flag lets the file be replaced by a directory of the same name.
        assertTrue(FilesUtil.createDirectory(file, true));
        assertTrue(file.isDirectory());
    }
}
