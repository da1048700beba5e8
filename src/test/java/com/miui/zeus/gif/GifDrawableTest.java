/*
 * Robolectric tests for GIF playback and decoding. Playback tests start a GifDrawable by waiting
 * for frame 0 on a spare thread, then drive time with step and read the shown frame's colour
 * through reflection. Decoder tests call GifDecoder.decode directly and read pixels back from the
 * written PNG files to check interlacing, local colour tables and disposal.
 */
package com.miui.zeus.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.miui.zeus.utils.GlobalHolder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GifDrawableTest {
    static final int RED = 0xFFFF0000;
    static final int BLUE = 0xFF0000FF;
    static final int GREEN = 0xFF00FF00;
    /**
     * Pixel indexes in the built frames pick from this list: index 0 is red, 1 blue, 2 green and 3
     * white.
     */
    static final int[] COLORS = {RED, BLUE, GREEN, 0xFFFFFFFF};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private int invalidations;
    // A Drawable holds its callback weakly: this field keeps it alive.
    private final Drawable.Callback callback = new Drawable.Callback() {
        public void invalidateDrawable(Drawable who) { invalidations++; }
        public void scheduleDrawable(Drawable who, Runnable what, long when) { }
        public void unscheduleDrawable(Drawable who, Runnable what) { }
    };

    @Before
    public void setUp() {
        // Set before each test so code reading GlobalHolder's context gets the test application.
        GlobalHolder.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    /** A 2x2 GIF: a red frame shown 30 ms, then a blue one shown 50 ms. */
    private String redBlue() throws Exception {
        return new GifFile(2, 2, COLORS)
                .frame(3, 0, -1, 0, 0, 2, false, null, 0, 0, 0, 0)
                .frame(5, 0, -1, 0, 0, 2, false, null, 1, 1, 1, 1)
                .write(folder.newFile()).getPath();
    }

    /** Starts the drawable as an app would, waiting at most 100 ms for frame 0 on a worker. */
    private GifDrawable start(GifDrawable drawable) throws Exception {
        drawable.setCallback(callback);
        // The 100 ms limit is what badInputLeavesTheDrawableEmptyAndWaitersTimeOut measures.
        Thread waiter = new Thread(() -> drawable.waitForFirstFrame(100));
        waiter.start();
        waiter.join();
        // Runs the work tasks already due and the UI posts they make, so frame 0 is shown and
        // counted once.
        step(0);
        return drawable;
    }

    /** Moves the clock on, runs the work thread's due tasks, then the UI thread's. */
    private static void step(long millis) {
        // Moving the main looper's clock also makes the work looper's delayed tasks due, since
        // both loopers read Robolectric's clock. The work looper runs before the main one because
        // it posts to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(GlobalHolder.getWorkHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BitmapDrawable frame(GifDrawable drawable) throws Exception {
        // currentFrame is private to GifState, so reflection reads the BitmapDrawable on show.
        Field field = GifDrawable.GifState.class.getDeclaredField("currentFrame");
        field.setAccessible(true);
        return (BitmapDrawable) field.get(drawable.state);
    }

    private static int shownColor(GifDrawable drawable) throws Exception {
        // Pixel (1, 1) lies inside every 2x2 frame used here.
        return frame(drawable).getBitmap().getPixel(1, 1);
    }

    @Test
    public void playsEachFrameForItsDelayAndLoops() throws Exception {
        GifDrawable drawable = start(new GifDrawable(redBlue()));
        assertEquals(2, drawable.getIntrinsicWidth());
        assertEquals(2, drawable.getIntrinsicHeight());
        assertEquals(1, invalidations);
        assertEquals(RED, shownColor(drawable));
        // The red frame lasts 30 ms, so 29 ms keeps it, 1 more shows blue, and after blue's 50 ms
        // the loop is back at red with a third invalidation.
        step(29);
        assertEquals(RED, shownColor(drawable));
        step(1);
        assertEquals(BLUE, shownColor(drawable));
        step(49);
        assertEquals(2, invalidations);
        step(1);
        assertEquals(RED, shownColor(drawable));
        assertEquals(3, invalidations);
    }

    @Test
    public void waitForFirstFrameBlocksOnlyWorkers() throws Exception {
        GifDrawable drawable = new GifDrawable(redBlue());
        // On the test's main thread the call throws instead of blocking.
        assertThrows(IllegalStateException.class, () -> drawable.waitForFirstFrame(10));
        long[] took = new long[2];
        Thread waiter = new Thread(() -> {
            long begin = System.nanoTime();
            drawable.waitForFirstFrame(10_000);
            // The width check tells a finished decode from a timeout; a timeout stores
            // Long.MAX_VALUE, which fails the bound below.
            took[0] = drawable.getIntrinsicWidth() == 2 ? System.nanoTime() - begin : Long.MAX_VALUE;
        });
        waiter.start();
        waiter.join();
        // The 5 s bound sits well under the 10 s limit, so passing means the wait did not time
        // out.
        assertTrue(took[0] < 5_000_000_000L);
        GifDrawable empty = new GifDrawable("");
        // A wait posted on the work handler itself must come back within 1 s, not at its 10 s
        // limit.
        GlobalHolder.getWorkHandler().post(() -> {
            long begin = System.nanoTime();
            empty.waitForFirstFrame(10_000);
            took[1] = System.nanoTime() - begin;
        });
        shadowOf(GlobalHolder.getWorkHandler().getLooper()).idle();
        assertTrue(took[1] < 1_000_000_000L);
    }

    @Test
    public void autoPlayOffKeepsTheFrameUntilItIsOnAgain() throws Exception {
        // Passing false starts with autoPlay off: 500 ms later red is still shown with one
        // invalidation. Once autoPlay is on, the next 100 ms pause check moves on to blue.
        GifDrawable drawable = start(new GifDrawable(redBlue(), false));
        step(500);
        assertEquals(RED, shownColor(drawable));
        assertEquals(1, invalidations);
        drawable.setAutoPlay(true);
        step(NextFrameShow.PAUSE_CHECK_INTERVAL);
        assertEquals(BLUE, shownColor(drawable));
    }

    @Test
    public void alphaAndColorFilterReachTheCurrentFrame() throws Exception {
        GifDrawable drawable = start(new GifDrawable(redBlue()));
        PorterDuffColorFilter filter = new PorterDuffColorFilter(BLUE, PorterDuff.Mode.SRC_IN);
        drawable.setAlpha(100);
        drawable.setColorFilter(filter);
        // Alpha and filter are forwarded to the BitmapDrawable on show.
        assertEquals(100, frame(drawable).getAlpha());
        assertSame(filter, frame(drawable).getColorFilter());
    }

    @Test
    public void constantStateGivesTheSameDrawable() throws Exception {
        GifDrawable drawable = new GifDrawable(redBlue());
        // NextFrameShow relies on this to read autoPlay from the drawable itself.
        assertSame(drawable, drawable.getConstantState().newDrawable());
    }

    @Test
    public void parseDeletesOnlyCacheFoldersOlderThanSevenDays() throws Exception {
        // Eight days ago lies past the seven-day limit the test name gives.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600_000L;
        String name = folder.getRoot().getName();
        // Prefixed with the temporary folder's name so the entries cannot clash with real frame
        // folders.
        File oldDir = new File(GifDecoder.CACHE_DIR, name + "-old");
        File newDir = new File(GifDecoder.CACHE_DIR, name + "-new");
        File oldFile = new File(GifDecoder.CACHE_DIR, name + "-file");
        // The old folder holds a file, so its deletion has to be recursive.
        assertTrue(oldDir.mkdirs() && new File(oldDir, "0.png").createNewFile() && newDir.mkdirs());
        assertTrue(oldFile.createNewFile() && oldDir.setLastModified(eightDaysAgo) && oldFile.setLastModified(eightDaysAgo));
        // Starting any drawable runs the cleanup, even one with an empty path.
        start(new GifDrawable(""));
        assertFalse(oldDir.exists());
        // delete returns true only for an existing entry, so this both proves the new folder and
        // the plain file survived and removes them.
        assertTrue(newDir.delete() && oldFile.delete());
    }

    @Test
    public void badInputLeavesTheDrawableEmptyAndWaitersTimeOut() throws Exception {
        File notGif = folder.newFile();
        Files.write(notGif.toPath(), "PNG? no".getBytes());
        // Three kinds of bad input: an empty path, a missing file and a file whose first bytes are
        // no GIF signature.
        for (String path : new String[]{"", new File(folder.getRoot(), "missing.gif").getPath(), notGif.getPath()}) {
            long begin = System.nanoTime();
            GifDrawable drawable = start(new GifDrawable(path));
            // At least 100 ms passed, so start's wait ran to its limit with no frame 0.
            assertTrue(System.nanoTime() - begin >= 100_000_000L);
            assertEquals(-1, drawable.getIntrinsicWidth());
            assertEquals(PixelFormat.TRANSPARENT, drawable.getOpacity());
        }
    }

    @Test
    public void aDecodedFileIsNotReadAgain() throws Exception {
        // Once the first drawable has decoded, the source file is deleted. The second drawable
        // shares the cached decoder and its PNGs, and after 30 ms it still reaches blue.
        String path = redBlue();
        start(new GifDrawable(path));
        assertTrue(new File(path).delete());
        GifDrawable second = start(new GifDrawable(path));
        step(30);
        assertEquals(BLUE, shownColor(second));
    }

    private static int pixel(GifDecoder decoder, int frame, int x, int y) {
        return BitmapFactory.decodeFile(decoder.getFrameFile(frame).getPath()).getPixel(x, y);
    }

    private GifDecoder decode(GifFile gif) throws Exception {
        File file = gif.write(folder.newFile());
        GifDecoder decoder = GifDecoder.getInstance(file.getPath());
        // decode leaves the stream open, so it is closed here.
        try (FileInputStream in = new FileInputStream(file)) {
            decoder.decode(in);
        }
        return decoder;
    }

    @Test
    public void interlacedRowsLandInTheirPlace() throws Exception {
        // The file stores the 10 rows interlaced, in image order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9, and
        // each must land back at its y.
        int[] rows = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1};
        GifDecoder decoder = decode(new GifFile(1, 10, COLORS).frame(1, 0, -1, 0, 0, 1, true, null, rows));
        for (int y = 0; y < rows.length; y++) {
            assertEquals(COLORS[rows[y]], pixel(decoder, 0, 0, y));
        }
    }

    @Test
    public void aLocalColourTableServesOnlyItsFrameAtItsOffset() throws Exception {
        // Frame 0 paints all blue, frame 1 paints (1,1) with its local table's index 0, which is
        // green, and frame 2 paints (0,0) with the global table's index 0, which is red. The local
        // table therefore served frame 1 alone, and disposal 1 kept the earlier pixels.
        GifDecoder decoder = decode(new GifFile(2, 2, COLORS)
                .frame(1, 1, -1, 0, 0, 2, false, null, 1, 1, 1, 1)
                .frame(1, 1, -1, 1, 1, 1, false, new int[]{GREEN, RED, RED, RED}, 0)
                .frame(1, 1, -1, 0, 0, 1, false, null, 0));
        assertEquals(BLUE, pixel(decoder, 1, 0, 0));
        assertEquals(GREEN, pixel(decoder, 1, 1, 1));
        assertEquals(RED, pixel(decoder, 2, 0, 0));
        assertEquals(GREEN, pixel(decoder, 2, 1, 1));
    }

    @Test
    public void transparentPixelsShowWhatEachDisposalLeaves() throws Exception {
        // Frame 1 leaves the pixel under its transparent index; frame 2, all transparent, shows
        // what frame 1's disposal left: itself (1), the cleared background (2) or frame 0 (3).
        int[][] left = {null, {GREEN, BLUE}, {0, 0}, {RED, BLUE}};
        // Frame 0 gives red, blue; frame 1 paints green and leaves blue under index 3. Disposal 1
        // keeps green, blue, disposal 2 clears the 2x1 rectangle to 0, 0, and disposal 3 restores
        // the canvas saved before frame 1, red, blue.
        for (int disposal = 1; disposal <= 3; disposal++) {
            GifDecoder decoder = decode(new GifFile(2, 1, COLORS)
                    .frame(1, 1, -1, 0, 0, 2, false, null, 0, 1)
                    .frame(1, disposal, 3, 0, 0, 2, false, null, 2, 3)
                    .frame(1, 0, 3, 0, 0, 2, false, null, 3, 3));
            assertEquals(GREEN, pixel(decoder, 1, 0, 0));
            assertEquals(BLUE, pixel(decoder, 1, 1, 0));
            assertEquals(left[disposal][0], pixel(decoder, 2, 0, 0));
            assertEquals(left[disposal][1], pixel(decoder, 2, 1, 0));
        }
    }
}
