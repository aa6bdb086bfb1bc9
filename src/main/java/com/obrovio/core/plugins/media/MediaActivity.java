package com.obrovio.core.plugins.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.obrovio.core.R;
import com.obrovio.core.plugins.media.MediaHelper.MediaFile;

import java.util.ArrayList;

/**
 * Gallery picker over the media store. In: EXTRA_MEDIA_TYPE (1 image, 2 audio, 3 video) and
 * EXTRA_MULTISELECTION. Out: EXTRA_FILES, a list of MediaFile (AudioFile or VideoFile for audio
 * and video).
 */
public class MediaActivity extends Activity {

    public static final String EXTRA_MEDIA_TYPE = "mediaType";
    public static final String EXTRA_MULTISELECTION = "multiSelection";
    public static final String EXTRA_FILES = "files";

    private int mMediaType;
    private final ArrayList<MediaFile> mMediaFiles = new ArrayList<>();
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        mMediaType = getIntent().getIntExtra(EXTRA_MEDIA_TYPE, 1);
        boolean isMultiSelection = getIntent().getBooleanExtra(EXTRA_MULTISELECTION, false);

        ArrayList<String> names = loadMediaFiles();

        mListView = findViewById(R.id.media_list);
        Button acceptButton = findViewById(R.id.media_accept);
        if (isMultiSelection) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<MediaFile> selected = new ArrayList<>();
                    SparseBooleanArray checked = mListView.getCheckedItemPositions();
                    for (int i = 0; i < mMediaFiles.size(); i++) {
                        if (checked.get(i)) {
                            selected.add(mMediaFiles.get(i));
                        }
                    }
                    finishWithFiles(selected);
                }
            });
        } else {
            mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<MediaFile> selected = new ArrayList<>();
                    selected.add(mMediaFiles.get(position));
                    finishWithFiles(selected);
                }
            });
            acceptButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fills mMediaFiles from the media store, newest first, and returns their display names.
     */
    private ArrayList<String> loadMediaFiles() {
        Uri uri;
        String[] projection;
        if (mMediaType == 2) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.Media.DURATION};
        } else if (mMediaType == 3) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.Media.DURATION};
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        }

        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String data = cursor.getString(0);
                    if (mMediaType == 2) {
                        mMediaFiles.add(new MediaHelper.AudioFile(data, cursor.getLong(2)));
                    } else if (mMediaType == 3) {
                        mMediaFiles.add(new MediaHelper.VideoFile(data, cursor.getLong(2)));
                    } else {
                        mMediaFiles.add(new MediaFile(data));
                    }
                    names.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        return names;
    }

    private void finishWithFiles(ArrayList<MediaFile> files) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_FILES, files);
        setResult(RESULT_OK, data);
        finish();
    }
}
