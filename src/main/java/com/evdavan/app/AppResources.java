/*
 * Maps each message and splash image the helpers use to its generated R id, grouped as string ids
 * and drawable ids, so callers pick a resource by the job it does.
 */
package com.evdavan.app;

/** The resources that the helpers name by their role. */
public final class AppResources {

    /**
     * Toast and status texts for downloads, saved files and the update flow; UpdateReceiver shows
     * updateFailed.
     */
    public static final class StringIds {
        public static final int downloadStarted = R.string.download_started;
        public static final int downloadFailed = R.string.download_failed;
        public static final int fileSaved = R.string.file_saved;
        public static final int updateInProgress = R.string.update_in_progress;
        public static final int updateHashMismatch = R.string.update_hash_mismatch;
        public static final int updateRejected = R.string.update_rejected;
        public static final int updateFailed = R.string.update_failed;
        public static final int noUpdateAvailable = R.string.no_update_available;
    }

    public static final class DrawableIds {
        public static final int splashMark = R.drawable.splash_mark;
        public static final int splashRing = R.drawable.splash_ring;
    }
}
