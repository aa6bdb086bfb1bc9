package com.obrovio.core.plugins;

import static com.obrovio.core.plugins.PluginTestSupport.execute;
import static com.obrovio.core.plugins.PluginTestSupport.plugin;
import static com.obrovio.core.plugins.PluginTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.obrovio.core.R;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Path;
import com.obrovio.core.plugins.media.AudioCaptureActivity;
import com.obrovio.core.plugins.media.AudioManager;
import com.obrovio.core.plugins.media.MediaActivity;
import com.obrovio.core.plugins.media.MediaHelper;
import com.obrovio.gui.activities.GalleryFileActivity;
import com.obrovio.gui.camera.CameraActivity;
import com.obrovio.gui.video.CameraVideoActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** PGMediaPlugin actions through the PluginManager of the started app. */
@RunWith(RobolectricTestRunner.class)
public class PGMediaPluginTest {

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        activity = PluginTestSupport.startApp();
        plugin = plugin(activity, "PGMediaPlugin");
        // All media permissions and the microphone feature are set up front, so no action stops at
        // a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // FileProvider keeps its roots in a static cache; each test has its own storage folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void imageFromSystemCameraAndFromCustomCamera() throws Exception {
        PluginTestSupport.Reply reply = execute(activity, plugin, "GetImageFromCamera", "{\"target\":\"t1\"}");
        // The system camera is started with request code 1000 and writes to the EXTRA_OUTPUT file
        // in the temporary folder.
        ShadowActivity.IntentForResult camera = started();
        assertEquals(1000, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String path = Path.getTemporaryDir() + camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment();
        // The test writes the photo where the camera would have.
        writeJpeg(path);
        // The system camera answers with no data intent; the plugin reads the file it named.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject image = new JSONObject(reply.await(Status.OK));
        assertEquals(path, image.getString("path"));
        assertEquals("t1", image.getString("target"));
        assertTrue(image.getLong("size") > 0);

        // customCamera switches to CameraActivity with request code 1001 and passes the quality as
        // "imageQuality".
        reply = execute(activity, plugin, "GetImageFromCamera", "{\"target\":\"t2\",\"customCamera\":true,\"quality\":70}");
        camera = started();
        assertEquals(1001, camera.requestCode);
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(70, camera.intent.getIntExtra("imageQuality", 0));
        assertEquals(5, ((HashMap<?, ?>) camera.intent.getSerializableExtra("texts")).size());
        path = camera.intent.getStringExtra("imagePath");
        writeJpeg(path);
        // Degrees come back from the camera as a float (90f) and are answered as an int.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("degrees", 90f));
        image = new JSONObject(reply.await(Status.OK));
        assertEquals(path, image.getString("path"));
        assertEquals("t2", image.getString("target"));
        assertEquals(90, image.getInt("degrees"));
    }

    /** Two picked images come back as temporary copies; without "quality" they are saved at 80. */
    @Test
    public void galleryImagesAreCopiedAtDefaultQuality() throws Exception {
        // writeJpeg uses a fixed seed, so a.jpg and b.jpg hold the same bytes and are told apart
        // only by name.
        String a = writeJpeg(source("a.jpg")), b = writeJpeg(source("b.jpg"));

        PluginTestSupport.Reply reply = execute(activity, plugin, "GetImageFromGallery", "{\"target\":\"g\",\"isMultiSelection\":true}");
        ShadowActivity.IntentForResult gallery = started();
        // Image picking uses request code 1004 and media type 1.
        assertEquals(1004, gallery.requestCode);
        assertEquals(1, gallery.intent.getIntExtra(MediaActivity.EXTRA_MEDIA_TYPE, 0));
        assertTrue(gallery.intent.getBooleanExtra(MediaActivity.EXTRA_MULTISELECTION, false));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, files(new MediaHelper.MediaFile(a), new MediaHelper.MediaFile(b)));
        JSONArray images = new JSONArray(reply.await(Status.OK));
        assertEquals(2, images.length());
        long sizeOfA = -1;
        for (int i = 0; i < 2; i++) {
            JSONObject image = images.getJSONObject(i);
            String path = image.getString("path");
            assertTrue(path.startsWith(Path.getTemporaryDir()) && new File(path).exists());
            assertEquals("g", image.getString("target"));
            // A copy's name starts with its source's name and an underscore, so "a_" marks a's
            // copy.
            if (new File(path).getName().startsWith("a_"))
                sizeOfA = image.getLong("size");
        }

