/*
 * Runs every feature once under Robolectric and prints results instead of asserting. It plays the
 * GIF through GifDrawable while driving the work and main loopers by hand, then calls idtoolkit's
 * share, album, notification, avatar, files and package functions in turn, reading their effects
 * back from Robolectric's shadows and the MediaStore provider.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.miui.zeus.gif.GifDecoder;
import com.miui.zeus.gif.GifDrawable;
import com.miui.zeus.utils.GlobalHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import pl.draletec.plugins.idtoolkit;

/**
 * The README's start: does the Unity host's part under Robolectric and runs each job once on the
 * files that -Dgif and -Dimage name.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;
    /**
     * Counts invalidateDrawable calls, one per frame shown.
     */
    private int shown;
    // A Drawable holds its callback weakly: this field keeps it alive.
    private final Drawable.Callback callback = new Drawable.Callback() {
        public void invalidateDrawable(Drawable who) { shown++; }
        public void scheduleDrawable(Drawable who, Runnable what, long when) { }
        public void unscheduleDrawable(Drawable who, Runnable what) { }
    };

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any GifDrawable is made, since the library reads the context from
        // GlobalHolder.
        GlobalHolder.setApplicationContext(activity);
        // Registers MediaProvider under the "media" authority so that the MediaStore queries in
        // rows() are answered.
        Robolectric.setupContentProvider(MediaProvider.class, "media");

        String path = System.getProperty("gif");
        GifDrawable gif = new GifDrawable(path);
        gif.setCallback(callback);
        // waitForFirstFrame throws on the main thread, so it runs on a spare thread that the test
        // joins.
        Thread waiter = new Thread(() -> gif.waitForFirstFrame(0));
        waiter.start();
        waiter.join();
        // The same decoder the drawable uses, since getInstance keeps one per path.
        int[] delays = GifDecoder.getInstance(path).getDelays();
        System.out.println("GIF " + gif.getIntrinsicWidth() + "x" + gif.getIntrinsicHeight() + ", delays (ms) "
                + Arrays.toString(delays));
        // The loop runs delays.length + 1 times: the first pass shows frame 0 and each later pass
        // waits out one delay, so the last pass comes back to frame 0. For delays 30 and 50 the
        // steps are 0, 30 and 50 ms.
        for (int i = 0; delays != null && i <= delays.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : delays[(i - 1) % delays.length]));
            // The work looper runs first because its frame tasks post to the main thread, which is
            // drained next.
            shadowOf(GlobalHolder.getWorkHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("GIF frames shown: " + shown);
        }

        File image = new File(System.getProperty("image"));
        String dir = image.getParent();
        String name = image.getName();
        idtoolkit.init(activity);
        idtoolkit.shareText("Subject", "Hello");
        System.out.println("shareText: " + chooser());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        idtoolkit.addImageToAlbum(dir, name, "Album");
        // Added a second time so the row count shows whether a repeated add makes a second row.
        idtoolkit.addImageToAlbum(dir, name, "Album");
        System.out.println("addImageToAlbum rows after two adds: " + rows());
        idtoolkit.shareImage(dir, name, "Album", "Title", "Subject", "Message");
        System.out.println("shareImage: " + chooser() + "\nshareImage rows: " + rows());
        idtoolkit.deleteImage(name, "Album");
        System.out.println("deleteImage rows: " + rows());

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The 1100 ms sleep below and the trigger-time filter then decide whether this alarm
        // fires.
        idtoolkit.scheduleNotification("Reminder", "One second passed", 1);
        idtoolkit.listPendingNotifications();
        System.out.println("listPendingNotifications: " + idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity));
        // Robolectric reads RTC alarm times as elapsed time: the device's part, firing each alarm
        // whose wall-clock time has passed, is done here.
        Thread.sleep(1100);
        shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.triggerAtTime <= System.currentTimeMillis())
                .forEach(shadowOf(alarms)::fireAlarm);
        // Runs what firing queued on the main thread before the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("scheduleNotification posted: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
        System.out.println("scheduleNotification pending after: " + idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity));
        idtoolkit.scheduleNotification("First", "cancelled", 60);
        Thread.sleep(2);
        idtoolkit.scheduleNotification("Second", "cancelled", 60);
        // Counted before and after the cancel, with both alarms still 60 away.
        System.out.print("cancelAllLocalNotifications alarms before: " + shadowOf(alarms).getScheduledAlarms().size());
        idtoolkit.cancelAllLocalNotifications();
        System.out.println(", after: " + shadowOf(alarms).getScheduledAlarms().size() + ", pending: "
                + idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity));

        String avatar = Uri.fromFile(image).toString();
        System.out.print("loadAvatar loaded before: " + idtoolkit.isAvatarLoaded(avatar));
        idtoolkit.loadAvatar(avatar);
        // Runs what loadAvatar posted to the main thread before checking again.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(", after: " + idtoolkit.isAvatarLoaded(avatar));
        for (File f : new File(idtoolkit.getFilesDir()).listFiles()) {
            System.out.println("getFilesDir: " + f + " (" + f.length() + " bytes)");
        }
        // Compares the app's own package with a name that is not installed.
        System.out.println("isAppInstalled " + activity.getPackageName() + ": " + idtoolkit.isAppInstalled(activity.getPackageName())
                + ", com.example.absent: " + idtoolkit.isAppInstalled("com.example.absent"));
    }

    private String chooser() {
        // Each call takes the next started activity off Robolectric's queue, so consecutive calls
        // read consecutive shares.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return "chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" over " + send + " " + send.getExtras();
    }

    private String rows() {
        // A null selection returns every image row on the external volume, and try-with-resources
        // closes the cursor.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data"}, null, null, null)) {
            String rows = c.getCount() + "";
            while (c.moveToNext()) {
                rows += ", _id " + c.getLong(0) + " _data " + c.getString(1);
            }
            return rows;
        }
    }
}
