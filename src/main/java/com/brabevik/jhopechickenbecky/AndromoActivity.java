/*
 * Sets up each screen in a fixed order. onCreate lets the subclass set its content view, then,
 * when the subclass enables it, installs the R.id.toolbar view as the action bar. The up arrow
 * shows only if a parent is reachable and more than one parent class name is listed. onPostCreate
 * then passes the themed text colour to onToolbarSwatchReady and calls onDelayedAdLoad, so both
 * hooks run after the views exist. Subclasses supply the content and behaviour through the
 * abstract hooks.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: content view, toolbar and the hooks that a screen fills.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Tells whether the app's theme is of a kind, such as "material". */
    public static class ThemeChecker
    {
        /**
         * True only for the name "material", whatever the context; the context is never read.
         */
        public boolean isTheme(Context context, String themeName)
        {
            return "material".equals(themeName);
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar's colours are known.
     * @param vibrantSwatch the toolbar image's vibrant colour, or -1 when there is none
     */
    protected void onToolbarSwatchReady(int vibrantSwatch, int textColor) {}

    /** Called after the screen is set up, when ads may load. */
    public void onDelayedAdLoad() {}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content view must be in place first, because the toolbar is looked up in it; a
        // layout without R.id.toolbar leaves the default action bar untouched.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    // No parent screen in this app unless the theme reaches one
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 1);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The toolbar has no image to take a swatch from, so the theme's text colour is used
        int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // With no toolbar_theme attribute (id 0), the text colour is -1 as well, so the subclass
        // receives (-1, -1).
        onToolbarSwatchReady(-1, themeStyleId != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getStyledTheme(this, themeStyleId)) : -1);
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch)
    {
        // The inflater and search flag are not used; the result is AppCompatActivity's default
        // handling of the menu.
        return super.onCreateOptionsMenu(menu);
    }
}
