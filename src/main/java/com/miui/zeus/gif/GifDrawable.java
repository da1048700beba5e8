/*
 * Shows a GIF as a chain of decoded frame files. Creating a GifDrawable builds a GifState, which
 * gets a decoder for the path and posts ParseTask to the work handler. ParseTask prunes stale
 * cache directories, decodes the file if the decoder is not ready yet, copies the frame count and
 * delays, and shows frame 0 when they match. showFrame loads that frame's bitmap, swaps it in as
 * currentFrame, wakes waitForFirstFrame callers on the first frame, requests a redraw on the UI
 * thread and posts NextFrameShow after the frame's delay. Drawing, sizing and opacity all read
 * currentFrame, which the work thread replaces.
 */
package com.miui.zeus.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.logger.Logger;
import com.miui.zeus.utils.ArrayUtils;
import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.TimeUtils;
import com.miui.zeus.utils.UiThreadUtils;
import com.miui.zeus.utils.android.BitmapUtils;
import com.miui.zeus.utils.android.ThreadUtils;
import com.miui.zeus.utils.io.FileUtils;
import com.miui.zeus.utils.io.IOUtils;
import com.miui.zeus.utils.task.SafeTask;

import java.io.File;
import java.io.FileInputStream;

/**
 * Draws the latest decoded frame of a GIF file. Decoding and frame switching run on the work
 * handler's thread. Size and opacity come from the current frame: until the first frame exists the
 * size is -1 and the drawable is transparent.
 */
public class GifDrawable extends Drawable {
    private static final String TAG = "GifDrawable";
    /**
     * Returned by getConstantState, and its newDrawable returns this same drawable, so no separate
     * copy is made.
     */
    GifState state;
    private String gifPath;
    /**
     * Monitor that waitForFirstFrame waits on and showFrame notifies.
     */
    private Object lock = new Object();
    /**
     * Wait used when waitForFirstFrame gets a timeout of zero or less: two TimeUtils.ONE_SECOND.
     */
    private static final long waitTimeout = TimeUtils.ONE_SECOND * 2;
    boolean autoPlay;
    /**
     * Kept so that showFrame can apply it to each new frame; 255 is fully opaque.
     */
    private int alpha = 255;
    private ColorFilter colorFilter;

    public GifDrawable(String src, boolean autoPlay) {
        gifPath = src;
        // Set before GifState posts ParseTask, so that the work thread sees it.
        this.autoPlay = autoPlay;
        state = new GifState();
    }

