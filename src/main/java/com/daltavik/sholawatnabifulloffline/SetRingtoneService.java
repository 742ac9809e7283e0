/*
 * Copies a track and makes it a system sound, one request at a time on the IntentService worker
 * thread. onHandleIntent reads the extras and calls copyOut, which streams the track into the
 * public directory that getDirectory picks for the sound type. It then calls register, which swaps
 * in a fresh MediaStore row for the copied path. Only a non-null row uri is written as the system
 * default. Each intent ends in exactly one local broadcast, and its action is decided by how far
 * these steps got.
 */
package com.daltavik.sholawatnabifulloffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track (an asset under the playlist's folder, or a local file) into the shared folder for
 * ringtones, notifications or alarms, registers it in MediaStore as that kind of sound and makes it
 * the default of that type. Answers with a local RINGTONE_SET or ERROR broadcast that carries the
 * RINGTONE_TYPE extra.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    static final String AUDIO_ITEM_EXTRA = "com.daltavik.sholawatnabifulloffline.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER_EXTRA = "com.daltavik.sholawatnabifulloffline.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE_EXTRA = "com.daltavik.sholawatnabifulloffline.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET_ACTION = "com.daltavik.sholawatnabifulloffline.SetRingtoneService.RINGTONE_SET";
    static final String ERROR_ACTION = "com.daltavik.sholawatnabifulloffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM_EXTRA);
        String folder = intent.getStringExtra(AUDIO_FOLDER_EXTRA);
        // A missing type extra means TYPE_RINGTONE. getDirectory also sends any unknown type to
        // the ringtones folder.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE_EXTRA, RingtoneManager.TYPE_RINGTONE);

        // Starts as the error action, so an IOException or a null uri from register both fall
        // through to ERROR_ACTION.
        String action = ERROR_ACTION;
        try {
            File file = copyOut(item, folder, ringtoneType);
            Uri uri = register(file, item, ringtoneType);
            // A null uri would clear the default, so the default only changes once MediaStore took it.
            if (uri != null) {
                // From here on, action switches to RINGTONE_SET_ACTION only after the default has
                // been written.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = RINGTONE_SET_ACTION;
            }
        } catch (IOException ex) {
            Log.w(TAG, "Unable to copy " + item.url, ex);
        }

        Intent result = new Intent(action);
        // Intent-filter matching needs every category of the intent to appear in the filter, so
        // receivers of this broadcast must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is echoed on both success and error, so the receiver knows which kind of sound
        // the answer is about.
        result.putExtra(RINGTONE_TYPE_EXTRA, ringtoneType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the copied file in the public directory. Both streams are closed in finally blocks
     * even when the copy throws, and the exception then reaches onHandleIntent's catch.
     */
    private File copyOut(AudioItem item, String folder, int ringtoneType) throws IOException {
        InputStream in;
        // A null or empty folder opens item.url at the asset root. Otherwise the folder is
        // prefixed with a slash.
        if (item.isLocalAsset()) {
            // Same rule as the screen: folder "audio" with track "a.mp3" opens "audio/a.mp3".
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            in = new FileInputStream(item.url);
        }
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectory(ringtoneType));
            // The mkdirs result is ignored. If the directory cannot be made, the FileOutputStream
            // below throws FileNotFoundException, an IOException, and the caller sends
            // ERROR_ACTION.
            dir.mkdirs();
            // Only the last path segment of item.url is kept. Two tracks with the same file name
            // map to the same target and the later copy overwrites the earlier one.
            File file = new File(dir, new File(item.url).getName());
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8192-byte chunks. read returns -1 only at end of stream, and count can
                // be less than the buffer size on the last chunk.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    /**
     * Builds the MediaStore row for the copied file and returns the inserted uri, or null when the
     * resolver gives none. The caller treats null as failure.
     */
    private Uri register(File file, AudioItem item, int ringtoneType) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Takes the text after the last dot, lowercased: "Tone.MP3" gives "mp3". A name with no
        // dot gives lastIndexOf -1 + 1 = 0, so the whole name is used. getMimeTypeFromExtension
        // then returns null for an unknown extension, and MIME_TYPE is put as null.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // For the three known types exactly one of the three flags is true. Any other type value
        // leaves all three false, even though the file went into the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The shared folders are on external storage. A track set before has a row for this path
        // already; the new row replaces it.
        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // The delete must run before this insert. Otherwise a second row would point at the same
        // path.
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Maps a RingtoneManager type to an Environment directory name. For example, TYPE_ALARM gives
     * DIRECTORY_ALARMS, and anything that is neither notification nor alarm gives
     * DIRECTORY_RINGTONES.
     */
    private static String getDirectory(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
