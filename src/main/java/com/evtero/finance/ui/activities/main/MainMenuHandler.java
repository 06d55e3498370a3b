/*
 * Turns MainActivity's menu selections into screen changes and launches. A bottom-bar pick sets
 * currentScreen, shows or hides the date panel, broadcasts a refresh and rebuilds the options
 * menu. A drawer pick either starts an activity or calls back into MainActivity. An options pick
 * calls the activity, toggles the report chart or starts the help tour. The fragment in
 * main_content carries the tag "MY_TAG", which the options handler looks up, and currentScreen is
 * the one piece of state, read by getReportType and exposed through getCurrentScreen.
 */
package com.evtero.finance.ui.activities.main;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtero.finance.R;
import com.evtero.finance.sms.BanksActivity;
import com.evtero.finance.ui.activities.AboutActivity;
import com.evtero.finance.ui.activities.CategoriesActivity;
import com.evtero.finance.ui.activities.CurrenciesActivity;
import com.evtero.finance.ui.activities.DebtsActivity;
import com.evtero.finance.ui.activities.ExportActivity;
import com.evtero.finance.ui.activities.ImportActivity;
import com.evtero.finance.ui.activities.PasswordActivity;
import com.evtero.finance.ui.activities.accounts.AccountsActivity;
import com.evtero.finance.ui.activities.groups.GroupsActivity;
import com.google.android.material.navigation.NavigationView;

import app.budget.HomeFragment;
import app.budget.ReportFragment;
import permissions.NotificationPermissionHelper;

/**
 * Routes MainActivity's bottom navigation, drawer and options menu. Screens: 1 home, 2 budget
 * execution (expense report), 3 cash flow (income report), 4 transfers.
 */
public class MainMenuHandler {
    /**
     * Every view lookup, preference read, fragment transaction and activity launch here goes
     * through this activity.
     */
    private final MainActivity activity;
    /**
     * Every new handler starts at 1, even one built after a restart. Only
     * onBottomNavigationItemSelected and setCurrentScreen change it afterwards.
     */
    private int currentScreen = 1;

    public MainMenuHandler(MainActivity activity, int theme, NotificationPermissionHelper permissionHelper) {
        this.activity = activity;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // After a restart the fragment manager brings back the screen that was shown.
        if (fragmentManager.findFragmentById(R.id.main_content) == null) {
            // HomeFragment goes in under "MY_TAG", the same tag onOptionsItemSelected searches
            // for.
            fragmentManager.beginTransaction().replace(R.id.main_content, HomeFragment.newInstance(), "MY_TAG").commit();
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public void setCurrentScreen(int screen) {
        currentScreen = screen;
    }

    /** The type ReportFragment filters on: 1 incomes on the cash-flow screen, else 0 expenses. */
    public int getReportType() {
        // For example, screen 3 gives 1, while screens 1, 2 and 4 all give 0.
        return currentScreen == 3 ? 1 : 0;
    }

    public boolean isGroupsEnabled() {
        SharedPreferences preferences = activity.getSharedPreferences("mainPreferences", MainActivity.MODE_PRIVATE);
        // A missing key counts as enabled, so groups stay visible until the preference is stored
        // as false.
        return preferences.getBoolean("GroupsEnabled", true);
    }

    public void setupNavigationView(NavigationView navigationView) {
        // The persons entry follows the stored preference each time this runs; the other drawer
        // entries are left as the menu defines them.
        navigationView.getMenu().findItem(R.id.nav_persons).setVisible(isGroupsEnabled());
    }

    public void onBottomNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Budget execution maps to 2, cash flow to 3 and expenses to 4. Any other id, the home
        // item included, falls back to 1.
        currentScreen = id == R.id.nav_budgetexec ? 2 : id == R.id.nav_cashflow ? 3 : id == R.id.nav_expenses ? 4 : 1;
        // The date panel is hidden only on home; the three report screens show it.
        activity.findViewById(R.id.top_date_panel).setVisibility(currentScreen == 1 ? View.GONE : View.VISIBLE);
        // MainActivity's "notify_update_data" receiver shows the current screen for the period;
        // without a message it keeps the period as it is.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("notify_update_data"));
        // Invalidating makes the activity rebuild its options menu now that currentScreen has
        // changed.
        activity.invalidateOptionsMenu();
    }

    public void onNavigationItemSelected(MenuItem item, String currencySymbol) {
        int id = item.getItemId();
        Class<?> screen = null;
        // Items that only open a screen set it here. The items handled inline leave it null, so
        // the start below is skipped for them.
        if (id == R.id.nav_accounts) screen = AccountsActivity.class;
        else if (id == R.id.nav_categories) screen = CategoriesActivity.class;
        else if (id == R.id.nav_currencies) screen = CurrenciesActivity.class;
        else if (id == R.id.nav_persons) screen = GroupsActivity.class;
        else if (id == R.id.nav_debts) screen = DebtsActivity.class;
        else if (id == R.id.nav_banks) screen = BanksActivity.class;
        else if (id == R.id.nav_export) screen = ExportActivity.class;
        else if (id == R.id.nav_import) screen = ImportActivity.class;
        else if (id == R.id.nav_backup_on_Sd) activity.backupDatabase(1);
        else if (id == R.id.nav_restore) {
            // MainActivity opens the file picker when this request (code 5) is granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
        } else if (id == R.id.nav_password) {
            // The "new_flag" extra is set to true on this launch.
            activity.startActivity(new Intent(activity, PasswordActivity.class).putExtra("new_flag", true));
        } else if (id == R.id.nav_about) {
            // AboutActivity answers a wipe through the launcher's result.
            activity.smsLauncher.launch(new Intent(activity, AboutActivity.class).putExtra("lic", activity.getLicenseLevel()));
        } else if (id == R.id.nav_purchase) activity.showPromoDialog(Boolean.FALSE);
        // At most one activity starts, because only one branch above can set screen.
        if (screen != null) activity.startActivity(new Intent(activity, screen));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Every item, recognised or not, ends by closing the drawer from the start edge.
        drawer.closeDrawer(GravityCompat.START);
    }

    public void onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_show_sms) {
            activity.onSmsClick();
        } else if (id == R.id.action_budget_selection) {
            // Shown on the report screens only: shows or hides the report's chart.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("MY_TAG");
            // instanceof is false both for null and for HomeFragment, so the item does nothing on
            // the home screen.
            if (fragment instanceof ReportFragment) ((ReportFragment) fragment).refreshChart(true);
        } else if (id == R.id.menu_help) {
            // The new object is not kept; constructing it with the activity is the whole action.
            new MainHelpTour(activity);
        }
    }
}