        // Asking for quality 80 gives the same size as asking for none; that is how the default of
        // 80 is shown.
        reply = execute(activity, plugin, "GetImageFromGallery", "{\"quality\":80}");
        gallery = started();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, files(new MediaHelper.MediaFile(a)));
        assertEquals(sizeOfA, new JSONObject(reply.await(Status.OK)).getLong("size"));
    }

    @Test
    public void openImageAndSaveToGallery() throws Exception {
        String image = writeJpeg(source("photo.jpg"));

        execute(activity, plugin, "OpenImage", new JSONObject().put("path", "file://" + image).toString()).await(Status.OK);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryFileActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image, viewer.getStringArrayListExtra("imagePathsList").get(0));
        // A path with no file answers error 101.
        assertEquals(101, new JSONObject(execute(activity, plugin, "OpenImage", "{\"path\":\"/missing.jpg\"}").await(Status.ERROR)).getInt("errorCode"));

        // The host's resolver numbers inserts from 1; the media store entry's content goes to this stream.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        execute(activity, plugin, "SaveToGallery", new JSONObject().put("path", image).toString()).await(Status.OK);
        // The saved copy keeps its name in the gallery folder and its full length.
        assertEquals(new File(image).length(), new File(Path.getGalleryDir(activity), "photo.jpg").length());
        assertEquals(new File(image).length(), stored.size());
        // A non-image file answers error 106.
        assertEquals(106, new JSONObject(execute(activity, plugin, "SaveToGallery", new JSONObject().put("path", writeBytes(source("notes.txt"), 10)).toString()).await(Status.ERROR)).getInt("errorCode"));
    }

    @Test
    public void videoFromCameraFromGalleryWithCompressionAndOpen() throws Exception {
        // A custom video capture uses request code 1003 and passes maxTimeSD through; maxSizeSD is
        // sent only when asked for.
        PluginTestSupport.Reply reply = execute(activity, plugin, "GetVideoFromCamera", "{\"customCamera\":true,\"maxTimeSD\":10}");
        ShadowActivity.IntentForResult camera = started();
        assertEquals(1003, camera.requestCode);
        assertEquals(CameraVideoActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(10, camera.intent.getIntExtra("maxTimeSD", 0));
        assertFalse(camera.intent.hasExtra("maxSizeSD"));
        // The output file is the folder extra plus the name extra.
        String path = camera.intent.getStringExtra("outputFilePath") + camera.intent.getStringExtra("outputFileName");
        writeBytes(path, 4096);
        // A duration of 61500 ms is answered as 61 s: whole seconds, truncated.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61500");
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSONObject video = new JSONObject(reply.await(Status.OK));
        assertEquals(path, video.getString("path"));
        assertEquals(61, video.getInt("duration"));
        assertEquals(15360, video.getInt("sizeLimit"));

        // 300 * 1024 bytes is answered as size 300, so sizes are in KB (the 3 * 1024 recording
        // below gives 3).
        String source = writeBytes(source("clip.mp4"), 300 * 1024);
        reply = execute(activity, plugin, "GetVideoFromGallery", "{\"compressQuality\":2}");
        ShadowActivity.IntentForResult gallery = started();
        // Video picking uses request code 1006 and media type 3.
        assertEquals(1006, gallery.requestCode);
        assertEquals(3, gallery.intent.getIntExtra(MediaActivity.EXTRA_MEDIA_TYPE, 0));
        // 4999 ms is answered as 4 s, truncated rather than rounded.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, files(new MediaHelper.VideoFile(source, 4999)));
        video = new JSONObject(reply.await(Status.OK));
        String output = video.getString("path");
        assertTrue(output.startsWith(Path.getTemporaryDir()));
        // The answered file is a copy in the temporary folder with the source's length.
        assertEquals(new File(source).length(), new File(output).length());
        assertEquals(300, video.getLong("size"));
        assertEquals(4, video.getInt("duration"));
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());

        execute(activity, plugin, "OpenVideo", new JSONObject().put("path", output).toString()).await(Status.OK);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
    }

    /** A cancelled capture answers null when the request asks for it (notifyOnCancel). */
    @Test
    public void cancelledVideoCaptureAnswersNullWhenAsked() throws Exception {
        // With no customCamera the system ACTION_VIDEO_CAPTURE is used; notifyOnCancel turns a
        // cancel into an OK with a null message.
        PluginTestSupport.Reply reply = execute(activity, plugin, "GetVideoFromCamera", "{\"notifyOnCancel\":true}");
        ShadowActivity.IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        reply.await(Status.OK);
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, reply.result.getMessageType());
    }

    /** The activity is recreated while the recorder is open: Cordova restores a new plugin, which answers the video. */
    @Test
    public void videoCaptureIsAnsweredAfterTheActivityIsRecreated() throws Exception {
        execute(activity, plugin, "GetVideoFromCamera", "{}");
        ShadowActivity.IntentForResult camera = started();
        String path = Path.getTemporaryDir() + camera.intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment();
        // The saved state has to carry the pending capture, since the new plugin has no other link
        // to it.
        Bundle state = plugin.onSaveInstanceState();

        CordovaPlugin recreated = new PGMediaPlugin();
        recreated.privateInitialize("PGMediaPlugin", plugin.cordova, plugin.webView, plugin.webView.getPreferences());
        // This Reply takes the place of the callback Cordova hands to the restored plugin.
        PluginTestSupport.Reply reply = new PluginTestSupport.Reply(plugin.webView);
        recreated.onRestoreStateForActivityResult(state, reply);
        writeBytes(path, 4096);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Request code 1003 also serves the system video capture; the answer comes from the new
        // plugin, not the old one.
        recreated.onActivityResult(1003, Activity.RESULT_OK, null);
        assertEquals(path, new JSONObject(reply.await(Status.OK)).getString("path"));
    }

    @Test
    public void audioFromRecorderScreenFromGalleryAndOpen() throws Exception {
        // maxTime is given in seconds and passed to the recorder screen in milliseconds: 30 gives
        // 30000.
        PluginTestSupport.Reply reply = execute(activity, plugin, "GetAudioFromRecorder", "{\"maxTime\":30}");
        ShadowActivity.IntentForResult recorder = started();
        assertEquals(1002, recorder.requestCode);
        assertEquals(30000L, recorder.intent.getLongExtra("maxTime", 0));

        AudioCaptureActivity screen = Robolectric.buildActivity(AudioCaptureActivity.class, recorder.intent).setup().get();
        // First click starts recording; after 3 s of main looper time the second click stops it,
        // so the duration is 3.
        screen.findViewById(R.id.audio_capture_record).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        screen.findViewById(R.id.audio_capture_record).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(recorder.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        JSONObject audio = new JSONObject(reply.await(Status.OK));
        assertTrue(audio.getString("path").startsWith(Path.getTemporaryDir()) && audio.getString("path").endsWith(".3gp"));
        assertEquals(3, audio.getInt("duration"));

        String source = writeBytes(source("voice.aac"), 2048);
        reply = execute(activity, plugin, "GetAudioFromGallery", "{}");
        ShadowActivity.IntentForResult gallery = started();
        assertEquals(1005, gallery.requestCode);
        // Audio picking uses request code 1005 and media type 2.
        assertEquals(2, gallery.intent.getIntExtra(MediaActivity.EXTRA_MEDIA_TYPE, 0));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, files(new MediaHelper.AudioFile(source, 2999)));
        audio = new JSONObject(reply.await(Status.OK));
        String copy = audio.getString("path");
        // A picked audio is answered as a copy, never as the source path.
        assertNotEquals(source, copy);
        assertEquals(2048, new File(copy).length());
        // 2999 ms is answered as 2 s.
        assertEquals(2, audio.getInt("duration"));

        execute(activity, plugin, "OpenAudio", new JSONObject().put("path", copy).toString()).await(Status.OK);
        assertEquals("audio/*", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void recordAndPlayAudio() throws Exception {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        execute(activity, plugin, "StartRecordingAudio", "{}").await(Status.OK);
        // While recording, notification 1000 is shown on the "Recording" channel; it is removed
        // after the stop.
        assertEquals("Recording", shadowOf(notifications).getNotification(1000).getChannelId());
        // The recorder is held in a static field of the plugin, so its file path is read by
        // reflection.
        AudioManager recorder = ReflectionHelpers.getStaticField(PGMediaPlugin.class, "mAudioMgr");
        String path = recorder.getFilePath();
        assertTrue(path.startsWith(Path.getTemporaryDir()));
        // The host's recorder writes no data: the test stands in for it.
        writeBytes(path, 3 * 1024);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2999");

        PluginTestSupport.Reply reply = execute(activity, plugin, "StopRecordingAudio");
        JSONObject audio = new JSONObject(reply.await(Status.OK));
        // The notification is removed asynchronously, so the test waits for it.
        runUntil(() -> shadowOf(notifications).getNotification(1000) == null);
        assertEquals(path, audio.getString("path"));
        assertEquals(2, audio.getInt("duration"));
        assertEquals(3, audio.getLong("size"));
        // Stopping when nothing is recording answers error 102; stopping playback twice answers
        // 103 below.
        assertEquals(102, new JSONObject(execute(activity, plugin, "StopRecordingAudio").await(Status.ERROR)).getInt("errorCode"));

        // The shadow player needs media info for this path to load it: 5000 ms long, no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        execute(activity, plugin, "StartPlayingAudio", new JSONObject().put("path", path).toString()).await(Status.OK);
        execute(activity, plugin, "StopPlayingAudio").await(Status.OK);
        assertEquals(103, new JSONObject(execute(activity, plugin, "StopPlayingAudio").await(Status.ERROR)).getInt("errorCode"));
    }

    /** The next activity the plugin starts for a result (the app's own start has no request code). */
    private ShadowActivity.IntentForResult started() throws Exception {
        ShadowActivity.IntentForResult[] next = {null};
        // Each check consumes one started activity; those with a negative request code, such as
        // the app's own start, are skipped.
        runUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0);
        return next[0];
    }

    private String source(String name) {
        // Sources live in the app's external "source" folder, apart from the temporary folder that
        // copies go to.
        return new File(activity.getExternalFilesDir("source"), name).getPath();
    }

    private static Intent files(MediaHelper.MediaFile... files) {
        ArrayList<MediaHelper.MediaFile> list = new ArrayList<>();
        for (MediaHelper.MediaFile file : files)
            list.add(file);
        // Picked files are handed back as a parcelable list under EXTRA_FILES.
        return new Intent().putParcelableArrayListExtra(MediaActivity.EXTRA_FILES, list);
    }

    /** A 400 x 300 JPEG of noise at quality 100, so re-encoding at another quality changes its size. */
    private static String writeJpeg(String path) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Fixed seed: every call writes the same pixels, so sizes are repeatable across calls.
        Random random = new Random(1);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 300; y++)
                b.setPixel(x, y, Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
        // FileOutputStream fails when the folder is missing, so it is created first.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return path;
    }

    private static String writeBytes(String path, int length) throws Exception {
        new File(path).getParentFile().mkdirs();
        byte[] data = new byte[length];
        // Fixed seed, so each call with the same length writes the same bytes.
        new Random(2).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
        return path;
    }
}
