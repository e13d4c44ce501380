/*
 * Base screen for the app. onCreate first lets the subclass set its layout. When the subclass
 * enables it, onCreate then makes the layout's R.id.toolbar the support action bar, and it shows
 * Up when the subclass says a parent is reachable. onPostCreate runs after the view hierarchy
 * exists, reads the toolbar's background and text colours, and passes them to
 * onToolbarSwatchReady. Up in onOptionsItemSelected walks getParentClassNamesArray to launch a
 * parent screen. The boolean and string hooks return off or empty defaults for subclasses to
 * override.
 */
package com.miritix.alainmoloto;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its Toolbar the action bar, offers
 * Up to the parent screen and hands the toolbar's colours to the screen once it is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which theme the app runs with. The app theme's resource name ends with the theme's
     * name, e.g. "AppTheme.Material" for "material".
     */
    public static class ThemeHelper {

        /**
         * Both names are lowercased, so the match ignores case. A theme id of 0 (none set) or a
         * null name gives false without any resource lookup.
         */
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return 0 != theme && null != name && context.getResources()
                    .getResourceEntryName(theme).toLowerCase().endsWith(name.toLowerCase());
        }
    }

    /**
     * Sets the screen's layout; onCreate calls it before anything looks up a view.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is built, with the toolbar's background colour and its title
     * colour; -1 stands for a colour that is not known.
     */
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
    }

    /**
     * Off by default, so onCreate leaves the action bar the theme gives; override to true to make
     * the layout's toolbar the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Read only in onCreate: when true and an action bar exists, the home button shows as Up,
     * which onOptionsItemSelected handles.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names that Up tries in order; with this empty default, Up only finishes the screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /**
     * Called when ads may load after the screen is up. The ad service is a stand-in, so nothing
     * calls it here yet.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate and before any findViewById, or the toolbar lookup below
        // finds nothing.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id is tolerated: the action bar stays as the theme made
            // it, which may be none.
            if (null != toolbar) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null under a no-action-bar theme when no toolbar was set, so Up
        // is enabled only when a bar exists.
        if (null != actionBar && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Posted here rather than in onCreate, because the screens inflate the views that take
        // these colours after super.onCreate returns.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (null != toolbar) {
            // Stays -1 when the background is not a plain ColorDrawable, e.g. a gradient or an
            // image.
            int swatchColor = -1;
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatchColor = ((ColorDrawable) background).getColor();
            }
            // The toolbar's own context carries its theme overlay, so textColorPrimary resolves as
            // it is drawn on the toolbar; the TypedArray must be recycled once read.
            TypedArray a = toolbar.getContext().obtainStyledAttributes(
                    new int[]{android.R.attr.textColorPrimary});
            int tintColor = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(swatchColor, tintColor);
        }
    }

    /**
     * Falls back to the window title when no action bar exists.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screens inflate their own menu and then come here; the flag is accepted for their
     * calls and asks nothing more of this base.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up opens the first parent screen that is not this one, or closes this screen when there
     * is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String className : getParentClassNamesArray()) {
                // Entries naming this very class are skipped, so a screen listed as its own parent
                // does not relaunch itself; only the first other name is started.
                if (!className.equals(getClass().getName())) {
                    Intent intent = new Intent();
                    intent.setClassName(this, className);
                    // CLEAR_TOP closes the screens above an existing parent on the stack, so the
                    // parent comes to the top instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                }
            }
            // finish runs whether or not a parent was started, so Up always removes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
