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
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import pl.draletec.plugins.idtoolkit;

/**
 * The README's start: does the Unity host's part under Robolectric and runs each job once on the
 * files named by -Dgif and -Dimage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Activity activity;
    private Drawable.Callback callback;

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GlobalHolder.setApplicationContext(activity);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        playGif(System.getProperty("gif"));
        runPlugin(new File(System.getProperty("image")));
    }

    private void playGif(String path) throws Exception {
        GifDrawable gif = new GifDrawable(path);
        AtomicInteger shown = new AtomicInteger();
        // A Drawable holds its callback weakly: the field keeps this one alive.
        callback = new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { shown.incrementAndGet(); }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        };
        gif.setCallback(callback);
        Thread waiter = new Thread(() -> gif.waitForFirstFrame(0));
        waiter.start();
        waiter.join();
        awaitFrames(shown, 1);
        System.out.println("GIF " + path + ": " + gif.getIntrinsicWidth() + "x" + gif.getIntrinsicHeight());
        int[] delays = GifDecoder.getInstance(path).getDelays();
        if (delays == null) {
            return;
        }
        System.out.println("  frames: " + delays.length + ", delays (ms): " + Arrays.toString(delays));
        for (int i = 0; i < delays.length + 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delays[i % delays.length]));
            awaitFrames(shown, shown.get() + 1);
            System.out.println("  after " + delays[i % delays.length] + " ms: frames shown " + shown.get());
        }
    }

    private static void awaitFrames(AtomicInteger shown, int count) throws InterruptedException {
        for (int i = 0; i < 200 && shown.get() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runPlugin(File image) throws Exception {
        idtoolkit.init(activity);
        idtoolkit.shareText("Subject", "Hello from the example");
        printChooser("U1 shareText");

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        idtoolkit.addImageToAlbum(image.getParent(), image.getName(), "ExampleAlbum");
        idtoolkit.addImageToAlbum(image.getParent(), image.getName(), "ExampleAlbum");
        printRows("U2 addImageToAlbum twice");
        idtoolkit.shareImage(image.getParent(), image.getName(), "ExampleAlbum", "Title", "Subject", "Message");
        printRows("U3 shareImage");
        printChooser("U3 shareImage");
        idtoolkit.deleteImage(image.getName(), "ExampleAlbum");
        printRows("U4 deleteImage");

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        idtoolkit.scheduleNotification("Reminder", "One second passed", 1);
        idtoolkit.listPendingNotifications();
        System.out.println("U5/U7 pending after schedule: " + pending());
        Thread.sleep(1100);
        fireDueAlarms(am);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("U5 posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("U5 pending after the alarm: " + pending());
        idtoolkit.scheduleNotification("First", "never", 1);
        Thread.sleep(2);
        idtoolkit.scheduleNotification("Second", "never", 1);
        System.out.println("U6 pending before cancel: " + pending());
        idtoolkit.cancelAllLocalNotifications();
        Thread.sleep(1100);
        fireDueAlarms(am);
        System.out.println("U6 after cancel: alarms " + shadowOf(am).getScheduledAlarms().size() + ", pending "
                + pending() + ", notifications " + shadowOf(nm).getAllNotifications().size());

        String avatar = Uri.fromFile(image).toString();
        System.out.println("U8 isAvatarLoaded before: " + idtoolkit.isAvatarLoaded(avatar));
        idtoolkit.loadAvatar(avatar);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("U8 isAvatarLoaded after: " + idtoolkit.isAvatarLoaded(avatar));
        System.out.println("U10 getFilesDir: " + idtoolkit.getFilesDir());
        for (File f : new File(idtoolkit.getFilesDir()).listFiles()) {
            System.out.println("U8/U10 file: " + f.getName() + " (" + f.length() + " bytes)");
        }
        System.out.println("U9 isAppInstalled(" + activity.getPackageName() + "): "
                + idtoolkit.isAppInstalled(activity.getPackageName()));
        System.out.println("U9 isAppInstalled(com.example.absent): " + idtoolkit.isAppInstalled("com.example.absent"));
    }

    /**
     * Does the device's part: fires each alarm whose wall-clock time has passed, as Robolectric
     * reads RTC alarm times as elapsed time.
     */
    private static void fireDueAlarms(AlarmManager am) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                shadowOf(am).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pending() {
        return idtoolkit.SharedPrefsNotifications.getPendingNotifications(activity).toString();
    }

    private void printChooser(String job) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println(job + ": chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" over "
                + send.getAction() + " " + send.getType() + " " + send.getExtras());
    }

    private void printRows(String job) {
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            System.out.println(job + ": " + c.getCount() + " media-store row(s)");
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndexOrThrow("_data"));
                System.out.println("  _id " + c.getLong(0) + " " + data + " (" + new File(data).length() + " bytes)");
            }
        }
    }
}
