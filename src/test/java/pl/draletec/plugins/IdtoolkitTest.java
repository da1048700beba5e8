package pl.draletec.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdtoolkitTest {
    private Activity activity;
    private File image;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        image = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(new int[]{0xFF112233, 0xFF445566}, 2, 1, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        idtoolkit.init(activity);
    }

    private Intent chooser(String title, String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message", send.getStringExtra(Intent.EXTRA_TEXT));
        return send;
    }

    /** The album rows' ids and _data, "id=path" each. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"}, "bucket_display_name=?", new String[]{"album"}, null)) {
            while (c.moveToNext()) {
                rows.append(c.getLong(0)).append('=').append(c.getString(1)).append(';');
            }
        }
        return rows.toString();
    }

    private File copy() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "album/photo.png");
    }

    @Test
    public void shareTextOpensAChooserOverPlainText() {
        idtoolkit.shareText("subject", "message");
        chooser("Share: ", "text/plain");
    }

    @Test
    public void addImageToAlbumCopiesTheFileAndKeepsOneRow() throws Exception {
        idtoolkit.addImageToAlbum(image.getParent(), "photo.png", "album");
        idtoolkit.addImageToAlbum(image.getParent(), "photo.png", "album");
        assertTrue(rows().matches("\\d+=" + copy().getPath() + ";"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy().toPath()));
    }

    @Test
    public void shareImageSharesTheNewRow() {
        idtoolkit.shareImage(image.getParent(), "photo.png", "album", "title", "subject", "message");
        Intent send = chooser("Share using:", "image/jpeg");
        assertEquals("title", send.getStringExtra(Intent.EXTRA_TITLE));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(stream.getLastPathSegment() + "=" + copy().getPath() + ";", rows());
    }

    @Test
    public void deleteImageRemovesTheRow() {
        idtoolkit.addImageToAlbum(image.getParent(), "photo.png", "album");
        idtoolkit.deleteImage("photo.png", "album");
        assertEquals("", rows());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private void scheduleTwo() throws InterruptedException {
        idtoolkit.scheduleNotification("first", "one", 60);
        Thread.sleep(2);
        idtoolkit.scheduleNotification("second", "two", 60);
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFiresAndLeavesTheStore() throws Exception {
        long before = System.currentTimeMillis();
        scheduleTwo();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000);
        int id = idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity).getJSONObject(0).getInt("ID");
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        assertEquals("first", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("one", posted.extras.getString(Notification.EXTRA_TEXT));
        JSONArray pending = idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity);
        assertEquals(1, pending.length());
        assertEquals("second", pending.getJSONObject(0).getString("Title"));
    }

    @Test
    public void cancelAllLocalNotificationsCancelsEveryAlarmAndEmptiesTheStore() throws Exception {
        scheduleTwo();
        assertEquals(2, alarms().size());
        idtoolkit.cancelAllLocalNotifications();
        assertEquals(0, alarms().size());
        assertEquals(0, idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity).length());
    }

    @Test
    public void pendingNotificationsListTheStoredEntries() throws Exception {
        idtoolkit.scheduleNotification("title", "text", 5);
        idtoolkit.listPendingNotifications();
        JSONArray pending = idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity);
        assertEquals(1, pending.length());
        assertEquals("title", pending.getJSONObject(0).getString("Title"));
        assertEquals("text", pending.getJSONObject(0).getString("Text"));
    }

    @Test
    public void anUnreadableStoreReadsAsEmpty() {
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("IDToolkitNotifications", "{not json").commit();
        assertEquals(0, idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity).length());
    }

    @Test
    public void loadAvatarSavesAPngAndMarksItLoaded() {
        String uri = Uri.fromFile(image).toString();
        assertFalse(idtoolkit.isAvatarLoaded(uri));
        idtoolkit.loadAvatar(uri);
        idtoolkit.loadAvatar("");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(idtoolkit.isAvatarLoaded(uri));
        assertFalse(idtoolkit.isAvatarLoaded(""));
        File png = new File(idtoolkit.getFilesDir(), uri.replace("/", "_") + ".png");
        assertTrue(png.length() > 0);
    }

    @Test
    public void isAppInstalledTellsInstalledPackagesApart() {
        assertTrue(idtoolkit.isAppInstalled(activity.getPackageName()));
        assertFalse(idtoolkit.isAppInstalled("com.example.absent"));
    }

    @Test
    public void getFilesDirIsTheAppsFilesFolder() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), idtoolkit.getFilesDir());
    }
}
