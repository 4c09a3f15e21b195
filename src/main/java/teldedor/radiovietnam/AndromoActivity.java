/*
 * Defines the lifecycle that every screen shares. Subclasses answer the abstract questions, and
 * this class asks them in a fixed order across onCreate, onPostCreate, onStart and onStop. The
 * toolbar can only be found after setContentView, the theme colours are read only after the
 * subclass's own onCreate has run, and the ad hook waits for a runnable posted to the decor view.
 * Up navigation looks up the parent at click time through ActivityParentChecker, which asks the
 * package manager again on every call.
 */
package teldedor.radiovietnam;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout, makes R.id.toolbar the support action
 * bar, shows Up when the parent is reachable, and tells the screen its toolbar colours. Up finishes
 * a detail screen, which returns to the list that opened it, and otherwise opens the first parent
 * named by getParentClassNamesArray. The activity's life is passed to AdLoader and Analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Passed where a colour is unknown, and also the fallback when the theme does not define the
     * attribute.
     */
    private static final int NO_COLOR = -1;

    /**
     * Null when isToolbarEnabled is false or when the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar;

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** True when the screen colours the status bar itself from the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once the toolbar's colours are known; NO_COLOR (-1) leaves that colour alone. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called after the first layout pass, when there is room for an ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onActivityCreate(this);
        // The layout must be set before findViewById below, or the toolbar lookup returns null.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The action bar is read back instead of taken from toolbar, so an action bar supplied by
        // the theme also gets the Up setting. With no toolbar and no theme action bar it is null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The runnable runs on the main thread after onCreate has returned. A screen that called
        // finish in the meantime skips the ad load.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The screen's own onCreate has run, so its views are in place for the toolbar colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Indexes 0 and 1 follow the order of this attribute array. recycle must come after the
        // reads, and the TypedArray must not be used after it.
        TypedArray colors = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorPrimaryDark });
        int primaryColor = colors.getColor(0, NO_COLOR);
        int primaryDarkColor = colors.getColor(1, NO_COLOR);
        colors.recycle();
        // setStatusBarColor exists only from API 21, which is why the version is checked.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(primaryDarkColor);
        }
        // Only the background colour comes from the theme here. The text colour is passed as
        // NO_COLOR, so the screen keeps its own.
        onToolbarSwatchReady(primaryColor, NO_COLOR);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            // Without a support action bar, the title is set on the activity itself.
            setTitle(titleResId);
        }
    }

    /** The screens inflate their own items first; show says whether the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Returns show unchanged, so the base class never hides the menu itself.
        return show;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.onActivityStart(this, getActivityTitleForAnalytics());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ads are told before analytics, and both are told after the framework's own onStop.
        AdLoader.onActivityStop(this);
        Analytics.onActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen was opened from its list, so finishing it returns to that list
            // without making a new list instance.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = ActivityParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance to the
                // front and closes the screens above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing as well takes this screen off the back stack even when the parent was
                // not below it.
                finish();
                return true;
            }
        }
        // Any other item, and Up with no reachable parent, goes to the framework's default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached: in the "material" navigation style, Up goes
     * to the first of getParentClassNamesArray that this package declares as an activity.
     */
    public static class ActivityParentChecker {
        /**
         * Both conditions must hold: any other navigation style reports false even when a parent
         * is declared.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }

        /**
         * Walks the names in order and returns the first one that the package manager resolves as
         * an activity and that is not this screen's own class. Returns null when none qualifies or
         * when the array is null. Example: with {"A", this class, "B"} and A not declared, the
         * result is "B".
         */
        static String findParent(AndromoActivity activity) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null) {
                return null;
            }
            for (String parent : parents) {
                try {
                    ActivityInfo info = activity.getPackageManager().getActivityInfo(
                            new android.content.ComponentName(activity, parent), 0);
                    // Skipping the screen's own class stops Up from reopening the same screen.
                    if (info != null && !parent.equals(activity.getClass().getName())) {
                        return parent;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared in this package: try the next one.
                }
            }
            return null;
        }
    }
}
