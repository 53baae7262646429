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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    /** The action every screen binds its player with. */
    private static final String BIND_ACTION = PACKAGE + ".audio.action.START";
    /** The bundled tracks are two-second tones; the host reports that length for any media. */
    static final int MEDIA_DURATION_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadow = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId = 0;
    /** The intents the screens bind with; a bind never reaches onStartCommand. */
    private final List<Intent> binds = new ArrayList<>();
    final AudioService player;
    final AudioCacheService cache;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // Robolectric fixes what a bind gets when bindService is called: as with BIND_AUTO_CREATE,
        // the bound services are created up front and their binders handed to the connections.
        // Each is answered by its bind intent: the player's START intent and the cache service's plain
        // intent. The player also answers any other bind (a play intent's).
        player = bound(AudioService.class, new Intent(BIND_ACTION));
        cache = bound(AudioCacheService.class, new Intent());
        shadow.setComponentNameAndServiceForBindService(binds.get(0).getComponent(), player.onBind(binds.get(0)));
    }

    private <S extends Service> S bound(Class<S> serviceClass, Intent bind) {
        ServiceController<S> service = Robolectric.buildService(serviceClass).create();
        running.put(serviceClass.getName(), service);
        binds.add(bind.setClass(app, serviceClass));
        shadow.setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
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
            if (intent.getComponent() == null || isBind(intent)) {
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

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }
}
