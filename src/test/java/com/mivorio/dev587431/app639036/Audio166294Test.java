package com.mivorio.dev587431.app639036;

/** The screen jobs on Audio166294. */
public class Audio166294Test extends ScreenJobs {
    public Audio166294Test() {
        super(Audio166294.class);
    }
}
