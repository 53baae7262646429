package com.mivorio.dev587431.app639036;

/** The screen jobs on Audio166295. */
public class Audio166295Test extends ScreenJobs {
    public Audio166295Test() {
        super(Audio166295.class);
    }
}
