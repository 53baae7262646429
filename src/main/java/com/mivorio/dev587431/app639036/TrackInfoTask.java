package com.mivorio.dev587431.app639036;

/** A running track-info fetch; AsyncTask.cancel implements it. */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
