/*
 * Runs SetRingtoneService directly under Robolectric with one track, records which of its two
 * local broadcasts arrive, and then checks the result through RingtoneManager and the content
 * resolver. An asset track becomes the default notification sound: its row sits under
 * Notifications with IS_NOTIFICATION set, and its bytes equal the asset's. A path to a missing
 * file gives only the error broadcast and leaves the default notification sound unset.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service on one track as the radio pages start it; returns the actions broadcast. */
    private List<String> setSound(AudioItem item, int type) {
        // Actions are added in arrival order and read only after everything has been idled.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter with categories still matches intents that carry none, but an intent carrying
        // CATEGORY_DEFAULT matches only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The extra keys are written out as literals, so renaming them in the service breaks this
        // test rather than failing to compile.
        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", item);
        // The asset name is read inside this folder; the first test compares against
        // Radio26000/tone.wav.
        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER", "Radio26000");
        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
        // The service is created and then gets a single start command with startId 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Lets pending work and the broadcasts run before the list is returned.
        Device.idleAll();
        return actions;
    }

    @Test
    public void assetBecomesDefaultNotificationSound() throws Exception {
        List<String> actions = setSound(new AudioItem(AudioItem.TrackType.ASSET, "tone.wav", "Tone", null),
                RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one broadcast, and it is the success action.
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), actions);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The copy is filed under the Notifications directory.
            assertTrue(row.getString(0).startsWith("Notifications"));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream asset = app.getAssets().open("Radio26000/tone.wav");
                InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The stored sound must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void missingFileIsAnError() {
        List<String> actions = setSound(new AudioItem(AudioItem.TrackType.FILE, "/no/such/track.mp3", "None", null),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), actions);
        // A failed copy leaves no default notification sound at all.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
