/*
 * Hosts one screen fragment at a time in container_body under the toolbar. On a fresh start it
 * picks Settings or Home from the intent extra, and on a recreated activity it leaves the restored
 * fragment in place. Menu item ids are positions in MENU_TITLES, and onOptionsItemSelected uses
 * the same ids as indexes into its screens array, so the two arrays must stay in the same order.
 */
package activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.seventwoone.superpowersaver.R;

/**
 * Hosts the screens in container_body under the toolbar: Home, or Settings when started with the
 * extra "Settings" = "open". The options menu opens the other screens onto the back stack.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Index i is the menu item's id and order, and it picks screens[i] when chosen: for example,
     * index 3 (AutoSleep) opens AutoSleepFragment.
     */
    static final int[] MENU_TITLES = {R.string.GeneralOptions, R.string.Options, R.string.LocationOption, R.string.AutoSleep};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Runs only on a first start, because after recreation the fragment manager restores the
        // shown screen and replacing it here would drop that screen.
        if (savedInstanceState == null) {
            // Calling equals on the literal lets a missing extra (null) fall through to Home.
            Fragment first = "open".equals(getIntent().getStringExtra("Settings")) ? new SettingsFragment() : new HomeFragment();
            getFragmentManager().beginTransaction().replace(R.id.container_body, first).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_TITLES.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Builds a new fragment for each selection, so each opened screen starts from its own
        // instance.
        Fragment[] screens = {new SettingsFragment(), new CustomSettingsFragment(), new LocationFragment(), new AutoSleepFragment()};
        // Ids outside 0..3, such as items the toolbar adds itself, are passed to the superclass.
        if (item.getItemId() < 0 || item.getItemId() >= screens.length) {
            return super.onOptionsItemSelected(item);
        }
        // addToBackStack(null) lets Back return to the previous screen, and the new screen slides
        // in from the right.
        getFragmentManager().beginTransaction().setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left)
                .replace(R.id.container_body, screens[item.getItemId()]).addToBackStack(null).commit();
        return true;
    }
}
