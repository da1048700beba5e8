/*
 * Robolectric tests that call idtoolkit's static methods and check their effects through Android's
 * own state. That state is the media provider's rows and the copied file, the chooser intents the
 * activity starts, the shadow alarm and notification managers, and the JSON list of pending
 * notifications kept in shared preferences. setUp gives every test a fresh 1×1 PNG in the cache
 * folder and a public Pictures folder for the album copy.
 */
package pl.draletec.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IdtoolkitTest {
    private Activity activity;
    private File image;
    private File copy;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the media provider so that MediaStore queries and inserts land in its
        // in-memory table.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album/a.png");
        // Only the Pictures folder is made here; the album folder inside it must be created by
        // addImageToAlbum for the copy to exist.
        copy.getParentFile().getParentFile().mkdirs();
        image = new File(activity.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A single opaque pixel gives a valid PNG that the copy test can compare and the
            // avatar test can decode.
            Bitmap.createBitmap(new int[]{0xFF112233}, 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The idtoolkit calls below take no context, so it gets the activity here.
        idtoolkit.init(activity);
    }

    private Intent chooser(String title, String type) {
        // Takes the chooser that the last call started. The send intent's action, type, subject
        // and text are joined so that one assertion checks them all against ACTION_SEND, the type,
        // and the "s" and "m" that every caller passes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + type + "sm", send.getAction() + send.getType()
                + send.getStringExtra(Intent.EXTRA_SUBJECT) + send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    /** The album's rows, "_id=_data;" each. */
    private String rows() {
        String rows = "";
        // Filters on bucket_display_name, which the provider fills from the folder name in _data,
        // so only files in an album folder count; an empty album gives "".
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"}, "bucket_display_name=?", new String[]{"album"}, null)) {
            while (c.moveToNext()) {
                rows += c.getLong(0) + "=" + c.getString(1) + ";";
            }
        }
        return rows;
    }

    private JSONArray pending() {
        return idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity);
    }

    @Test
    public void shareTextOpensAChooserOverPlainText() {
        idtoolkit.shareText("s", "m");
        chooser("Share: ", "text/plain");
    }

    @Test
    public void addImageToAlbumCopiesTheFileAndKeepsOneRow() throws Exception {
        idtoolkit.addImageToAlbum(image.getParent(), "a.png", "album");
        idtoolkit.addImageToAlbum(image.getParent(), "a.png", "album");
        // After two calls the regex still allows exactly one row, so a repeated add must not leave
        // a second row.
        assertTrue(rows().matches("\\d+=" + copy + ";"));
        // The copy must be byte for byte the same as the source.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void shareImageSharesTheNewRow() {
        idtoolkit.shareImage(image.getParent(), "a.png", "album", "t", "s", "m");
        // Pins image/jpeg as the send type even though the file is a PNG.
        Intent send = chooser("Share using:", "image/jpeg");
        assertEquals("t", send.getStringExtra(Intent.EXTRA_TITLE));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream uri ends in the new row's id, and that row must be the only one in the album.
        assertEquals(stream.getLastPathSegment() + "=" + copy + ";", rows());
    }

    @Test
    public void aCopyThatFailsAddsAndSharesNothing() {
        // When the source file is absent, neither call may insert a row or start an activity.
        idtoolkit.addImageToAlbum(image.getParent(), "missing.png", "album");
        idtoolkit.shareImage(image.getParent(), "missing.png", "album", "t", "s", "m");
        assertEquals("", rows());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteImageRemovesTheRow() {
        idtoolkit.addImageToAlbum(image.getParent(), "a.png", "album");
        idtoolkit.deleteImage("a.png", "album");
        assertEquals("", rows());
    }

    /** Two entries 2 ms apart, so that their clock-based ids differ. */
    private static void scheduleTwo() throws InterruptedException {
        idtoolkit.scheduleNotification("first", "one", 60);
        Thread.sleep(2);
        idtoolkit.scheduleNotification("second", "two", 60);
    }

    @Test
    public void aNotificationIsPostedWhenItsAlarmFiresAndOnlyItsEntryLeaves() throws Exception {
        long before = System.currentTimeMillis();
        scheduleTwo();
        // The first scheduled alarm. A delay of 60 must become an RTC wake-up alarm 60 000 ms
        // later, bounded by clock reads taken before and after scheduling.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000);
        // The ID stored with the entry is the id the notification is posted under.
        int id = pending().getJSONObject(0).getInt("ID");
        alarms.fireAlarm(alarm);
        // fireAlarm sends the alarm's intent; idling the main looper lets its receiver run before
        // the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        assertEquals("first", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("one", posted.extras.getString(Notification.EXTRA_TEXT));
        // Only the fired entry leaves the store, and the other one stays.
        assertEquals(1, pending().length());
        assertEquals("second", pending().getJSONObject(0).getString("Title"));
    }

    @Test
    public void cancelAllLocalNotificationsCancelsEveryAlarmAndEmptiesTheStore() throws Exception {
        scheduleTwo();
        idtoolkit.cancelAllLocalNotifications();
        // Both alarms must be gone, not just the store's entries.
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, pending().length());
    }

    @Test
    public void pendingNotificationsListTheStoredEntries() throws Exception {
        idtoolkit.scheduleNotification("title", "text", 5);
        // Listing must leave the stored entries in place.
        idtoolkit.listPendingNotifications();
        assertEquals("title", pending().getJSONObject(0).getString("Title"));
        assertEquals("text", pending().getJSONObject(0).getString("Text"));
    }

    @Test
    public void anUnreadableStoreReadsAsEmpty() {
        // Puts malformed JSON under the store's key in the preferences named after the package.
        // commit writes at once, so the read below sees it and must give an empty array rather
        // than throw.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("IDToolkitNotifications", "{not json").commit();
        assertEquals(0, pending().length());
    }

    @Test
    public void loadAvatarSavesAPngAndMarksItLoaded() {
        String uri = Uri.fromFile(image).toString();
        assertFalse(idtoolkit.isAvatarLoaded(uri));
        idtoolkit.loadAvatar(uri);
        // An empty uri and a uri to no file are loaded as well, to check that neither ever counts
        // as loaded.
        idtoolkit.loadAvatar("");
        idtoolkit.loadAvatar(uri + "x");
        // The image manager posts its callbacks to the main looper, so they only run here.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(idtoolkit.isAvatarLoaded(uri + "x"));
        assertTrue(idtoolkit.isAvatarLoaded(uri));
        assertFalse(idtoolkit.isAvatarLoaded(""));
        assertTrue(new File(idtoolkit.getFilesDir(), uri.replace("/", "_") + ".png").length() > 0);
    }

    @Test
    public void isAppInstalledTellsInstalledPackagesApart() {
        // Robolectric's package manager knows the test's own package, so that package counts as
        // installed.
        assertTrue(idtoolkit.isAppInstalled(activity.getPackageName()));
        assertFalse(idtoolkit.isAppInstalled("com.example.absent"));
    }

    @Test
    public void getFilesDirIsTheAppsFilesFolder() {
        // The path comes back as a String, not as a File.
        assertEquals(activity.getFilesDir().getAbsolutePath(), idtoolkit.getFilesDir());
    }
}
