/*
 * One playback step run on a handler thread. It reads autoPlay from the drawable that the shared
 * state hands back and either asks the state for frame id + 1 or re-posts itself on the work
 * handler.
 */
package com.miui.zeus.gif;

import com.miui.zeus.utils.GlobalHolder;
import com.miui.zeus.utils.task.SafeTask;

/**
 * Posted by showFrame after the shown frame's delay. With autoPlay on it shows the next frame,
 * going back to frame 0 after the last; with it off the shown frame stays and the check is
 * posted again, so that setAutoPlay(true) goes on from that frame.
 */
class NextFrameShow extends SafeTask {
    /**
     * How often a paused drawable checks whether autoPlay is back on, in milliseconds.
     */
    static final long PAUSE_CHECK_INTERVAL = 100;
    private final GifDrawable.GifState state;
    /**
     * The frame on show when this task was posted; a re-posted check keeps it.
     */
    private final int id;

    NextFrameShow(GifDrawable.GifState state, String tag, String message, int id) {
        super(tag, message);
        this.state = state;
        this.id = id;
    }

    @Override
    protected void execute() throws Exception {
        // newDrawable gives back the drawable itself, so this reads its live autoPlay flag.
        GifDrawable drawable = (GifDrawable) state.newDrawable();
        if (drawable.autoPlay) {
            // Wraps with the modulo: with 2 frames, id 1 leads to frame 0.
            state.showFrame((id + 1) % state.frameCount);
        } else {
            GlobalHolder.getWorkHandler().postDelayed(this, PAUSE_CHECK_INTERVAL);
        }
    }
}
