package com.mivorio.dev587431.app639036;

/** The screen jobs on Audio166293. */
public class Audio166293Test extends ScreenJobs {
    public Audio166293Test() {
        super(Audio166293.class);
    }
}
