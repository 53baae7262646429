package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start example: mvn -B test -Dtest=Launch -Dscreen=Audio166288
 *
 * Starts the named screen with the host's part done as Android does it (ScreenHost: the services it
 * starts and binds run, media have a duration). Then prints the toolbar title and the rows shown and
 * draws the screen to target/screens/[screen].png. Not a test: Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio166288");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(ScreenHost.PACKAGE + "." + screen);
        Activity activity = new ScreenHost().start(screenClass).get();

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
