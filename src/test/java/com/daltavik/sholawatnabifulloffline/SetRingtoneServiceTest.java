/*
 * Runs SetRingtoneService for an asset track and for a local file, and checks every result. These
 * are the answering broadcast, the copy in the public directory for the ringtone type, the
 * MediaStore insert and the system default. recordMediaStore runs before each test so that inserts
 * are recorded. run starts the service and polls for its answer. assertSet compares the copy with
 * the original bytes and checks the last recorded insert against the expected columns.
 */
package com.daltavik.sholawatnabifulloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.daltavik.sholawatnabifulloffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    // Robolectric's FakeMediaProvider refuses _data as for apps that target API 30+; this app
    // targets 28, whose MediaStore takes it. Without a provider the resolver records the calls.
    @Before
    public void recordMediaStore() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /**
     * The title is fixed; the tests vary url and type, giving either an asset name or an absolute
     * file path.
     */
    private static AudioItem item(String url, AudioItem.TrackType type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = url;
        b.title = "Tone";
        b.type = type;
        return b.build();
    }

    /** Starts the service with the screen's extras and returns the broadcast it answers with. */
    private Intent run(AudioItem item, int ringtoneType) throws Exception {
        // A one-element array, because the anonymous receiver can only write through an
        // effectively final local; got[0] stays null until an answer arrives.
        final Intent[] got = new Intent[1];
        // Both the success and the error action are listened for, so run returns whichever one the
        // service sends.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "audio");
        intent.putExtra(P + "RINGTONE_TYPE", ringtoneType);
        // create followed by startCommand calls onCreate and then onStartCommand with start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms each, five seconds in all, idling the main looper each
        // time so a broadcast posted from another thread is delivered; if none arrives, got[0] is
        // null and the next line throws.
        for (int i = 0; i < 500 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both kinds of answer carry the ringtone type back, so this check applies to errors as
        // well.
        assertEquals(ringtoneType, got[0].getIntExtra(P + "RINGTONE_TYPE", -1));
        return got[0];
    }

    private byte[] asset(String name) throws Exception {
        InputStream in = app.getAssets().open("audio/" + name);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return bytes;
    }

    /** Checks the copy, its MediaStore row and that it became the default of its type. */
    private void assertSet(String directory, String name, byte[] bytes, int type, String flag) throws Exception {
        // The copy is expected in the shared public directory for the type, under the track's own
        // file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // In the first test the alarm run adds a second insert, so the newest insert is the one
        // that belongs to the run just made.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        for (String f : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            // Exactly the flag passed in must be true; the other two must be false, and a missing
            // value would fail because getAsBoolean then returns null.
            assertEquals(f, f.equals(flag), values.getAsBoolean(f));
        }
        String uri = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
        // The default must point at a row under the external audio content URI, and the trailing
        // "/" rules out the bare table URI itself.
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void setsAnAssetAsRingtoneAndALocalFileAsAlarm() throws Exception {
        assertEquals(P + "RINGTONE_SET", run(item("tone_a.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE).getAction());
        assertSet(Environment.DIRECTORY_RINGTONES, "tone_a.wav", asset("tone_a.wav"), RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // Kept so the alarm run can be checked afterwards for leaving the ringtone default
        // unchanged.
        String ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString();

        // A file in app-private storage serves as the FILE-type source, and its absolute path is
        // the url.
        File local = new File(app.getFilesDir(), "tone_b.wav");
        Files.write(local.toPath(), asset("tone_b.wav"));
        assertEquals(P + "RINGTONE_SET", run(item(local.getPath(), AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM).getAction());
        assertSet(Environment.DIRECTORY_ALARMS, "tone_b.wav", asset("tone_b.wav"), RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM);
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString());
        // The alarm default must differ from the ringtone default, showing that each run inserted
        // and chose its own row.
        assertFalse(ringtone.equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString()));
    }

    @Test
    public void aMissingTrackBroadcastsErrorAndSetsNothing() throws Exception {
        assertEquals(P + "ERROR", run(item("missing.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION).getAction());
        // With a missing asset, nothing is copied, nothing is inserted and no default is set; the
        // notification default stays null.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.wav").exists());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
