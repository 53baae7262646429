package com.mivorio.dev587431.app639036;

/** The screen jobs on Audio166289. */
public class Audio166289Test extends ScreenJobs {
    public Audio166289Test() {
        super(Audio166289.class);
    }
}
