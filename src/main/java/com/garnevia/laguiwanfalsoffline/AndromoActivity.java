package com.garnevia.laguiwanfalsoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base screen of the app: an AppCompatActivity whose content view is set by the subclass's
 * setContentView() hook, with the layout's Toolbar as its action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether a screen can navigate up to a parent screen. */
    public static class ThemeHelper {
        /**
         * A screen has a parent to go up to when it is not the first of the app's screens. The
         * theme name is kept for themes that hide the up button; none does here.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return (classNames.length > 1) && !activity.getClass().getSimpleName().equals(classNames[0]);
        }
    }

    protected abstract void setContentView();

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called once the toolbar is laid out, with its colour (-1 for none) and its text colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called after the screen is shown, when an ad may load without slowing the start. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if ((actionBar != null) && (isParentReachable() || isDetailActivity())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark));
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "Open", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Finishes a subclass's menu: the menu shows only when showMenu is set. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }
}
