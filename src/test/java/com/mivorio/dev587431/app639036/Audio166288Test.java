package com.mivorio.dev587431.app639036;

import static org.junit.Assert.assertEquals;

import android.view.View;
import org.junit.Test;

/** The screen jobs on Audio166288, and its own blink: the time label blinks while playing, not when paused. */
public class Audio166288Test extends ScreenJobs {
    public Audio166288Test() {
        super(Audio166288.class);
    }

    @Test
    public void timeLabelBlinksWhilePlayingAndHoldsStillShownWhenPaused() throws Exception {
        start();
        click(R.id.play);
        View time = screen.findViewById(R.id.time_current);
        host.pass(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.pass(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        host.pass(500);
        click(R.id.pause);
        host.pass(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
