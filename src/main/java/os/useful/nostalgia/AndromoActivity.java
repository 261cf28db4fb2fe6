/*
 * Gives every screen a common lifecycle. onCreate sets the subclass's layout, onPostCreate
 * delivers any toolbar colour that setupToolbar recorded earlier, onResume reloads ads when the
 * subclass has them, and the options menu gets one entry for each other screen. A subclass calls
 * setupToolbar from its own onCreate after super.onCreate. The colour then waits in toolbarColor
 * and themeColorsPending until onPostCreate, when the subclass's views exist. Menu entries carry
 * their own intents, so onOptionsItemSelected opens them without any lookup.
 */
package os.useful.nostalgia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass's content, setupToolbar titles the action
 * bar and hands its colour to onThemeColorsChanged, and setupOptionsMenu lists the app's other
 * screens (getActivityClasses) in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
// ------------------------------> CONSTANTS

    /**
     * Menu group of the items that open the app's other screens.
     */
    private static final int SCREENS_GROUP = 100;

// --------------------------------> INSTANCE FIELDS

    private boolean postCreated;
    /**
     * True from a setupToolbar call made before onPostCreate until onPostCreate delivers the
     * colour; postCreated stays true for the rest of the activity's life.
     */
    private boolean themeColorsPending;
    /**
     * Colour resolved by the most recent setupToolbar call; -1 until the first one.
     */
    private int toolbarColor = -1;

// ------------------------------> INTERNAL TYPES

    /**
     * Says whether ads of a network may show. No ad network is built into this app (AdLoader is a
     * stand-in), so every network, "none" included, is off.
     */
    public static class AdPolicy
    {
        /**
         * Returns false for every context and network name, so Audio580114.hasAds is false and
         * onResume there never calls refreshAds.
         */
        public boolean isEnabled(Context context, String network)
        {
            return false;
        }
    }

// ------------------------------> ABSTRACT METHODS

    /**
     * Sets the screen's content view. Called from onCreate before the subclass looks up views.
     */
    protected abstract void setContentLayout();

    /**
     * Class names of the app's screens, this one included.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    /**
     * Decides in onResume whether refreshAds runs.
     */
    protected abstract boolean hasAds();

// ------------------------------> PUBLIC INSTANCE METHODS

    /**
     * Loads the screen's ads again. Called on resume when hasAds() is true; subclasses that show
     * ads load them here.
     */
    public void refreshAds()
    {
    }

// ------------------------------> PROTECTED INSTANCE METHODS

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the window and theme exist when the content view is set,
        // and before the subclass's own onCreate goes on to look up views.
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // From here on, setupToolbar delivers colours at once instead of deferring them.
        postCreated = true;
        if (themeColorsPending)
        {
            themeColorsPending = false;
            // The foreground is always -1 on this path, which tells the subclass to take it from
            // the theme.
            onThemeColorsChanged(toolbarColor, -1);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        if (hasAds())
            refreshAds();
    }

    /**
     * Tells the screen the colours of its bar: background is the bar's colour, -1 for none;
     * foreground is the text colour on it, -1 to take it from the theme.
     */
    protected void onThemeColorsChanged(int backgroundColor, int foregroundColor)
    {
    }

    /**
     * Shows the title in the action bar and passes the bar's colour (the theme's colorPrimary) to
     * onThemeColorsChanged, with -1 for the foreground. Called from onCreate, the colours go out
     * once onCreate has finished, so the subclass has inflated the views they colour.
     */
    protected void setupToolbar(int titleRes)
    {
        // Without a support action bar the title goes to the window title instead, so the call
        // works with either kind of theme.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
        // colorPrimary is resolved against this activity's theme; the result is kept so that a
        // deferred delivery in onPostCreate can still send it.
        toolbarColor = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
        if (postCreated)
            onThemeColorsChanged(toolbarColor, -1);
        else
            themeColorsPending = true;
    }

    /**
     * Adds an item for each other screen in getActivityClasses(), titled with that screen's label
     * from the manifest. Returns true, so the menu is shown.
     */
    protected boolean setupOptionsMenu(MenuInflater inflater, Menu menu)
    {
        String[] classes = getActivityClasses();
        if (classes != null)
        {
            PackageManager pm = getPackageManager();
            for (int i = 0; i < classes.length; i++)
            {
                // The current screen is skipped, but its index still counts, so item ids and order
                // keep the positions from getActivityClasses.
                if (classes[i].equals(getClass().getName()))
                    continue;
                // ComponentName(this, name) places the class in this app's package, so only this
                // app's own screens are looked up.
                ComponentName component = new ComponentName(this, classes[i]);
                CharSequence label;
                try
                {
                    label = pm.getActivityInfo(component, 0).loadLabel(pm);
                }
                catch (PackageManager.NameNotFoundException exc)
                {
                    // Not a screen of this app's manifest, so it cannot be opened.
                    continue;
                }
                // Menu.FIRST is 1, so the class at index 2 gets item id 3 and order
                // CATEGORY_SECONDARY plus 2, which keeps the array order after the primary items.
                menu.add(SCREENS_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, label)
                        .setIntent(new Intent().setComponent(component));
            }
        }
        // Always true, even when classes is null and only the inflated items remain.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only items of the screens group that carry an intent are opened here; everything else
        // goes to AppCompatActivity.
        if (item.getGroupId() == SCREENS_GROUP && item.getIntent() != null)
        {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
