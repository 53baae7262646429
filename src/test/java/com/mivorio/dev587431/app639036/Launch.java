package com.mivorio.dev587431.app639036;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Start example: mvn -B test -Dtest=Launch -Dscreen=Audio166288
 *
 * Starts the named screen and does what Android does around it: runs the services it starts, hands
 * it its bound player, gives media a duration. Then prints the toolbar title and the rows shown and
 * draws the screen to target/screens/[screen].png. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final String PACKAGE = "com.mivorio.dev587431.app639036";
    /** The action every screen binds its player with; a bind never reaches onStartCommand. */
    private static final String BIND_ACTION = PACKAGE + ".audio.action.START";
    /** The bundled tracks are two-second tones; the host reports that length for any media. */
    private static final int MEDIA_DURATION_MS = 2000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId = 0;

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio166288");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(PACKAGE + "." + screen);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));

        // Every screen binds the player in onStart: as with BIND_AUTO_CREATE, the player is
        // created and its binder handed to the screen's connection.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class.getName(), player);
        host.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(BIND_ACTION, null, app, AudioService.class)));

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        runStartedServices();
        Activity activity = controller.get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("TITLE " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            System.out.println("ROW " + i + ": " + texts(recycler.getChildAt(i), new StringBuilder()));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SHOT " + png + " " + root.getWidth() + "x" + root.getHeight());
    }

    /**
     * Runs each service the screen started, one instance per service as Android keeps it, until
     * the screen starts no more; broadcasts and posted work arrive as the main looper idles.
     */
    private void runStartedServices() throws Exception {
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = host.getNextStartedService();
            if (intent == null) {
                Thread.sleep(100L); // work on background threads (AsyncTask) may start more
                shadowOf(Looper.getMainLooper()).idle();
                if (host.peekNextStartedService() == null) {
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

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
