package com.mivorio.dev587431.app639036;

/** The screen jobs on Audio166292. */
public class Audio166292Test extends ScreenJobs {
    public Audio166292Test() {
        super(Audio166292.class);
    }
}
