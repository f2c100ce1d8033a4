/*
 * Listens to a DrawerLayout and drives a DrawerArrowDrawable from the menu icon at progress 0 to
 * the arrow at progress 1 as the drawer slides. Delegate wraps the activity's platform action bar,
 * so the drawable and a content description can be installed as its up indicator. Delegate does
 * nothing when the activity has no action bar.
 */
package unnamed;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.melvetro.ovpn.tunnel.R;

/** Turns the action bar's up indicator into an arrow that follows the drawer. */
public class DrawerToggle implements DrawerLayout.DrawerListener {
    public final DrawerLayout drawerLayout;
    public final Delegate delegate;
    public final DrawerArrowDrawable arrowDrawable;
    public final int openDescriptionRes = R.string.drawer_open;
    public final int closeDescriptionRes = R.string.drawer_close;
    public boolean indicatorEnabled;
    public boolean homeAsUpWarned;

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        delegate = new Delegate(activity);
        arrowDrawable = new DrawerArrowDrawable(activity);
    }

    public void setPosition(float position) {
        // Vertical mirroring is on only at exactly 1, the fully open state, and off at every other
        // position.
        arrowDrawable.setVerticalMirror(position == 1f);
        arrowDrawable.setProgress(position);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // slideOffset is clamped into 0..1, e.g. -0.1 becomes 0 and 1.2 becomes 1.
        setPosition(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setPosition(1f);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setPosition(0f);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** The activity's action bar, when it has one. */
    public static class Delegate {
        private final Activity activity;

        Delegate(Activity activity) {
            this.activity = activity;
        }

        public boolean isNavigationVisible() {
            ActionBar bar = activity.getActionBar();
            // True only when the bar exists and DISPLAY_HOME_AS_UP is set in its display options,
            // tested by masking that bit.
            return bar != null && (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        }

        public void setUpIndicator(Drawable indicator, int descriptionRes) {
            ActionBar bar = activity.getActionBar();
            // With no platform action bar the call does nothing, with no indicator set and no
            // error raised.
            if (bar != null) {
                bar.setHomeAsUpIndicator(indicator);
                bar.setHomeActionContentDescription(descriptionRes);
            }
        }
    }
}
