package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar the action bar, hands the toolbar's colours to the screen, and goes Up to
 * the first of the screen's parent classes.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to a parent screen.
     */
    public static class ParentChecker {

        /** True when the screen names a parent other than itself. */
        public boolean isReachable(Activity activity, String style) {
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up leads to, the first one first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /**
     * The toolbar's background and foreground colours, -1 for none; called once the screen's
     * onCreate has returned.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
        onDelayedAdLoad();
    }

    /** Called when ads may be loaded, once the screen is created. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /** Ends the screen's own options menu; true shows it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity() && isParentReachable()) {
                Intent up = new Intent();
                up.setClassName(this, getParentClassNamesArray()[0]);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
