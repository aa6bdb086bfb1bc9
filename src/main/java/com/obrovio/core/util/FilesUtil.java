package com.obrovio.core.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class FilesUtil {

    private static final int CONNECTION_RETRY_ATTTEMPTS = 10;
    public static final int SIZE_BYTES = 0;
    public static final int SIZE_KB = 1;
    public static final int SIZE_MB = 2;
    public static final int SIZE_GB = 3;

    /**
     * Returns the external storage root with a trailing slash only when mounted writable;
     * read-only or absent storage gives an empty string.
     */
    public static String getExternalPath() {
        String content = "";
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if(Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if(mExternalStorageAvailable && mExternalStorageWriteable) {
            File dir = Environment.getExternalStorageDirectory();
            content  = dir.getAbsolutePath();
            content += "/";
        }
        return content;
    }

    /**
     * When overwrite is false an existing file is replaced by an empty one; when true the existing
     * file is left as it is.
     */
    public static File openFile(String path, boolean overwrite) throws IOException {
        File file = new File(path);

        if(file.exists()) {
            if(overwrite == false) {
                file.delete();
                file.createNewFile();
            }
        }else {
            file.createNewFile();
        }

        return file;
    }

    public static boolean createDirectory(String path, boolean overwrite) {
        File dir = new File(path);
        return createDirectory(dir, overwrite);
    }

    public static boolean createDirectory(String path, boolean overwrite, boolean createNoMedia) {
        boolean success = false;
        if (createDirectory(new File(path), overwrite)) {
            if(createNoMedia) {
                File nm = new File(path.concat("/.nomedia"));
                try {
                    nm.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * With overwrite, the directory and its contents are deleted before being recreated; an
     * existing directory otherwise counts as success.
     */
    public static synchronized boolean createDirectory(File path, boolean overwrite) {
        boolean success = false;

        if(path.exists() == true) {
            if(overwrite == true) {
                deleteDirectory(path);
                success = path.mkdirs();
            }else {
                success = true;
            }
        }else {
            success = path.mkdirs();
        }

        return success;
    }

    public static boolean deleteFile(String path) {
        boolean success = true;

        File dir = new File(path);

        if(dir.exists()) {
            success = dir.delete();
        }

        return success;
    }

    public static boolean deleteFiles(String path, final String regExp) {
        File dir = new File (path);
        return deleteFiles(dir, regExp);
    }

    /**
     * Deletion stops at the first failure, and the result then stays false. A path that is not a
     * readable directory gives false.
     */
    public static boolean deleteFiles(File path, final String regExp) {
        boolean success = true;

        if (path.exists()) {
            FilenameFilter filter = (dir, filename) -> filename.matches(regExp);
            // The array is null if the path is not a readable directory.
            File[] children = path.listFiles(filter);
            if (children == null)
                return false;
            for (File file : children) {
                if(success)
                    if (!file.delete())
                        success = false;
            }
        }
        return success;
    }

    public static boolean deleteDirectory(String path ) {

        return deleteDirectory(new File(path));
    }

    /**
     * Children are removed first because a non-empty directory cannot be deleted; failures of
     * children are not reported, only that of the top directory. A regular file is deleted as it
     * is.
     */
    public static boolean deleteDirectory(File path) {
        boolean success = false;

        if(path.exists()) {
            File[] files = path.listFiles();

            for(int i=0; files != null && i< files.length;i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i].getPath());
                }else {
                    files[i].delete();
                }
            }
            success = path.delete();
        }

        return success;
    }

    /**
     * Writes with the platform default charset and replaces any existing content.
     */
    public static synchronized void saveTextFile(File data, String content) throws IOException {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        fOut = new FileOutputStream(data);
        osw = new OutputStreamWriter(fOut);
        BufferedWriter bw = new BufferedWriter(osw);

        bw.write(content);
        bw.flush();
        bw.close();

        fOut.flush();
        fOut.close();
    }

    public static void saveTextFile(String path, String content) throws IOException {
        File file = openFile(path,false);
        saveTextFile(file, content);
    }

    public static void saveFile(File file, InputStream is, SaveFileProgress callback) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[1024 * 8];
        int count;
        int total = 0;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if(callback != null){
                // The running total is only kept when a callback is given; it is an int, so it
                // wraps beyond 2 GB.
                total += count;
                callback.onProgress(total);
            }
        }
        out.flush();
        out.close();
    }

    public static void saveFile(File file, InputStream is) throws IOException {
        saveFile(file, is, null);
    }

    public static void saveFile(String path, InputStream is) throws IOException {
        File file = openFile(path,false);
        saveFile(file, is);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean move(File source, File destination) {
        if(source.exists())
            return source.renameTo(destination);
        else
            return false;
    }

    public static boolean move(String inputFile, String outputFile) {
        return move(new File(inputFile), new File(outputFile));
    }

    public static boolean copyFile(String inputFile, String outputFile) {
        return copyFile(new File(inputFile), new File(outputFile));
    }

    public static boolean copyFile(File inputFile, File outputFile) {
        boolean success;
        try {
            InputStream is = new FileInputStream(inputFile);
            try {
                success = copyToFile(is, outputFile);
            } finally {
                is.close();
            }
        } catch (IOException ignored) {
            success = false;
        }
        return success;
    }

    public static boolean copyToFile(InputStream inputStream, File destFile) {
        try {
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.createNewFile();
            FileOutputStream out = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[4096];
                int bytesRead;
                // read returns -1 at end of stream; 0 bytes read just loops again.
                while ((bytesRead = inputStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.flush();
                try {
                    // sync asks for the data to reach the disk before close; a failing sync is
                    // ignored and the copy still counts as done.
                    out.getFD().sync();
                } catch (IOException ignored) {
                }
                out.close();
            }
            return true;
        } catch (IOException e) {
            return  false;
        }
    }

    /**
     * Available bytes.
     */
    public static long getAvailableSize(String path){
        StatFs stat = new StatFs(path);
        return (long)stat.getBlockSize() * stat.getAvailableBlocks();
    }

    /**
     * Line breaks are dropped, so the lines come back joined into one string.
     */
    public static synchronized String readTextFile (String path) throws IOException {
        String content = "";

        FileInputStream fIn = null;
        InputStreamReader isr = null;

        fIn = new FileInputStream(path);
        isr = new InputStreamReader(fIn);

        BufferedReader br = new BufferedReader(isr);

        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        content = sb.toString();
        br.close();
        isr.close();
        fIn.close();

        return content;
    }

    public static synchronized String readTextFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        BufferedInputStream bin = new BufferedInputStream(in);

        String content;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int length;
            do {
                length = bin.read(data);
                if (length > 0)
                    bout.write(data, 0, length);
            } while (length >= 0);
            content = bout.toString();
        } finally {
            bin.close();
            in.close();
        }
        return content;
    }

    public static long getFileSystemSize() {
        File file = Environment.getRootDirectory();
        return FilesUtil.getAvailableSize(file.getAbsolutePath());
    }

    public static long getFileSize(String filePath) {
        return getFileSize(filePath, SIZE_BYTES);
    }

    public static long getFileSize(File file) {
        return getFileSize(file, SIZE_BYTES);
    }

    public static long getFileSize(String filePath, int size) {
        File file = new File(filePath);
        return getFileSize(file, size);
    }

    /**
     * size is an exponent of 1024: 2 gives MB, e.g. 3145728 bytes is 3; values outside 0 to 3
     * return bytes.
     */
    public static long getFileSize(File file, int size) {
        long fileLength = file.length(), result;
        if(size >= SIZE_BYTES && size <= SIZE_GB) {
            result = Math.round(fileLength / Math.pow(1024, size));
        }else {
            result = fileLength;
        }
        return result;
    }

    public static String getFileExtension(String filePath) {
        String extension = "";
        int dot = filePath.lastIndexOf('.'), slash = filePath.lastIndexOf('/');
        // A dot before the last slash belongs to a directory, so there is no extension.
        if(dot > slash) {
            extension = filePath.substring(dot + 1);
        }
        return extension;
    }

    public static String getFileNameWithoutExtension(String filePath) {
        String fileName = "";
        File file = new File(filePath);

        // Every occurrence of the dot plus extension in the name is removed, not only the last.
        fileName = file.getName().replace("." + getFileExtension(filePath), "");

        return fileName;
    }

    private static  File downloadFile(final String fileUrl, File fileDestination, String filename, DownloadFileProgress callback, final int attempts, HashMap<String, String> headers) throws IOException {
        long totalLenght = 0;
        if(TextUtils.isEmpty(filename)) {
            // The substring keeps the leading slash, which File then treats as a separator within
            // the destination.
            filename = fileUrl.substring(fileUrl.lastIndexOf("/"));
            if(TextUtils.isEmpty(filename)) {
                filename = String.valueOf(System.currentTimeMillis());
            }
        }

        String fileName = filename;

        if(!fileDestination.exists()) {
            fileDestination.mkdirs();
        }

        final URL url = new URL(fileUrl);
        try {
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            if(headers != null && !headers.isEmpty()) {
                for(Map.Entry<String, String> entry: headers.entrySet()){
                    httpCon.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            InputStream is = httpCon.getInputStream();
            File file;

            if(callback != null){
                // Total stays 0 when the server sends no content length.
                String contentLenght=httpCon.getHeaderField("content-length");
                if(contentLenght!=null){
                    totalLenght = Long.parseLong(contentLenght);
                }
            }

            file = new File(fileDestination, fileName);

            long totalLenghtFinal = totalLenght;
            saveFile(file, is, downloaded -> {
                if(callback != null){
                    callback.onProgress(downloaded, totalLenghtFinal);
                }
            });

            is.close();

            return file;
        }catch (IOException ex) {
            // On IO failure the call waits 500 ms and recurses; the attempt counter starts at 0,
            // so up to 12 tries are made before the error is thrown.
            if(attempts > CONNECTION_RETRY_ATTTEMPTS) {
                throw ex;
            }else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ex.printStackTrace();
                return downloadFile(fileUrl, fileDestination, fileName, callback, attempts + 1, headers);
            }
        }
    }

    public static File downloadFile(String fileUrl, File fileDestination, String filename) throws IOException {
        return downloadFile(fileUrl, fileDestination, filename, null, null);
    }

    public static File downloadFile(String fileUrl, File fileDestination, String filename, HashMap<String, String> headers) throws IOException {
        return downloadFile(fileUrl, fileDestination, filename, null, headers);
    }

    public static File downloadFile(String fileUrl, String destinationPath, DownloadFileProgress callback) throws IOException {
        return downloadFile(fileUrl, new File(destinationPath), null, callback);
    }

    public static File downloadFile(String fileUrl, String destinationPath, DownloadFileProgress callback, HashMap<String, String> headers) throws IOException {
        return downloadFile(fileUrl, new File(destinationPath), null, callback, headers);
    }

    public static File downloadFile(String fileUrl, File fileDestination, String filename, DownloadFileProgress callback) throws IOException {
        return downloadFile(fileUrl, fileDestination, filename, callback, 0, null);
    }

    public static File downloadFile(String fileUrl, File fileDestination, String filename, DownloadFileProgress callback, HashMap<String, String> headers) throws IOException {
        return downloadFile(fileUrl, fileDestination, filename, callback, 0, headers);
    }

    public static File downloadFile(String fileUrl, String destinationPath) throws IOException {
        return downloadFile(fileUrl, new File(destinationPath), null);
    }

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return Uri.fromFile(file);
        else
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public interface SaveFileProgress {
        void onProgress(long downloaded);
    }

    public interface DownloadFileProgress {
        void onProgress(long downloaded, long total);
    }
}
