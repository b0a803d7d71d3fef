/*
 * Reads one track, either a bundled asset or a file, and writes a copy into a new media store
 * audio row flagged for the requested sound type. It then makes that row's URI the system default
 * for that type. Callers pass the track, its playlist folder and a RingtoneManager type as extras.
 * The outcome goes out as a local broadcast carrying only an action: RINGTONE_SET when every step
 * succeeded, ERROR when any step threw.
 */
package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared sounds folder of its type, adds it to the media store and makes it
 * the default ringtone, notification or alarm sound. Reports RINGTONE_SET or ERROR by local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and broadcast name shares this class-qualified prefix, so none can clash with
     * another component's keys.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app217442.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is switched only after the last step succeeds, so an exception
        // anywhere below leaves the failure action to be broadcast.
        String action = BROADCAST_ERROR;
        try {
            // A bundled asset lies in the playlist's folder; any other track is a file path or URI.
            String path = item.isAsset() && folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(Uri.parse(path).getPath());
            Uri uri;
            try {
                // The copy keeps the source's file name, e.g. "songs/bell.mp3" gives "bell.mp3".
                String name = new File(path).getName();
                // Any type other than notification or alarm, ringtone included, goes to the
                // ringtones folder.
                String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
                // For the three known types, exactly one of these flags is true, matching the
                // folder picked above.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // Since Android 10 the media store places the file in the shared folder; before, the
                // row names the file's path there.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    // Creates the public folder if it is absent, since the DATA path below points
                    // inside it.
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                }
                // The new row is the target the track is streamed into, and its URI is also what
                // becomes the default sound.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read reports the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // The nested finally blocks close the output before the input, and each one is
                    // closed even when the copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after both streams are closed, so the default points at a fully written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = BROADCAST_RINGTONE_SET;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Receivers match this broadcast only if their filter also lists this category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
