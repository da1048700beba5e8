/*
 * Runs a GifDrawable's base Drawable invalidation when posted to the UI thread.
 */
package com.miui.zeus.gif;

class InvalidateRunnable implements Runnable {
    final GifDrawable drawable;

    InvalidateRunnable(GifDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void run() {
        drawable.invalidateSuper();
    }

}
