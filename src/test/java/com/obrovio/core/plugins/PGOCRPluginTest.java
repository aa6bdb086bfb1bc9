package com.obrovio.core.plugins;

import static com.obrovio.core.plugins.PluginTestSupport.execute;
import static com.obrovio.core.plugins.PluginTestSupport.plugin;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import androidx.core.content.FileProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** GetTextFromImage on an image file, through the PluginManager of the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PGOCRPluginTest.Recognizer.class)
public class PGOCRPluginTest {

    private AmplusActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        activity = PluginTestSupport.startApp();
        plugin = plugin(activity, "PGOCRPlugin");
        // FileProvider keeps its roots in a static cache; each test has its own storage folders.
        ReflectionHelpers.<HashMap<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Android creates the manifest's providers at process start (a new process has no ML Kit
        // context yet); Robolectric creates them only on first use.
        ReflectionHelpers.setStaticField(MlKitContext.class, "zzb", null);
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.welnevo.trackandtrace.mlkitinitprovider");
    }

    /**
     * ML Kit's bundled recogniser runs an Android native library (libmlkit_google_ocr_pipeline),
     * which a JVM cannot load: under Robolectric the real client builds the InputImage from the
     * file and starts the engine, whose thread then dies with UnsatisfiedLinkError and the task
     * never completes. So only the engine is replaced: the client answers the recognised text,
     * and the plugin's own code (file, FileProvider URI, InputImage, listeners, JSON) runs as is.
     */
    @Test
    public void textFromImageFile() throws Exception {
        // The folder may not exist yet, since each test starts with fresh storage.
        File image = new File(Path.getTemporaryDir(), "label.png");
        image.getParentFile().mkdirs();
        // The pixels are never read, because the Recognizer shadow answers fixed text for any
        // InputImage. The file only has to decode into an InputImage.
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With a path the plugin reads that file. Without one, as in the camera test below, it
        // starts the camera instead.
        JSONObject json = new JSONObject(execute(activity, plugin, "GetTextFromImage",
                new JSONObject().put("path", image.getPath()).put("isCustomCamera", false).toString()).await(Status.OK));

        // The reply mirrors the Text tree built in Recognizer. Elements are plain strings, so
        // index 1 of the first line is "0042".
        assertEquals("PKG 0042\nMadrid", json.getString("text"));
        JSONObject block = json.getJSONArray("blocks").getJSONObject(0);
        assertEquals("PKG 0042", block.getJSONArray("lines").getJSONObject(0).getString("text"));
        assertEquals("0042", block.getJSONArray("lines").getJSONObject(0).getJSONArray("elements").getString(1));
        assertEquals("Madrid", block.getJSONArray("lines").getJSONObject(1).getString("text"));
    }

    @Test
    public void missingFileAnswersFileNotFound() throws Exception {
        String error = execute(activity, plugin, "GetTextFromImage",
                "{\"path\":\"" + Path.getTemporaryDir() + "none.png\",\"isCustomCamera\":false}").await(Status.ERROR);
        assertEquals(101, new JSONObject(error).getInt("errorCode"));
    }

    /** The camera answers OK but its image file cannot be read: the page gets an error. */
    @Test
    @Config(shadows = {Recognizer.class, ImageLoader.class})
    public void unreadableCameraImageAnswersError() throws Exception {
        // Granted beforehand so the plugin goes straight to the camera intent, with no permission
        // request in between.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PluginTestSupport.Reply reply = execute(activity, plugin, "GetTextFromImage", "{\"isCustomCamera\":false}");
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        // Activities started without a result have a negative request code and are skipped. Each
        // poll also consumes one entry.
        PluginTestSupport.runUntil(() -> (camera[0] = shadowOf(activity).getNextStartedActivityForResult()) != null && camera[0].requestCode >= 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera[0].intent.getAction());

        // RESULT_OK arrives but no camera ever wrote the image, so ImageLoader has nothing to
        // decode.
        shadowOf(activity).receiveResult(camera[0].intent, Activity.RESULT_OK, null);
        assertEquals(1, new JSONObject(reply.await(Status.ERROR)).getInt("errorCode"));
    }

    /** Android's image loading; Robolectric's own answers a blank bitmap even for a missing file. */
    @Implements(MediaStore.Images.Media.class)
    public static class ImageLoader {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // A missing file makes openInputStream throw, and undecodable content makes
            // decodeStream return null. Either way the plugin sees the failure instead of a blank
            // bitmap.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** The recogniser engine: answers two lines of text for the image it is given. */
    @Implements(TextRecognition.class)
    public static class Recognizer {
        @Implementation
        protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
            // A proxy avoids implementing every TextRecognizer method. Every call except process
            // with an InputImage answers null.
            return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(),
                    new Class<?>[]{TextRecognizer.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("process") || !(args[0] instanceof InputImage))
                            return null;
                        Text.Line first = line("PKG 0042", "PKG", "0042");
                        Text.Line second = line("Madrid", "Madrid");
                        // The test asserts none of the geometry, language or confidence values, so
                        // the Rects, lists and Matrices are left empty.
                        Text.TextBlock block = new Text.TextBlock("PKG 0042\nMadrid", new Rect(), Collections.emptyList(), "und",
                                new Matrix(), Arrays.asList(first, second));
                        // Tasks.forResult gives an already completed task, so the plugin's
                        // listeners run without any engine thread.
                        return Tasks.forResult(new Text("PKG 0042\nMadrid", Collections.singletonList(block)));
                    });
        }

        private static Text.Line line(String text, String... words) {
            List<Text.Element> elements = new ArrayList<>();
            for (String word : words)
                elements.add(new Text.Element(word, new Rect(), Collections.emptyList(), "und", new Matrix(), 1f, 0f, Collections.emptyList()));
            // The Line's text is passed separately and is not built from the words, so both must
            // be kept in step by hand.
            return new Text.Line(text, new Rect(), Collections.emptyList(), "und", new Matrix(), elements, 0f, 1f);
        }
    }
}
