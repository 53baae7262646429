package com.mivorio.dev587431.app639036;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: it sets the screen's layout, its toolbar as the action bar (with Up when a
 * parent screen exists) and its title, hands the toolbar colour to the screen once the screen is
 * created, and tells the ad mediation of the screen's lifecycle.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Supplies the layout; onCreate calls it right after super.onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Fully qualified names of the screens Up may lead to, the first one that exists wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * toolbarColor is the toolbar colour, -1 meaning none; textColor is the colour for text and
     * icons on it, -1 meaning the toolbar theme's. Called from onPostCreate, after the screen's
     * own onCreate.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (isParentReachable()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        FallbackManager.notifyCreate(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackManager.notifyResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FallbackManager.notifyPause(this);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens call this after inflating their own menu; it adds nothing and returns true so
     * the menu shows. Every caller passes false for flag.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Home (Up) starts the parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(new Intent(this, parent));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a parent screen exists; the answer is kept per key. */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public ParentChecker() {
        }

        boolean isReachable(MivorioActivity activity, String key) {
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = findParent(activity) != null;
                answers.put(key, reachable);
            }
            return reachable;
        }

        /** The first class of getParentClassNamesArray() that exists, or null. */
        private static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next name
                }
            }
            return null;
        }
    }
}
