/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent chains three
 * steps: copy the audio, register the copy in the MediaStore, and make its uri the default. Any
 * IOException or RuntimeException stops the chain and becomes the ERROR broadcast. Its message
 * names the sound kind and the exception's text. The ringtone type picks the target folder, the
 * MediaStore flags and the kind's display name. A type value that is none of notification or alarm
 * is handled as a ringtone by the folder and name helpers.
 */
package com.garnevia.laguiwanfalsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE). The
 * track's audio, an asset under AUDIO_FOLDER or the file of a downloaded track, is copied to the
 * public Ringtones, Notifications or Alarms folder, added to the MediaStore as that kind and set
 * as the default. The result is a local broadcast: RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extras and actions of this service. The error message extra uses a separate,
     * app-wide name.
     */
    private static final String PREFIX = "com.garnevia.laguiwanfalsoffline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.garnevia.laguiwanfalsoffline.extra.ERROR_MESSAGE";

    /** The cache file whose map Audio481803 makes current in AudioCacheService. */

    public SetRingtoneService() {
        // Names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // The order matters: the MediaStore row records the finished file's size, and the
            // default can only be set from the uri the MediaStore returns.
            File file = copyToPublicFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            broadcast = new Intent(ACTION_ERROR);
            // String.valueOf turns a null exception message into "null", so the formatted text
            // always has its second argument.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    getTypeName(type), String.valueOf(e.getMessage())));
        }
        // A receiver's filter must list CATEGORY_DEFAULT to get this broadcast, because every
        // category of the intent has to be in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** An asset is read from the app; a remote track only once it is in the download cache. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        // An item that is neither an asset nor remote, or a remote one not yet downloaded, ends in
        // the FileNotFoundException below.
        String downloaded = item.isRemote() ? AudioCacheMap.findDownloadedPath(item.uri) : null;
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        throw new FileNotFoundException(getString(R.string.track_not_downloaded, item.title));
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(getFolderName(type));
        // An existing folder is used as is. If it is missing and mkdirs fails, the request ends
        // with an error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_create_folder, dir.getPath()));
        }
        // The name comes from the track uri, so setting the same track again writes over the
        // earlier copy.
        File file = new File(dir, AudioItem.getFileName(item.uri));
        // The source is opened before the target file is created, so a track that is not
        // downloaded leaves no empty file behind.
        InputStream in = openAudio(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The nested finally blocks close both streams whether the copy ends normally or by an
            // exception.
            in.close();
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For the three known types exactly one of these flags is true. Any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy to the same path is updated rather than added twice.
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // The lookup matches the exact absolute path stored in DATA, and only the first match is
        // used.
        Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(table, values);
        }
        // A failed insert returns null, which becomes an error broadcast instead of a default set
        // to null.
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
        }
        return uri;
    }

    /**
     * Any type other than notification or alarm goes to the Ringtones folder.
     */
    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Used only in the error message, with the same fallback to ringtone as getFolderName.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: return getString(R.string.ringtone);
        }
    }
}
