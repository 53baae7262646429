package com.mivorio.dev587431.app639036;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part around a screen under Robolectric, as Android does it on a device: the bound player
 * and cache service, each service the screen starts run once per service (IntentServices per intent),
 * media with a duration, broadcasts and posted work delivered. Launch and the screen tests use it.
 */
final class ScreenHost {
    static final String PACKAGE = "com.mivorio.dev587431.app639036";
    /** The action every screen binds its player with; a bind never reaches onStartCommand. */
    private static final String BIND_ACTION = PACKAGE + ".audio.action.START";
    /** The bundled tracks are two-second tones; the host reports that length for any media. */
    static final int MEDIA_DURATION_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadow = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId = 0;
    final AudioService player;
    final AudioCacheService cache;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // Robolectric fixes what a bind gets when bindService is called: as with BIND_AUTO_CREATE,
        // the bound services are created up front and their binders handed to the connections.
        player = bound(AudioService.class);
        cache = bound(AudioCacheService.class);
    }

    private <S extends Service> S bound(Class<S> serviceClass) {
        ServiceController<S> service = Robolectric.buildService(serviceClass).create();
        running.put(serviceClass.getName(), service);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.get().onBind(new Intent(app, serviceClass)));
        return service.get();
    }

    /** Starts the screen as its launcher entry does and lets it settle. */
    <A extends Activity> ActivityController<A> start(Class<A> screen) throws Exception {
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Lets playback time pass, then settles. */
    void pass(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Runs each service the screen started until it starts no more; broadcasts and posted work arrive
     * as the main looper idles, and background work (AsyncTask) is given time to finish.
     */
    void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                Thread.sleep(100L);
                shadowOf(Looper.getMainLooper()).idle();
                if (shadow.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            if (BIND_ACTION.equals(intent.getAction()) || intent.getComponent() == null) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Class<?> serviceClass = Class.forName(name);
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create();
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }
}
