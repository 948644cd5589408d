/*
 * Robolectric tests of the track menu that opens on a long press: setting a track as ringtone,
 * notification or alarm sound, the permission steps that come before that, refused requests, and
 * sharing. A fake MediaStore provider is installed so the rows the app writes can be inspected,
 * and a local receiver collects SetRingtoneService's RINGTONE_SET and ERROR broadcasts. Each test
 * long-presses a row, clicks a menu entry by its title and runs the phone, then checks the copied
 * file, the provider row, the system default and the result broadcast. setUp grants storage and
 * write-settings access, and tests that need a refusal take it back.
 */
package com.garnevia.laguiwanfalsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Adapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.garnevia.laguiwanfalsoffline.SetRingtoneService.";
    private final List<Intent> results = new ArrayList<Intent>();
    private Phone phone;
    private Audio481803 activity;
    private Media media;

    /** The phone's MediaStore as a targetSdk 28 app sees it: rows keep the _data path they get. */
    public static class Media extends ContentProvider {
        /**
         * The row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override public boolean onCreate() {
            return true;
        }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    // Trace: a DATA value matching the second inserted row (index 1) yields _id 2.
                    cursor.addRow(new Object[] { i + 1 });
                }
            }
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the size after adding, so the first insert returns id 1, in line with the
            // i + 1 ids from query.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Replaces the row at id - 1, so the uri's id must be one that insert handed out.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            return 0;
        }
        @Override public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Mounted storage plus the storage permission let the service write to the public folders
        // in most tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phone = Phone.start();
        activity = phone.activity();
        // Needs the activity for its package name, so it comes after Phone.start().
        canWriteSettings(true);
        // Installed under the real MediaStore authority so that the app's MediaStore calls reach
        // Media.
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachSoundTypeFromTheTrackMenuIsCopiedAndMadeTheDefault() throws Exception {
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] kinds = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // Trace for i = 1: row 1 gets "notification sound", and the test expects
        // Notifications/track2.wav, the second provider row with only IS_NOTIFICATION true, and a
        // default uri ending in id 2.
        for (int i = 0; i < 3; i++) {
            pick(i, entries[i]);
            phone.run();

            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track" + (i + 1) + ".wav");
            assertArrayEquals(asset("audio/track" + (i + 1) + ".wav"), Files.readAllBytes(file.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (int k = 0; k < 3; k++) {
                // Exactly one of the three kind flags may be true, the one matching this menu
                // entry.
                assertEquals(k == i, row.getAsBoolean(kinds[k]));
            }
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            // Results accumulate over the loop, so entry i belongs to the i-th pick.
            assertEquals(SERVICE + "RINGTONE_SET", results.get(i).getAction());
        }
    }

    @Test
    public void writeSettingsAndStorageAreAskedForFirst() throws Exception {
        // Both write-settings access and storage are refused, so the request has to pass through
        // both steps.
        canWriteSettings(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(1, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        canWriteSettings(true);
        // Returning from settings with access granted moves on to asking for storage, and no
        // service has started yet.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage hands the waiting request over, so the file and the default sound
        // appear once the phone runs.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        phone.run();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track2.wav").exists());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRequestWaitingForStorageIsKeptThroughARotation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, R.string.audio_context_menu_alarm_sound);
        // Kept before recreate(), because the new activity has to accept the result for a request
        // made by the old one.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        phone.controller.recreate();
        // recreate() replaces the activity, so the field must point to the new instance.
        activity = phone.activity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(code, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        phone.run();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track3.wav").exists());
    }

    @Test
    public void refusedLiveStreamPhonelessRingtoneAndUndownloadedTrack() {
        // Without a phone radio the ringtone entry must not appear at all, so find returns -1.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, find(menu(0), R.string.audio_context_menu_ringtone));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        // Row 0 becomes a live stream and row 1 a remote file.
        loadPlaylist();
        pick(0, R.string.audio_context_menu_alarm_sound);
        // A live stream is refused on the screen with a toast, before any service is started.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // The remote track is not on the device, so the service answers with ERROR and a message
        // naming the track.
        pick(1, R.string.audio_context_menu_ringtone);
        phone.run();
        assertEquals(SERVICE + "ERROR", results.get(0).getAction());
        assertEquals("Unable to set the ringtone: Evening News has not been downloaded",
                results.get(0).getStringExtra("com.garnevia.laguiwanfalsoffline.extra.ERROR_MESSAGE"));
    }

    @Test
    public void shareFromTheOptionsMenuAndTheTrackMenu() {
        // The options menu shares the toolbar title, "Music".
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Music", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A shipped track shares only its title.
        pick(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Night Drive", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        loadPlaylist();
        // A remote track also shares its album, artist and year in brackets, followed by its URL.
        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening News (Radio One, Anna, 1999) http://127.0.0.1:8/news.mp3",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void canWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED stands for refused write-settings access and MODE_ALLOWED for granted.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** A live stream and a remote track reach the screen as a loaded playlist. */
    private void loadPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.playlistId = "Audio481803";
        // Track types "live" and "file" set row 0 apart from row 1 for the checks above.
        Playlist list = builder.setTracks(new String[] { "http://127.0.0.1:8/live", "http://127.0.0.1:8/news.mp3" },
                new String[] { "Live", "Evening News" }, new String[] { "", "" }, new String[] { "live", "file" }).build();
        AudioItem news = list.getItem(1);
        news.album = "Radio One";
        news.artist = "Anna";
        news.year = "1999";
        Audio481803_PlaylistManager.setCurrentPlaylist(list);
        // The screen takes the static current playlist once it gets this broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.garnevia.laguiwanfalsoffline.Audio481803.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        phone.run();
    }

    /** Long-presses a row; the track menu opens. */
    private ShadowAlertDialog menu(int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position).performLongClick();
        // Robolectric keeps the latest alert dialog, which is the menu just opened by the long
        // click.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The index of an entry in the track menu, or -1. */
    private int find(ShadowAlertDialog menu, int entry) {
        Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed title against the string resource.
            if (activity.getString(entry).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                return i;
            }
        }
        return -1;
    }

    private void pick(int position, int entry) {
        ShadowAlertDialog menu = menu(position);
        menu.clickOnItem(find(menu, entry));
        // Lets the posted work run, such as dialogs, toasts and service starts, before the test
        // checks anything.
        Phone.idle();
    }

    private byte[] asset(String path) throws Exception {
        InputStream in = activity.getAssets().open(path);
        // available() is used as the asset's size, and the assertion below checks that a single
        // read filled the whole buffer.
        byte[] bytes = new byte[in.available()];
        assertEquals(bytes.length, in.read(bytes));
        in.close();
        return bytes;
    }
}
