/*
 * Gives every screen a shared lifecycle. onCreate calls the subclass's layout hook and then sets
 * up the action bar, onPostCreate works out the toolbar colour, onStart posts a one-time callback,
 * and the up button returns to a parent screen. A parent is the first entry of
 * getParentClassNamesArray that the package manager knows as an activity of this app.
 * NavigationHelper answers the same question for other code.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate builds the screen through the setContentView() hook and sets up
 * the action bar of the theme: shown when isToolbarEnabled, with an up button when
 * isParentReachable. Once the screen's own onCreate has run, onToolbarSwatchReady gets the
 * toolbar theme's colour and its contrast colour. After the first start, onDelayedAdLoad runs.
 */
public abstract class MivorioActivity extends FragmentActivity {
    /**
     * Created on the main thread, so the runnables it posts run there.
     */
    private final Handler handler = new Handler();
    /**
     * Kept per instance, so a recreated activity posts the callback once more.
     */
    private boolean delayedAdLoadPosted;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether up navigation has somewhere to go: one of the activity's parent classes must
     * be an activity of this app. The screens share one instance.
     */
    public static class NavigationHelper {

        /**
         * @param flavour the design flavour the caller asks about ("material" at every call). This
         *                app has one flavour, so it does not narrow the choice.
         */
        public boolean isReachable(Activity activity, String flavour) {
            // False for any activity that is not a MivorioActivity.
            return activity instanceof MivorioActivity
                    && findParent(activity, ((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * The first of the class names that is an activity of this app, or null when none is.
     */
    private static String findParent(Activity activity, String[] classNames) {
        if (classNames == null) {
            return null;
        }
        for (String className : classNames) {
            try {
                // Throws NameNotFoundException when the class is not declared as an activity of
                // this app; the first class that resolves wins.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app, try the next one
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is in place before the action bar is touched, and before the subclass's own
        // code that follows its call to super.
        setContentView();
        // Null when the theme has no action bar, and then neither setting applies.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so the views the screen tints already exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // With a zero id, the colour comes from colorPrimary instead.
        int color = themeRes != 0 ? ThemeUtils.getThemeColor(this, themeRes)
                : ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // Only screens that ask for it get the status bar tinted with the same colour.
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(color);
        }
        onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // post defers the call until onStart and the rest of the current main-thread message
            // have finished.
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps a still-queued call from running on a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up goes back to the parent: a detail activity just finishes, any other starts its parent
     * on top of the existing one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                Intent intent = new Intent();
                intent.setClassName(this, findParent(this, getParentClassNamesArray()));
                // Closes the screens above a parent already in the task instead of stacking the
                // parent on top of them.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Both branches finish this screen, so it leaves the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the screens after they filled the menu. The last argument is false at every call
     * and nothing tells what true would add, so it changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        // Sets the activity title as well as the action bar's, so the two stay in step.
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Runs once, posted after the first onStart.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * @param color      the toolbar theme's colour (colorPrimary)
     * @param titleColor a colour that reads well on it
     */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);
}
