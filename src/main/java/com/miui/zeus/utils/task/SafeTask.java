/*
 * Base for tasks posted to handlers. run is final, so subclasses put their work in execute, and
 * any Throwable, errors included, is logged under the task's tag instead of reaching the looper
 * thread.
 */
package com.miui.zeus.utils.task;

import com.miui.zeus.logger.Logger;

/**
 * A Runnable that runs execute() and logs its tag and message when it throws.
 */
public abstract class SafeTask implements Runnable {
    protected final String tag;
    protected final String message;

    public SafeTask(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            Logger.error(tag, message, e);
        }
    }

    protected abstract void execute() throws Exception;
}