    public GifDrawable(String src) {
        this(src, true);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local because the work thread can replace currentFrame between the null
        // check and the draw.
        Drawable currentDrawable = state.currentFrame;
        if (currentDrawable != null) {
            Rect rect = currentDrawable.getBounds();
            Logger.debug(TAG, "the currentDrawable bound is " + rect);
            // showFrame gives each new frame its intrinsic bounds, so the first draw of a frame
            // stretches it to this drawable's bounds. For example, a 100x50 frame in a drawable
            // bounded 0,0,200,100 gets those bounds once and then keeps them.
            if (state.boundsChanged(rect)) {
                Logger.debug(TAG, "the gifdrawable bound is " + getBounds());
                currentDrawable.setBounds(getBounds());
            }
            currentDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Applies to the frame shown now; showFrame gives it to each later frame.
        this.alpha = alpha;
        if (state.currentFrame != null) {
            state.currentFrame.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        if (state.currentFrame != null) {
            state.currentFrame.setColorFilter(cf);
        }
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public int getOpacity() {
        return state.currentFrame == null ? PixelFormat.TRANSPARENT : state.currentFrame.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells layout code that there is no intrinsic size yet.
        return state.currentFrame == null ? -1 : state.currentFrame.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return state.currentFrame == null ? -1 : state.currentFrame.getIntrinsicHeight();
    }

    @Override
    public void invalidateSelf() {
        // showFrame calls this from the work thread, so the base invalidation is posted to the UI
        // thread and runs there through invalidateSuper.
        UiThreadUtils.runOnUiThread(new InvalidateRunnable(this));
    }

    /**
     * 等待第一帧准备好
     *
     * @param timeout 超时时间
     */
    public void waitForFirstFrame(long timeout) {
        // Blocks the caller until the first frame is shown, the timeout passes, or an interrupt
        // arrives, which stays set on the thread. The main thread is rejected.
        ThreadUtils.checkNotMainThread();
        // On the work handler's own thread, waiting would block the thread that has to produce the
        // frame, so the call returns at once.
        if (Looper.myLooper() != GlobalHolder.getWorkHandler().getLooper()) {
            synchronized (lock) {
                try {
                    // Checked while holding lock. showFrame sets currentFrame before it takes lock
                    // to notify, so a wakeup can't slip in between this check and wait.
                    if (state.currentFrame == null) {
                        // For example, a timeout of 0 or -5 waits waitTimeout, and a timeout of
                        // 500 waits 500 ms.
                        long time = timeout <= 0 ? waitTimeout : timeout;
                        lock.wait(time);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Checking the gif is ready failed.", e);
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Lets InvalidateRunnable reach Drawable's own invalidation without going back through the
     * overridden invalidateSelf, which would post it again.
     */
    void invalidateSuper() {
        super.invalidateSelf();
    }

    protected class GifState extends ConstantState {
        private GifDecoder decoder;
        private Drawable currentFrame;
        private Drawable previousFrame;
        int frameCount;
        private int[] delays;

        private GifState() {
            decoder = GifDecoder.getInstance(gifPath);
            // Parsing starts as soon as the state is built and runs on the work thread.
            GlobalHolder.getWorkHandler().post(new ParseTask());
        }


        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        @Override
        public Drawable newDrawable() {
            return GifDrawable.this;
        }

        private boolean boundsChanged(Rect rect) {
            // A null rect counts as an empty rect.
            Rect nowRect = rect != null ? rect : new Rect();
            return !nowRect.equals(getBounds());
        }

        final void showFrame(int id) {
            ThreadUtils.checkNotMainThread();
            // The decoder writes one file per frame id. If the bitmap is null or recycled, nothing
            // changes and this call schedules no later frame.
            Bitmap bitmap = BitmapUtils.getBitmap(decoder.getFrameFile(id).getAbsolutePath());
            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap recycled here belongs to the frame two steps back. The frame being
                // replaced only moves to previousFrame and stays unrecycled until the next call.
                if (previousFrame != null && previousFrame instanceof BitmapDrawable) {
                    Bitmap previousBitmap = ((BitmapDrawable) previousFrame).
                            getBitmap();
                    if (previousBitmap != null && !previousBitmap.isRecycled()) {
                        previousBitmap.recycle();
                    }
                }

                previousFrame = currentFrame;
                currentFrame = new BitmapDrawable(GlobalHolder.getApplicationContext().getResources(), bitmap);
                currentFrame.setBounds(0, 0, currentFrame.getIntrinsicWidth(), currentFrame.getIntrinsicHeight());
                currentFrame.setAlpha(alpha);
                currentFrame.setColorFilter(colorFilter);

                // Waiters are woken only for the first frame, once it is set: previousFrame is
                // still null then.
                if (previousFrame == null && bitmap != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
                invalidateSelf();

                // 设置定时器，播放下一帧
                int delay = delays[id];
                // delays[id] becomes the postDelayed delay in milliseconds for this frame.
                GlobalHolder.getWorkHandler().postDelayed(
                        new NextFrameShow(this, TAG, "Show the next frame failed.", id), delay);
            }
        }

        private boolean isAnimationReady() {
            // frameCount must equal the number of delays so that every frame index showFrame
            // reaches has a delay. For example, 10 frames with 10 delays is ready, and 10 frames
            // with 9 delays is not.
            return decoder.isReady() && delays != null && delays.length > 0 && frameCount == delays.length;
        }

        private class ParseTask extends SafeTask {

            public ParseTask() {
                super(TAG, "Parse the gif file[" + gifPath + "] failed.");
            }

            @Override
            protected void execute() throws Exception {
                // Runs before every parse, even when the decoder is already ready.
                cleanOldCache();
                FileInputStream stream = null;
                try {
                    // getInstance may hand back a decoder that has already decoded this path, and
                    // then decoding is skipped.
                    if (!decoder.isReady()) {
                        // An empty path or a missing file returns with no frame shown, so
                        // waitForFirstFrame callers wait out their timeout.
                        if (TextUtils.isEmpty(gifPath)) {
                            return;
                        }
                        File file = new File(gifPath);
                        if (!file.exists()) {
                            return;
                        }
                        stream = new FileInputStream(file);
                        // Locks the decoder itself because the same instance can be shared between
                        // drawables for one path.
                        synchronized (decoder) {
                            decoder.decode(stream);
                        }
                    }

                    frameCount = decoder.getFrameCount();
                    delays = decoder.getDelays();

                    if (isAnimationReady()) {
                        showFrame(0);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Parse the gif file[" + gifPath + "] by GifDecoder failed.", e);
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }

            private void cleanOldCache() {
                File file = new File(GifDecoder.CACHE_DIR);
                File files[] = file.listFiles();
                // A missing cache directory gives null here, which returns just as an empty
                // listing does.
                if (ArrayUtils.isEmpty(files)) return;

                for (int i = 0; i < files.length; i++) {
                    File oldFile = files[i];
                    long modifyTime = oldFile.lastModified();
                    Logger.debug(TAG, "modifyTime = " + modifyTime);

                    // Only directories are pruned, each one judged by its own last-modified time
                    // against seven TimeUtils.ONE_DAY.
                    if (oldFile != null && oldFile.isDirectory()) {
                        if (TimeUtils.isExpired(modifyTime, 7 * TimeUtils.ONE_DAY)) {
                            FileUtils.delete(oldFile);
                        }
                    }
                }
            }
        }
    }
}
