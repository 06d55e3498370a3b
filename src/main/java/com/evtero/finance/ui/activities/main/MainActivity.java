/*
 * Runs the app's main screen. It opens the shared SQLite database into the static field database
 * and swaps HomeFragment, ReportFragment or ExpensesFragment into main_content as
 * MainMenuHandler's current screen changes. The period shown lives in startDate, endDate and
 * dateOffset; the date panel, the bracket broadcasts and the range dialog change it, and the
 * fragments receive it through their static setters before each replace. The licence level stored
 * under "app" picks the full or free layout, the ads and the SMS quota, and Play Billing can raise
 * it to 250 or drop it to 1. Backup, restore, first-launch currency setup, rate prompts and due
 * planned records are handled here too.
 */
package com.evtero.finance.ui.activities.main;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.budget.ExpensesFragment;
import app.budget.HomeFragment;
import app.budget.ReportFragment;
import app.core.CalculatorDialog;
import app.core.CurrencyRates;
import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;
import app.core.SkuListener;
import app.core.SpinnerAdapters;
import permissions.NotificationPermissionHelper;

import com.evtero.finance.R;
import com.evtero.finance.sms.SmsNewListActivity;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.AddIncomeActivity;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

/**
 * Also serves as the drawer's item listener: each picked item goes to MainMenuHandler together
 * with the primary currency symbol.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Banner that initBannerAd creates on the main thread for free users. It stays null otherwise,
	 * which is why the lifecycle methods and enableFullVersion check it before use.
	 */
	private AdView adView;
	public Toolbar toolbar;

	/**
	 * Runs before onCreate, so dbHelper is built here from the unwrapped context. When a language
	 * is stored, the base context is replaced by one with that locale before the framework sees
	 * it; an empty value keeps the system locale.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		dbHelper = new FinancesDbHelper(base);
		SharedPreferences prefs = base.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
		String lang = prefs.getString("language", "");
		Objects.requireNonNull(lang);
		if (!lang.equals("")) {
			base = PriceUtils.setAppLocale(base, lang);
		}
		super.attachBaseContext(base);
	}

    /**
     * Back first closes an open drawer. On any other screen it returns to screen 1 (home),
     * resetting the title, the checked tab and the date panel. Only on home does it leave: with an
     * empty SHA preference it calls finish, otherwise System.exit(0) ends the process.
     */
    @Override
	public void onBackPressed() {
		int currentScreen = screenController.getCurrentScreen();
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else if (currentScreen != 1) {
			screenController.setCurrentScreen(1);
			LinearLayout topDatePanel = findViewById(R.id.top_date_panel);
			toolbar.setTitle(R.string.title_main);
			bottomNavigation.getMenu().findItem(R.id.nav_main).setChecked(true);
			topDatePanel.setVisibility(View.GONE);
			replaceFragment(HomeFragment.newInstance());
			// Menu items depend on the screen number (see onCreateOptionsMenu), so the menu is
			// rebuilt after the switch.
			invalidateOptionsMenu();
		} else {
			String stringSHA = preferences.getString("SHA", "");
			Objects.requireNonNull(stringSHA);
			if (stringSHA.equals("")) {
				finish();
				super.onBackPressed();
			}
			else {
				System.exit(0);
			}
		}
	}


	/**
	 * Created in attachBaseContext. It supplies the static database and performs export and
	 * import.
	 */
	private FinancesDbHelper dbHelper;
	/**
	 * Position in the arr_theme array, read from the Theme preference. Theme 0 also gets custom
	 * colours for the bottom bar, the FAB and dialog icons.
	 */
	private int theme;
	private TextView startDateView;
	private TextView endDateView;
	private Date startDate;
	private Date endDate;
	private DatePeriod dateRangeHelper;
	private BottomNavigationView bottomNavigation;
	/**
	 * Copy of the "app" preference: 250 after enableFullVersion, 240 briefly while handlePurchases
	 * scans, and 1 when no purchase is found. The code treats values above 200 as full and below
	 * 200 as free.
	 */
	private int licenseLevel;
	private MainMenuHandler screenController;
	/**
	 * Backup kind saved while storage permission is being asked; onRequestPermissionsResult
	 * replays it.
	 */
	private int pendingRequestCode;
	private NotificationPermissionHelper permissionHelper;
	/**
	 * Number of steps the period has been shifted away from the chosen preset. Arrows and bracket
	 * broadcasts add or subtract one; picking a preset or any other broadcast resets it to 0.
	 * Report screens receive it with the dates.
	 */
	private int dateOffset = 0;

	/**
	 * Shared handle that other classes reach as MainActivity.database. getDbHelper,
	 * onRestoreResult and onDestroy close it; openDatabase or a new onCreate opens it again.
	 */
	public static SQLiteDatabase database;
	SharedPreferences preferences;

	private FloatingActionButton fab;


	/**
	 * The only product that is queried, bought and matched against owned purchases.
	 */
	private final String fullVersionSku = "full_version";

	// formatted prices of the loaded products
	private final ArrayList purchaseTokens = new ArrayList();


	/**
	 * Maps product id to ProductDetails and is filled by onProductDetailsResult. purchaseProduct
	 * can launch a flow only once the id is present here.
	 */
	private final Map productDetailsMap = new HashMap<>();
	private BillingClient billingClient;
	/**
	 * Listener from the latest connectBilling call. It receives the price list, or an empty list
	 * when billing is unavailable.
	 */
	private SkuListener purchaseCallback;
	/**
	 * lastCurrencyCode and lastCurrencyId keep the currency code and micro-unit price of the last
	 * product with a one-time offer. The promo dialog reads them for its old-price note.
	 */
	private String lastCurrencyCode;
	private long lastCurrencyId;

	public MainActivity() {
	}

    /**
     * The theme and the receivers are set up before super.onCreate, since setTheme must come
     * before any view is created. screenController must exist before the saved screen is restored
     * and before any code that reads the current screen.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		preferences = getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
		theme = preferences.getInt("Theme", 1);

		// The Theme preference is a position in arr_theme. The fallback resource id 1 is used only
		// when that position holds no resource.
		TypedArray themes = getResources().obtainTypedArray(R.array.arr_theme);
		int themeID = themes.getResourceId(theme, 1);
		this.setTheme(themeID);
		themes.recycle();

		// updateReceiver refreshes the SMS badge, and navigationReceiver shifts or resets the
		// period and rebuilds the screen. Both are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,
				new IntentFilter("notify_activity"));

		LocalBroadcastManager.getInstance(this).registerReceiver(navigationReceiver,
				new IntentFilter("notify_update_data"));


		super.onCreate(savedInstanceState);
		invalidateOptionsMenu();
		setContentView(R.layout.activity_main);

		// The same helper goes to MainMenuHandler and is later used by onWipeResult to request
		// notification permission.
		permissionHelper = new NotificationPermissionHelper(this, null, true);
		screenController = new MainMenuHandler(this, theme, permissionHelper);

		// After recreation, the screen number saved in onSaveInstanceState is restored. A fresh
		// start keeps MainMenuHandler's own initial screen.
		if (savedInstanceState != null) {
			screenController.setCurrentScreen(savedInstanceState.getInt("SCREEN_NUMBER", 1));
		}

		// The default of 1 means a fresh install starts in the free layout.
		licenseLevel = preferences.getInt("app", 1);

		bottomNavigation = findViewById(R.id.bottom_navigation);
		final NavigationView navigationView = findViewById(R.id.nav_view);

		// Full users get the bottom bar through enableFullVersion. Free users lose it, and their
		// three header links all open the promo dialog.
		if (licenseLevel > 200) {
			enableFullVersion();
		} else {
			bottomNavigation.setVisibility(View.GONE);
			View header = navigationView.getHeaderView(0);
			TextView upgradeText = header.findViewById(R.id.removeAdsTextView);
			upgradeText.setText(getString(R.string.dialog_title_promo));
			upgradeText.setOnClickListener(this::onUpgradeClick);
			TextView aboutButton = header.findViewById(R.id.aboutTextView);
			aboutButton.setOnClickListener(this::onAboutClick);
			ImageView helpButton = header.findViewById(R.id.help_button);
			helpButton.setOnClickListener(this::onHelpClick);
		}

		// The billing check runs at most once per 72 hours, i.e. 72*60*60*1000 = 259,200,000 ms
		// after the stored date. The default is a fixed moment in the past, so a first launch
		// normally qualifies.
		long lastVersionPromo = preferences.getLong("date", 1565870340509L);
		long today = Calendar.getInstance().getTimeInMillis();
		long interval = 72L * 60 * 60 * 1000;

		if ((today - lastVersionPromo) > interval) {
			// purchaseCallback is still null at this point, so this pass only settles the licence
			// from owned purchases; no price list goes anywhere.
			connectBilling(purchaseCallback);
			preferences.edit().putLong("date", today).apply();
		}

		View header = navigationView.getHeaderView(0);
		TextView rateAppText = header.findViewById(R.id.textRateApp);
		rateAppText.setOnClickListener(this::rateAppMain);


		// The automatic update needs the CurrencyAutoUpdate switch on and fewer than 3 recorded
		// attempts under CurrencyUpdateAttempt.
		int attempts = preferences.getInt("CurrencyUpdateAttempt", 0);
		if ( preferences.getBoolean("CurrencyAutoUpdate", false)
				&& (attempts < 3))
		{
			long prevUpdate = preferences.getLong("dateCurrencyUpdate", 1565870340509L);
			long todayUpdate = today;
			long interval2 = (long) 12 * 60 * 60 * 1000;

			long delta = todayUpdate - prevUpdate;
			// Updates when more than 12 hours (43,200,000 ms) have passed, or when the stored time
			// lies more than 360,000 ms (6 minutes) ahead of the clock, as after the device clock
			// is set back.
			if ( (delta > interval2) || (delta < -360000) ) {

				try {
					// The fetch runs on a single-thread executor that is shut down as soon as the
					// task is queued; shutdown still lets the queued task finish. The update time
					// is saved right away, even before the task runs or if it later fails.
					ExecutorService executor = Executors.newSingleThreadExecutor();
					Handler handler = new Handler(Looper.getMainLooper());

					executor.execute(
							() -> updateCurrencyRates(handler) );
					executor.shutdown();

					preferences.edit().
							putLong("dateCurrencyUpdate", todayUpdate).apply();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// Banner setup starts from a worker thread, but initBannerAd posts the view work back to
		// the main looper.
		if (licenseLevel < 200) {
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Handler handler = new Handler(Looper.getMainLooper());

			executor.execute(
					() -> initBannerAd(handler) );
			executor.shutdown();
		}

		toolbar = findViewById(R.id.toolbar);
		toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_more_vert_white));


		if (theme == 0) {
			toolbar.setPopupTheme(R.style.AppTheme_PopupOverlay);

			int[][] states = new int[][] {
					new int[] { android.R.attr.state_checked},
					new int[] {-android.R.attr.state_checked},
					new int[] {}
			};

			int[] colorsbottomNav = new int[] {
					androidx.core.content.ContextCompat.getColor(this, R.color.blue_1),  // соответствует states[0]
					androidx.core.content.ContextCompat.getColor(this, R.color.blue_3),       // соответствует states[1]
					androidx.core.content.ContextCompat.getColor(this, R.color.yellow)
			};

			// ColorStateList uses the first row whose states match, so the empty state row placed
			// last acts as the fallback colour.
			ColorStateList colorsStateList = new ColorStateList(states, colorsbottomNav);

			bottomNavigation.setItemIconTintList(colorsStateList);
			bottomNavigation.setItemTextColor(colorsStateList);

			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = this.getTheme();
			theme.resolveAttribute(R.attr.menuBottomNavColor, typedValue, true);
			int back_color = typedValue.data;

			bottomNavigation.setBackgroundColor(back_color);
		}


		toolbar.setTitle(R.string.title_main);
		setSupportActionBar(toolbar);

		// Opened here, after attachBaseContext has built dbHelper, and before
		// updateRateHeaderIfNeeded and onResume query it.
		database = dbHelper.getWritableDatabase();

		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's navigation icon to the drawer, and syncState makes the
		// icon match the drawer's current open or closed state.
		androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
		        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		LinearLayout topDatePanel = findViewById(R.id.top_date_panel);
		topDatePanel.setVisibility(View.GONE);

		navigationView.setNavigationItemSelectedListener(this);

		dateRangeHelper = new DatePeriod();
		startDateView = findViewById(R.id.startDate);
		// startDate and endDate follow these text views. Whenever DatePeriod writes a new date
		// into a view, afterTextChanged copies the helper's current bound into the field.
		startDateView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

            @Override
			public void afterTextChanged(Editable s) {
				startDate = dateRangeHelper.getDateStart();
			}
		});

		endDateView = findViewById(R.id.endDate);
		endDateView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

            @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

            @Override
			public void afterTextChanged(Editable s) {
				endDate = dateRangeHelper.getDateEnd();
			}

		});

		// Both date views open the same period chooser, and the arrows shift the period by one
		// step.
		startDateView.setOnClickListener(this::selectDateClick);
		endDateView.setOnClickListener(this::selectDateClick);
		TextView prev_date = findViewById(R.id.prevDate);
		prev_date.setOnClickListener(this::onPrevDateClick);
		TextView next_date = findViewById(R.id.nextDate);
		next_date.setOnClickListener(this::onNextDateClick);

		if (screenController.getReportType() == 1) {
			toolbar.setTitle(R.string.title_cashflow);
			TextView tv_report_label = findViewById(R.id.report_label);
			tv_report_label.setText(getString(R.string.title_by_date));
		}

		// Applies the stored preset (default 3) after the watchers are attached, so startDate and
		// endDate are filled from it.
		int dateDiapason = preferences.getInt("dateDiapason", 3);
		dateRangeHelper.setPreviousPresetRange(dateDiapason, startDateView, endDateView, preferences);

		// Every tap is handed to MainMenuHandler, and returning true marks the item as selected.
		bottomNavigation = findViewById(R.id.bottom_navigation);
		bottomNavigation.setOnItemSelectedListener(item -> {
			screenController.onBottomNavigationItemSelected(item);
			return true;
		});

		// The -full suffix is added and the purchase item hidden only when the level is exactly
		// 250. enableFullVersion sets both of these itself as well.
		String version_label = getString(R.string.version_label) + " 1.2.2";
		if (licenseLevel == 250) {
			navigationView.getMenu().findItem(R.id.nav_purchase).setVisible(false);
			version_label += "-full";
		}
		navigationView.getMenu().findItem(R.id.nav_version_number).setTitle(version_label);

		// Tags the activity's own intent with Activity=Main. This same intent is later passed to
		// DatePeriod.showRangeDialog.
		getIntent().putExtra("Activity", "Main");

		// A single calculator dialog is reused: each FAB tap resets it and then shows it.
		CalculatorDialog calculatorDialog = new CalculatorDialog(this, this);

		fab = findViewById(R.id.fab);

		if (theme == 0) {
			TypedValue typedValue = new TypedValue();
			Resources.Theme theme = this.getTheme();
			theme.resolveAttribute(R.attr.cardColor, typedValue, true);
			int color = typedValue.data;
			fab.setBackgroundTintList(ColorStateList.valueOf(color));
		}

		fab.setOnClickListener(view -> onFabClick(calculatorDialog, view));

		// Free users get no FAB at all.
		if (licenseLevel < 200) {
			fab.hide();
		}

		// The SD backup item is hidden on API 24 (N) and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
			navigationView.getMenu().findItem(R.id.nav_backup_on_Sd).setVisible(false);
		}

		// Replaces the header links with the rate link once enough expenses exist and the user has
		// not rated yet.
		updateRateHeaderIfNeeded();


		screenController.setupNavigationView(navigationView);

		// for SMStoExpense
		Bundle extras = getIntent().getExtras();
			// A launch with launch_SMS=true goes straight to onSmsClick, which also applies the
			// free quota check.
			if (extras != null) {
				try {
					boolean streight = extras.getBoolean("launch_SMS", false);
					if (streight) {
						onSmsClick();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
		}

	}

	private void onFabClick(CalculatorDialog calculatorDialog, View v) {
		calculatorDialog.reset();
		calculatorDialog.show();
	}

	/**
	 * The upgrade, about and help header links all open the same promo dialog without the extra
	 * note.
	 */
	private void onUpgradeClick(View v) {
		showPromoDialog(Boolean.FALSE);
	}

	private void onAboutClick(View v) {
		showPromoDialog(Boolean.FALSE);
	}

	private void onHelpClick(View v) {
		showPromoDialog(Boolean.FALSE);
	}

	/**
	 * Runs on the executor thread. It waits 2 s, fetches rates once through
	 * CurrencyRates.updateRates, then stores for each non-primary currency its rate from the
	 * primary one. A row is written only when the status equals the dialog_ok string and the
	 * conversion is non-zero. With primary currency RUP nothing is written. Exceptions are
	 * printed, and the main handler is posted to in every case.
	 */
	private void updateCurrencyRates(Handler handler) {
		try {
			Thread.sleep(2000);

			String updateStatus;
			long col_id;
			// Only the primary currency row (PrimaryFlag = 1) is read. With no such row the method
			// ends without fetching anything.
			Cursor cursor = database.rawQuery("SELECT _id, Name, FullName FROM Currency WHERE PrimaryFlag = 1", null);

			if (cursor.moveToFirst()) {
				CurrencyRates currencyRates = new CurrencyRates();
				updateStatus = currencyRates.updateRates(getBaseContext());

				String mainCurrency = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
				if (!mainCurrency.equals("RUP")) {
					Cursor cursorT = database.rawQuery("SELECT _id, Name FROM Currency WHERE PrimaryFlag = 0", null);

					if (cursorT.moveToFirst()) {
						if (updateStatus.equals(getString(R.string.dialog_ok))) {
							col_id = cursorT.getLong(cursorT.getColumnIndexOrThrow("_id"));
							String currencyName = cursorT.getString(cursorT.getColumnIndexOrThrow("Name"));

							// convert(main, other) gives the value stored as the other currency's
							// ExchangeRate. A result of 0.0 is treated as no rate and keeps the
							// old value.
							double testValue = currencyRates.convert(mainCurrency, currencyName);
							if (testValue != 0.0) {
								ContentValues values = new ContentValues();
								values.put("ExchangeRate", testValue);
								String whereCl = "_id=" + col_id;
								database.update("Currency", values, whereCl, null);
							}
						}
					} else {
						// With no secondary currency the status becomes the add_currency_toast
						// text, and the loop below finds no rows.
						updateStatus = getString(R.string.add_currency_toast);
					}

					// The first secondary row is handled above, so the loop continues from the
					// second. moveToNext returns false once the rows run out.
					while (cursorT.moveToNext()) {
						if (updateStatus.equals(getString(R.string.dialog_ok))) {
							col_id = cursorT.getLong(cursorT.getColumnIndexOrThrow("_id"));
							String currencyName = cursorT.getString(cursorT.getColumnIndexOrThrow("Name"));

							double testValue = currencyRates.convert(mainCurrency, currencyName);
							if (testValue != 0.0) {
								ContentValues values = new ContentValues();
								values.put("ExchangeRate", testValue);
								String whereCl = "_id=" + col_id;
								database.update("Currency", values, whereCl, null);
							}

						}
					}
					cursorT.close();
				}
				cursor.close();
			} else {
				cursor.close();
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Posts a no-op to the main looper after the work is done; nothing on screen is refreshed
		// here.
		handler.post(() -> doNothing());

	}

    /**
     * Returns true so the drawer marks the item as selected after MainMenuHandler has acted on it.
     */
    @Override
	public boolean onNavigationItemSelected(MenuItem item) {
		String currencyShort = getCurrencySymbol();
		screenController.onNavigationItemSelected(item, currencyShort);
		return true;
	}

	/**
	 * Reads the Symbol of the primary currency. Returns an empty string when no row has
	 * PrimaryFlag = 1.
	 */
	public String getCurrencySymbol() {
		String currencyShort = "";
		Cursor cursor = MainActivity.database.rawQuery("SELECT Symbol FROM Currency WHERE PrimaryFlag = 1", null);

		if (cursor.moveToFirst()) {

			currencyShort = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
		}
		cursor.close();
		return currencyShort;
	}

	/**
	 * Below API 29 the backup file is written directly, which needs storage permissions. From API
	 * 29 the user picks a document through the system picker instead. A which of 0 or 2 names the
	 * file by day; any other value names it down to the second.
	 */
	public void backupDatabase(int which) {
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			backupToExternalStorage(which);
		} else {
			createBackupDocument(which);
		}
	}

	/**
	 * If either permission is missing, the backup kind is kept in pendingRequestCode and request
	 * code 2 is sent. onRequestPermissionsResult then calls backupDatabase again once access is
	 * granted.
	 */
	private void backupToExternalStorage(int which) {
		int permissionWrite = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionRead = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		if ( (permissionWrite != PackageManager.PERMISSION_GRANTED)
				|| (permissionRead != PackageManager.PERMISSION_GRANTED) ) {
			pendingRequestCode = which;
			androidx.core.app.ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
					2
			);
		}
		else {
			String stateEs = Environment.getExternalStorageState();
			// Unmounted storage ends the backup silently, without a toast.
			if(!stateEs.equals(Environment.MEDIA_MOUNTED)){
				return;
			}

			File externalStorageDir;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				externalStorageDir = Environment.getExternalStorageDirectory();
			} else {
				externalStorageDir = getExternalFilesDir(null);
			}

			File backUpDir;
			SimpleDateFormat format;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				backUpDir = new File(externalStorageDir, getString(R.string.app_name)
						+ File.separator + "BackUp");
			} else {
				backUpDir = new File(externalStorageDir, "Backup");
			}

			// Kinds 0 and 2 write one file per day, FinancesDb-dd-MM-yyyy.bak, so a second backup
			// on the same day replaces the first, and both export with mode 0. Other kinds go to a
			// User subfolder, are stamped to the second, and export with their own value.
			if ((which == 0) || (which == 2)) {
				format = new SimpleDateFormat("dd-MM-yyyy");
				which = 0;
			} else {
				backUpDir = new File(backUpDir, "User");
				format = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
			}

			backUpDir.mkdirs();
			String dateToType = format.format(new Date());
			String backupFileName = "FinancesDb-" + dateToType + ".bak";
			File backup = new File(backUpDir, backupFileName);

			// An existing file of the same name is deleted so the stream starts from an empty
			// file.
			if (backup.exists()) {
				backup.delete();
			}

			FileOutputStream output;
			try {
				output = new FileOutputStream(backup);

				// dbHelper writes the database into the stream. Failing to open the file shows
				// backup_error.
				dbHelper.exportDatabase(output, which);

			} catch (FileNotFoundException e) {
				Toast.makeText(this, R.string.backup_error, Toast.LENGTH_SHORT).show();
			}
		} // permissions
	} // backupToExternalStorage


    /**
     * Suggests the same file names as the direct backup and starts ACTION_CREATE_DOCUMENT. The
     * data is written in onBackupResult, which exports with mode 1 whatever resultCode was.
     */
    private void createBackupDocument(int resultCode) {
		SimpleDateFormat format;
		if ((resultCode == 0) || (resultCode == 2)) {
			format = new SimpleDateFormat("dd-MM-yyyy");
		} else {
			format = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
		}

		String dateToType = format.format(new Date());
		String backupFileName = "FinancesDb-" + dateToType + ".bak";

		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		// CATEGORY_OPENABLE tells the system we want something that can be opened
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/sql");
		intent.putExtra(Intent.EXTRA_TITLE, backupFileName);
		backupLauncher.launch(intent);

	}




	/**
	 * Shared by the SMS list, the record edit forms and onSmsButtonClick; every result goes to
	 * onWipeResult.
	 */
	public final androidx.activity.result.ActivityResultLauncher smsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			this::onWipeResult);

	/**
	 * Restore picks from the chooser arrive in onRestoreResult.
	 */
	final androidx.activity.result.ActivityResultLauncher restoreLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			this::onRestoreResult);

	/**
	 * Receives the document that createBackupDocument asked the user to create.
	 */
	androidx.activity.result.ActivityResultLauncher backupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			this::onBackupResult);


	/**
	 * RESULT_FIRST_USER with wipe_data 10 means the data changed wholesale, so the fragment is
	 * dropped and the activity recreated. RESULT_OK may request notification permission and then
	 * offers the rate dialog.
	 */
	private void onWipeResult(androidx.activity.result.ActivityResult result) {
		if (result.getResultCode() == RESULT_FIRST_USER) {
			if (result.getData() != null) {
				Bundle extrasBack = result.getData().getExtras();
                Objects.requireNonNull(extrasBack);
                int mode = extrasBack.getInt("wipe_data",-1);

				if (mode == 10) {
					refreshCurrentFragment();
					recreate();
				}
			}
		}

		if (result.getResultCode() == RESULT_OK) {
			boolean plannedFromSms = false;
			if	(result.getData() != null) {
				plannedFromSms = result.getData().getBooleanExtra("Planned",
						false);
			}

			// Notification permission is requested only on API 33 and above, and only when the
			// returned data carries Planned=true.
			if  (plannedFromSms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
				if (permissionHelper != null) {
					permissionHelper.requestPermission();
				}
			}

			showRateDialog(false);
		}
	}

	/**
	 * Runs whenever data comes back, whatever the result code. The file must resolve to a path,
	 * and its name must contain both .bak and FinancesDb. The shared database is then closed
	 * before dbHelper imports the file, and recreate reopens it through onCreate.
	 */
	private void onRestoreResult(androidx.activity.result.ActivityResult result) {
		if (result.getData() != null) {
			Uri uri = result.getData().getData();
			Objects.requireNonNull(uri);
			String filePath = resolveFilePath(uri);
			// From API 29 filePath is a copy under a fixed backup name: the picked document's own
			// name is the one checked.
			String fileName = filePath;
			// When the provider returns no display name, fileName stays equal to the resolved
			// path.
			Cursor nameCursor = getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (nameCursor != null) {
				if (nameCursor.moveToFirst()) fileName = nameCursor.getString(0);
				nameCursor.close();
			}

			// A null path fails the first test, so the name checks are never reached with it.
			if ( (filePath == null)
					|| (!(fileName.contains(".bak")) )
					|| (!(fileName.contains("FinancesDb"))) )
			{
				Toast.makeText(this, getString(R.string.wrong_backup_format), Toast.LENGTH_LONG).show();
			} else {
				database.close();
				File dbFile = new File(filePath);
				dbHelper.importDatabase(dbFile);
				refreshCurrentFragment();
				recreate();
			}
		}
	}

	/**
	 * Opens the chosen document for writing and exports with mode 1. A null stream shows
	 * backup_error, any exception shows backup_create_error, and a cancelled picker does nothing.
	 */
	private void onBackupResult(androidx.activity.result.ActivityResult result) {
		if (result.getResultCode() == RESULT_OK) {
			try {
				Intent resultData = result.getData();
				Uri contentFileUri = null;
				if (resultData != null) {
					contentFileUri = resultData.getData();
				}

				if (contentFileUri != null) {
					OutputStream outputStreamToDocFile = getContentResolver().openOutputStream(contentFileUri);
					if (outputStreamToDocFile != null) {
						dbHelper.exportDatabase(outputStreamToDocFile, 1);
					} else {
						Toast.makeText(this, R.string.backup_error, Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.backup_create_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Period bounds that fragments read. They mirror DatePeriod through the date text watchers and
	 * refreshFragment.
	 */
	public Date getStartDateValue() {
		return startDate;
	}

	public Date getEndDateValue() {
		return endDate;
	}

	/**
	 * Closes the shared database before handing out the helper. A caller must call openDatabase,
	 * or let the activity be recreated, before anything queries database again.
	 */
	public FinancesDbHelper getDbHelper() {
		database.close();
		return dbHelper;
	}


	/**
	 * Removes the fragment in main_content. If there is none (requireNonNull throws) or the commit
	 * fails, the activity is recreated instead.
	 */
	public void refreshCurrentFragment() {

		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			Fragment mFrag = getSupportFragmentManager().findFragmentById(R.id.main_content);
			Objects.requireNonNull(mFrag);
			transaction.remove(mFrag).commit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			recreate();
		}

	}

	public int getLicenseLevel() {
		return licenseLevel;
	}

	public void openDatabase() {
			database = dbHelper.getWritableDatabase();
	}

	/**
	 * Turns a picked document URI into a file path for import. Only the external-storage and
	 * downloads providers are handled; any other authority gives null. raw: ids carry a path.
	 * Other ids are mapped under the external storage root or, where that is not possible, copied
	 * into the app's external files BackUp folder as FinancesDb-to_restore.bak.
	 */
	public String resolveFilePath(Uri uri) {

        String uriAuthority = uri.getAuthority();

        if (("com.android.externalstorage.documents".equals(uriAuthority))
				|| ("com.android.providers.downloads.documents".equals(uriAuthority))) {

			final String docId = DocumentsContract.getDocumentId(uri);
			// For example, raw:/storage/emulated/0/Download/file.bak splits into raw and the path,
			// primary:Backup/file.bak into primary and Backup/file.bak, and a bare id such as 42
			// into a single element.
			final String[] split = docId.split(":");

			if (split[0].equalsIgnoreCase("raw")) {

				// Before API 29 the raw path can be read as it is, so it is returned directly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					return split[1];
				} else {
					try {
						ParcelFileDescriptor fdFile = getContentResolver().
								openFileDescriptor(uri, "r", null);
						Objects.requireNonNull(fdFile);
						FileDescriptor fileDescriptor = fdFile.getFileDescriptor();
						FileInputStream input = new FileInputStream(fileDescriptor);

						String path = getExternalFilesDir(null) + "/BackUp";

						File dir = new File(path);
						dir.mkdirs();

						// copy of the picked document, restored from the app's own folder
						File dbFile = new File(dir, "FinancesDb-to_restore.bak");
						java.io.OutputStream output;
						// createNewFile creates the file only when it is missing; FileOutputStream
						// then truncates any earlier copy.
						boolean fileCreated = dbFile.createNewFile();

						String filePath = dbFile.getPath();
						output = new FileOutputStream(filePath);

						// Copies in 8 KiB chunks until read returns no more bytes.
						byte[] buffer = new byte[8192];
						int length;
						while ((length = input.read(buffer)) > 0) {
							output.write(buffer, 0, length);
						}

						output.flush();
						output.close();
						input.close();

						return dbFile.getPath();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Reached when the copy failed; the raw case then gives null.
				return null;
			}

			String filePath = Environment.getExternalStorageDirectory().getPath();

			// A bare id from the downloads provider names no path, so its document is copied too.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || (split.length < 2)) {
				try {
					ParcelFileDescriptor fdFile = getContentResolver().openFileDescriptor(uri, "r", null);

					Objects.requireNonNull(fdFile);

					FileDescriptor fileDescriptor = fdFile.getFileDescriptor();
					FileInputStream input = new FileInputStream(fileDescriptor);

					String path = getExternalFilesDir(null) + "/BackUp";

					File dir = new File(path);
					dir.mkdirs();

					File dbFile = new File(dir, "FinancesDb-to_restore.bak");
					java.io.OutputStream output;
					boolean ignored = dbFile.createNewFile();

					String filePathCache = dbFile.getPath();
					output = new FileOutputStream(filePathCache);

					byte[] buffer = new byte[8192];
					int length;
					while ((length = input.read(buffer)) > 0) {
						output.write(buffer, 0, length);
					}

					output.flush();
					output.close();
					input.close();

					return dbFile.getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Below API 29 with a two-part id, primary:Backup/file.bak becomes the external root
			// plus /Backup/file.bak. A bare id whose copy failed yields null.
			return (split.length < 2) ? null : filePath + File.separator + split[1];

		}

		return null;
	}


	/**
	 * Acknowledges a purchased item that is not yet acknowledged, and onBillingResultReady then
	 * enables the full version. Pending purchases and ones already acknowledged are left alone.
	 */
	public void acknowledgePurchase(Purchase purchase) {
		// 1 = purchased
		if (purchase.getPurchaseState() == 1) {
			AcknowledgePurchaseResponseListener listener = this::onBillingResultReady;

			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken()).build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams,
						listener);
			}
		}
	}

	/**
	 * Stores level 250 and switches the screen to the full layout. The purchase and clear_database
	 * items are hidden, the bottom bar and FAB shown, the banner hidden, and the header shows
	 * thanks with its links disabled. Calling it again repeats the same settings.
	 */
	private void enableFullVersion() {
		preferences.edit().putInt("app", 250).apply();
		licenseLevel = 250;
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.getMenu().findItem(R.id.nav_purchase).setVisible(false);

		navigationView.getMenu().findItem(R.id.clear_database).setVisible(false);

		BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
		bottomNavigation.setVisibility(View.VISIBLE);


		FloatingActionButton fab = findViewById(R.id.fab);
		fab.show();

		// The edit button may be missing from the layout, hence the null check.
		FloatingActionButton edit = findViewById(R.id.edit);
		if (edit != null) {
			edit.hide();
		}

		try {
			if (adView != null) adView.setVisibility(View.GONE);
			View header = navigationView.getHeaderView(0);
			TextView removeAdsTextView = header.findViewById(R.id.removeAdsTextView);
			removeAdsTextView.setText(getString(R.string.title_thank));

			removeAdsTextView.setOnClickListener(null);
			TextView aboutButton = header.findViewById(R.id.aboutTextView);
			aboutButton.setOnClickListener(null);
			ImageView helpButton = header.findViewById(R.id.help_button);
			helpButton.setOnClickListener(null);
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		String version_label = getString(R.string.version_label) + " 1.2.2-full";
		navigationView.getMenu().findItem(R.id.nav_version_number).setTitle(version_label);

		try {
			// Local broadcast so that receivers of notify_fragment can redraw for the full
			// version.
			Intent intent = new Intent("notify_fragment");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decides the licence from the owned in-app purchases. A purchased full_version item sets the
	 * marker 240 and is acknowledged, then enableFullVersion stores 250. With no such item, the
	 * level and the Theme preference are reset to 1, even for a user stored at 250. A null list
	 * changes nothing.
	 */
	private void handlePurchases(List purchases) {
		if (purchases != null) {

			for (int i = 0; i < purchases.size(); i++) {
				// Only the first product id of each purchase is compared.
				String sku = (String) ((Purchase) purchases.get(i)).getProducts().get(0);

				// 1 = purchased
				if (TextUtils.equals(fullVersionSku, sku)
						&& (((Purchase) purchases.get(i)).getPurchaseState() == 1)) {
					acknowledgePurchase((Purchase) purchases.get(i));
					licenseLevel = 240;
				}
			} // sku

			if (licenseLevel != 240) {
				licenseLevel = 1;
				preferences.edit().putInt("app", 1)
						.putInt("Theme", 1).apply();
			} else { enableFullVersion(); }

		} // purchases null

	}

    /**
     * Purchases-updated listener of the billing client, so it also receives the outcome of
     * launchBillingFlow. A bought full_version item enables the full version and is then
     * acknowledged.
     */
    private void onPurchasesQueried(com.android.billingclient.api.BillingResult billingResult, List purchases) {
		// 0 = OK
		if (billingResult.getResponseCode() == 0) {
			if (purchases != null) {
				for (int i = 0; i < purchases.size(); i++) {
					Purchase purchase = (Purchase) purchases.get(i);
					// 1 = purchased
					if (TextUtils.equals(fullVersionSku, (String) purchase.getProducts().get(0))
							&& (purchase.getPurchaseState() == 1)) {
						enableFullVersion();
						acknowledgePurchase(purchase);
					}
				} // sku
			} // purchases list
		}
	}

	/**
	 * Requests details for the single in-app product; the answer arrives in
	 * onProductDetailsResult.
	 */
	private void queryProductDetails() {
		  com.android.billingclient.api.QueryProductDetailsParams.Product product =
				com.android.billingclient.api.QueryProductDetailsParams.Product
						.newBuilder().setProductId(fullVersionSku).setProductType("inapp").build();

		com.android.billingclient.api.QueryProductDetailsParams.Builder params =
				com.android.billingclient.api.QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(product));

		billingClient.queryProductDetailsAsync(params.build(), this::onProductDetailsResult);
	}

	/**
	 * On OK, each product's details are stored and its formatted price appended to purchaseTokens,
	 * so repeated connections add more entries. The listener is called once per product. Codes 3,
	 * 6 and 2 give it an empty list; any other code calls nothing.
	 */
	private void onProductDetailsResult(com.android.billingclient.api.BillingResult billingProductResult, List productDetailsList) {
		// 0 = OK
		if (billingProductResult.getResponseCode() == 0) {
			for (com.android.billingclient.api.ProductDetails details : (List<com.android.billingclient.api.ProductDetails>) productDetailsList) {
				productDetailsMap.put(details.getProductId(), details);

				if (details.getOneTimePurchaseOfferDetails() != null) {
					purchaseTokens.add(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
					lastCurrencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
					// The price in micros, e.g. 1,990,000 for 1.99, which
					// PriceUtils.discountPercent receives.
					lastCurrencyId = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
				}

				if (purchaseCallback != null) {
					purchaseCallback.onSkusLoaded(purchaseTokens);
				}
			}
		}
		// 3 = billing unavailable, 6 = error, 2 = service unavailable
		if ( (billingProductResult.getResponseCode() == 3)
				 || (billingProductResult.getResponseCode() == 6)
				 || (billingProductResult.getResponseCode() == 2) ) {

			if (purchaseCallback != null) {
				purchaseCallback.onSkusLoaded(new ArrayList<>());
			}

		}

	}

    /**
     * Result of an acknowledgement: OK or item already owned both unlock the full version, and
     * other codes are ignored.
     */
    private void onBillingResultReady(com.android.billingclient.api.BillingResult billingConsumptionResult) {
		// 0 = OK, 7 = item already owned
		if (billingConsumptionResult.getResponseCode() == 0) {
			this.enableFullVersion();
		} else if (billingConsumptionResult.getResponseCode() == 7) {
			this.enableFullVersion();
		}
	}

	/**
	 * Each call replaces purchaseCallback, builds a new BillingClient and connects it. On setup OK
	 * it queries product details and owned purchases, and the purchases go to handlePurchases. A
	 * failed setup or a later disconnect gives the listener an empty list, and any exception the
	 * listener throws is recorded with Crashlytics.
	 */
	private void connectBilling(SkuListener callback) {
		purchaseCallback = callback;
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this::onPurchasesQueried).build();
		billingClient.startConnection(new BillingClientStateListener() {
			private void onPurchasesQueryResult(com.android.billingclient.api.BillingResult billingResult, List purchases) {
				handlePurchases(purchases);
			}

			@Override
			public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
				if (billingResult.getResponseCode() == 0) {
					queryProductDetails();
					QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
					billingClient.queryPurchasesAsync(queryParams, this::onPurchasesQueryResult);
				} else {
					try {
						if (purchaseCallback != null) {
							purchaseCallback.onSkusLoaded(new ArrayList<>());
						}
					} catch (Exception e) {
						e.printStackTrace();
						com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				try {
					if (purchaseCallback != null) {
						purchaseCallback.onSkusLoaded(new ArrayList<>());
					}
				} catch (Exception e) {
					e.printStackTrace();
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		});
	}

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		/**
		 * Refreshes the options menu when new SMS messages arrive.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");

			// Only UpdateSMS rebuilds the menu, which makes onPrepareOptionsMenu recount
			// unprocessed messages. Every message is logged either way.
			if (message != null) {
				if (message.equals("UpdateSMS")) {
					try {
						invalidateOptionsMenu();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			Log.d("receiver", "Got message: " + message);
		}
	};


	private final BroadcastReceiver navigationReceiver = new BroadcastReceiver() {

		/**
		 * Receives broadcast about bracket keys pressed
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");

			Log.d("receiver", "Got message: " + message);

			// Left and Right Bracket shift the period one step back or forward. Any other non-null
			// message restores the stored preset and clears the offset. A null message leaves the
			// period alone, but the screen is still rebuilt.
			if (message != null) {
				if (message.equals("Left Bracket")) {
					dateRangeHelper.shiftRange(-1, startDateView, endDateView,
                            preferences);
					dateOffset--;
				} else if (message.equals("Right Bracket")) {
					dateRangeHelper.shiftRange(1, startDateView, endDateView,
                            preferences);
					dateOffset++;
				} else {
					int range = preferences.getInt("dateDiapason", 3);
					dateRangeHelper.setPreviousPresetRange(range, startDateView, endDateView,
                            preferences);
					dateOffset = 0;
				}
			}

			// Reads the helper's bounds directly rather than relying only on the text watchers.
			startDate = dateRangeHelper.getDateStart();
			endDate = dateRangeHelper.getDateEnd();
			int currentScreen = screenController.getCurrentScreen();
			int reportType = screenController.getReportType();

			// Screens 1 to 4 show home, budget execution, cash flow and expenses. Report screens
			// get the report type, dates and offset; the expense screen gets only the dates. Any
			// other number rebuilds nothing.
			switch (currentScreen) {
				case 1:
					toolbar.setTitle(R.string.title_main);
					replaceFragment(HomeFragment.newInstance());

					bottomNavigation.getMenu().findItem(R.id.nav_main).setChecked(true);
					break;
				case 2:
					toolbar.setTitle(R.string.title_budgetexec);
					ReportFragment.setFilter(reportType, startDate, endDate, dateOffset);
					replaceFragment(ReportFragment.newInstance());

					bottomNavigation.getMenu().findItem(R.id.nav_budgetexec).setChecked(true);
					break;
				case 3:
					toolbar.setTitle(R.string.title_cashflow);
					ReportFragment.setFilter(reportType, startDate, endDate, dateOffset);
					replaceFragment(ReportFragment.newInstance());

					bottomNavigation.getMenu().findItem(R.id.nav_cashflow).setChecked(true);
					break;
				case 4:
					toolbar.setTitle(R.string.title_expenses);
					ExpensesFragment.setDateRange(startDate, endDate);
					replaceFragment(ExpensesFragment.newInstance());

					bottomNavigation.getMenu().findItem(R.id.nav_expenses).setChecked(true);
					break;
			}
		}
	};

	/**
	 * Replaces whatever sits in main_content. commitAllowingStateLoss lets this run from receivers
	 * and dialogs even after the state has been saved, but the change is lost if the activity is
	 * then restored.
	 */
	private void replaceFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_content, fragment, "MY_TAG");
		transaction.commitAllowingStateLoss();
	}



	private void initBannerAd(Handler handler) {

		// The ad view is a view, so it is made on the main thread.
		handler.post(() -> {
			adView = new AdView(getApplicationContext());
			adView.setAdSize(getAdSize());

			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

			initAds();
		});
	}

	/**
	 * Starts the Mobile Ads SDK, loads the banner, and adds it to ad_container only for free
	 * users. Errors in each step are printed, not thrown.
	 */
	private void initAds() {

		try {
			MobileAds.initialize(getApplicationContext(), MainActivity::ignoreAdInitStatus);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		LinearLayout ad_container;
		try {
			ad_container = findViewById(R.id.ad_container);

			if (licenseLevel < 200) {
				ad_container.addView(adView);
			}

		}	catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counts resumes in two preferences for free users. timesBanner runs from 1 to 10; on the
	 * eleventh resume it is reset and the banner reloaded. timesMain stops at 30, and from then on
	 * every resume loads an interstitial until one loads and InterstitialLoadCallback zeroes the
	 * counter.
	 */
	private void showAdsIfDue() {
		if (licenseLevel < 200) {
			int timesMain = preferences.getInt("timesMain", 0);
			int timesBanner = preferences.getInt("timesBanner", 0);
			int nextMain = timesMain + 1;
			int nextBanner = timesBanner + 1;

			// reload the banner every 10 visits
			if (nextBanner > 10) {
				try {
					preferences.edit().putInt("timesBanner", 0).apply();
					AdRequest adRequest = new AdRequest.Builder().build();
					// If adView is still null the call throws and is caught, and the counter has
					// already been reset.
					adView.loadAd(adRequest);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				preferences.edit().putInt("timesBanner", nextBanner).apply();
			}

			// show an interstitial every 30 visits
			if (nextMain > 30) {
				try {
					InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(),
							new InterstitialLoadCallback(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				preferences.edit().putInt("timesMain", nextMain).apply();
			}
		}
	}


	/**
	 * Builds the purchase dialog, then connects billing with a listener that fills in the price
	 * once the products load. noAds reveals the noSmsNoteText note. Buy calls purchaseProduct, and
	 * No does nothing.
	 */
	public void showPromoDialog(Boolean noAds) {
		View dialog_view = View.inflate(this, R.layout.dialog_promo, null);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.RoundedMaterialTheme);
		builder.setTitle(R.string.dialog_title_promo);
		builder.setIcon(R.drawable.ic_promo_remove_ads);
		builder.setView(dialog_view);
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.dialog_reply_no, MainActivity::ignoreDialogButton);
		builder.setPositiveButton(R.string.buy_button,
				this::onRestorePurchaseClick);

		applyRoundedDialog(builder);

		final androidx.appcompat.app.AlertDialog dialog = builder.create();

		dialog.show();
		ImageView imageView = dialog.findViewById(android.R.id.icon);
		Objects.requireNonNull(imageView);
		// Icon and button colours are set after show, because getButton and the icon view only
		// exist once the dialog is shown.
		imageView.setColorFilter(Color.WHITE);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);

		if (noAds) {
			TextView note = dialog.findViewById(R.id.noSmsNoteText);
            	if (note != null) {
					note.setVisibility(View.VISIBLE);
				}
		}

		SkuListener showInDialogCallback = list -> showPromoContent(dialog,
                (ArrayList) list);

		connectBilling(showInDialogCallback);
	}

	/**
	 * Hides the progress bar, then posts the text changes through runOnUiThread. Without a known
	 * currency code the status text is cleared instead of a price being shown.
	 */
	private void showPromoContent(androidx.appcompat.app.AlertDialog dialog, ArrayList list) {
		TextView statusText = dialog.findViewById(R.id.promo_status_text);
		TextView descriptionText = dialog.findViewById(R.id.promo_description_text);
		TextView priceText = dialog.findViewById(R.id.promo_price_text);
		ProgressBar progressBar = dialog.findViewById(R.id.promo_progress);
		Objects.requireNonNull(progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		if (descriptionText != null && priceText != null && purchaseTokens != null && lastCurrencyCode != null) {
			String priceFormat = getString(R.string.promo_price_format);
			String priceNote = PriceUtils.strikePrice(lastCurrencyCode);
			runOnUiThread(() -> showPromoPrice(priceNote, priceFormat, dialog, descriptionText, priceText));
		} else if (statusText != null) {
			runOnUiThread(() -> clearPromoText(statusText));
		}
	}

	/**
	 * A non-empty note from strikePrice also shows the old price, formatted with
	 * promo_price_format from discountPercent. The current price shown is the first entry of
	 * purchaseTokens.
	 */
	private void showPromoPrice(String priceNote, String priceFormat, androidx.appcompat.app.AlertDialog dialog,
			TextView descriptionText, TextView priceText) {
		if (!priceNote.equals("")) {
			String oldPrice = String.format(priceFormat, PriceUtils.discountPercent(lastCurrencyCode, lastCurrencyId));
			TextView oldPriceText = dialog.findViewById(R.id.promo_old_price_text);
			if (oldPriceText != null) {
				oldPriceText.setText(oldPrice);
				oldPriceText.setVisibility(View.VISIBLE);
			}
			descriptionText.setText(androidx.core.text.HtmlCompat.fromHtml(priceNote, 0));
		}
		priceText.setText((CharSequence) purchaseTokens.get(0));
	}

	private static void clearPromoText(TextView textView) {
		textView.setText("");
	}

	private static void ignoreDialogButton(DialogInterface dialog, int which) {
	}

	private void onRestorePurchaseClick(DialogInterface dialog, int whichButton) {
		purchaseProduct(fullVersionSku);
	}



	/**
	 * Rounds all four corners (corner family 0, rounded) to m3_dialog_corner_size. A builder with
	 * no background is left unchanged.
	 */
	private void applyRoundedDialog(MaterialAlertDialogBuilder builder) {
		final float cornerRadius = getResources().getDimension(R.dimen.m3_dialog_corner_size);
		MaterialShapeDrawable materialBackgroundDrawable = (MaterialShapeDrawable) builder.getBackground();
		if (materialBackgroundDrawable != null) {
			materialBackgroundDrawable.setShapeAppearanceModel(
					materialBackgroundDrawable.getShapeAppearanceModel().toBuilder().setAllCorners(0, cornerRadius).build());
		}
	}


	/**
	 * Launches the billing flow once details for the sku are loaded, and the outcome arrives in
	 * onPurchasesQueried. Otherwise a toast is shown and billing reconnects with the current
	 * listener.
	 */
	public void purchaseProduct(String sku) {
		if (productDetailsMap.get(sku) != null) {

			com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsList =
					com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder();

			com.android.billingclient.api.ProductDetails productDetails =
					(com.android.billingclient.api.ProductDetails) productDetailsMap.get(sku);
			Objects.requireNonNull(productDetails);

			com.android.billingclient.api.BillingFlowParams.ProductDetailsParams productParams = productDetailsParamsList.setProductDetails(productDetails).build();

			com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(productParams))
					.build();

			billingClient.launchBillingFlow(this, billingFlowParams);

		} else {
			Toast.makeText(this, getString(R.string.upgrade_product_toast_3),
					Toast.LENGTH_LONG).show();
			MainActivity self = this;
			self.connectBilling(purchaseCallback);
		}
	}

	/**
	 * Full users go straight to the SMS list. Free users have 20 processed messages, so remaining
	 * = 20 − processed. For example, 17 processed leaves 3 and shows the count dialog with an SMS
	 * button; 25 processed gives −5 and a dialog without it; 8 processed leaves 12 and opens the
	 * list directly.
	 */
	public void onSmsClick() {
		if (licenseLevel >= 200) {

			Intent intent = new Intent(this, SmsNewListActivity.class);
			smsLauncher.launch(intent);

			overridePendingTransition(R.anim.go_further, R.anim.stay_in);

		} else {

			int counter;
			Cursor cursor = MainActivity.database.rawQuery("SELECT Count(*) as Count FROM " +
					"BankMessages WHERE Processed = 1", null);

			if (cursor.moveToFirst()) {
				counter = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));

				// free version allows 20 processed messages
				counter = (20 - counter);

				// Warns at these remaining counts; any other positive count opens the list without
				// a dialog.
				if ( (counter == 1) || (counter == 2) || (counter == 3)
						|| (counter == 4) || (counter == 5)
						|| (counter == 10) || (counter == 20) || (counter == 30) ) {
					showSmsCountDialog(true, counter);

				} else if (counter <= 0) {
					showSmsCountDialog(false, counter);
				} else {
					Intent intent = new Intent(this, SmsNewListActivity.class);
					smsLauncher.launch(intent);


					overridePendingTransition(R.anim.go_further, R.anim.stay_in);


				}
			}
			cursor.close();
		}


	}

	/**
	 * Shows the remaining count, clamped at 0. Buy always leads to the promo dialog, No appears
	 * only when nothing is left, and the SMS button only when withSmsButton is true.
	 */
	private void showSmsCountDialog(boolean withSmsButton, int counter) {
		View rootView = View.inflate(this, R.layout.dialog_sms, null);
		TextView textView = rootView.findViewById(R.id.noSmsCountText);

		if (counter < 0) counter = 0;

		if (textView != null) {
			textView.setText(Integer.toString(counter));
		}

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setView(rootView);
		builder.setCancelable(true);
		builder.setNeutralButton(getString(R.string.buy_button), this::onPromoCancel);

		if (counter <= 0) builder.setNegativeButton(getString(R.string.dialog_reply_no),
                MainActivity::dismissDialogClick);

		if (withSmsButton) {
			builder.setPositiveButton(getString(R.string.tittle_sms), this::onSmsButtonClick);
		}

		builder.create().show();
	}

	private void onPromoCancel(DialogInterface dialog, int which) {
		dialog.dismiss();
		showPromoDialog(Boolean.FALSE);
	}

	private static void dismissDialogClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
	}

	private void onSmsButtonClick(DialogInterface dialog, int whichButton) {
		Intent intent = new Intent(this, SmsNewListActivity.class);
		smsLauncher.launch(intent);

		overridePendingTransition(R.anim.go_further, R.anim.stay_in);
	}

	/**
	 * Maps each of the four tip product ids to its message; any other sku shows an empty message.
	 */
	public void showThanksDialog(String sku) {
		String message = "";


		switch (sku) {

			case "thanks_small":
				message = getString(R.string.thank_you_dialog_message);
				break;

			case "thanks_medium":
				message = getString(R.string.thank_you_dialog_message_2);
				break;

			case "thanks_large":
				message = getString(R.string.thank_you_dialog_message_3);
				break;

			case "thanks_huge":
				message = getString(R.string.thank_you_dialog_message_4);
				break;
		}

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.RoundedMaterialTheme);
		builder.setTitle("");
		builder.setIcon(R.drawable.ic_rate_gold);
		builder.setMessage( message );
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.dialog_reply_ok,
				MainActivity::ignoreRatingClick);

		applyRoundedDialog(builder);

		final androidx.appcompat.app.AlertDialog dialog = builder.create();

		dialog.show();
		ImageView imageView = dialog.findViewById(android.R.id.icon);
		Objects.requireNonNull(imageView);
		imageView.setColorFilter(Color.WHITE);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
	}

	private static void ignoreRatingClick(DialogInterface dialog, int whichButton) { }

	private static void ignoreDialogCancel(DialogInterface dialog, int which) {
	}

	/**
	 * Finds planned records whose date and time have passed in local time, oldest first, and shows
	 * only the first in a read-only dialog. Mark done clears Planned, rebuilds the screen and
	 * calls this method again, so due records appear one after another. Edit opens the matching
	 * form.
	 */
	private void refreshUpcomingPlanned() {
		Cursor cursor = database.rawQuery("SELECT exp._id, exp.Date, exp.Time, exp.Account_id," +
				" exp.Person_id, exp.Category_id, cat.Incomes, exp.Sum, exp.Comm," +
				" exp.Planned, Date(exp.Date) || ' ' || Time(exp.Time) as DbDatetime" +
				" FROM Expenses as exp" +
				" JOIN Categories as cat on exp.Category_id = cat._id" +
				" WHERE exp.Planned = 1 " +
				"AND DbDatetime <= DateTime('now', 'localtime')" +
				" " +
				"ORDER BY exp.Date, exp.Time", null);
		// With no due record nothing is shown, and the cursor is still closed below.
		if (cursor.moveToFirst()) {
			final long col_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			final int categorySwitch = cursor.getInt(cursor.getColumnIndexOrThrow("Incomes"));
			String strDate = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
			String strTime = cursor.getString(cursor.getColumnIndexOrThrow("Time"));
			strDate = dateRangeHelper.convertDateString(strDate);

			strTime = dateRangeHelper.convertTimeToDisplay(strTime);

			final int account_id = cursor.getInt(cursor.getColumnIndexOrThrow("Account_id"));
			final int category_id = cursor.getInt(cursor.getColumnIndexOrThrow("Category_id"));
			final int person_id = cursor.getInt(cursor.getColumnIndexOrThrow("Person_id"));
			// The sum is shown without its sign, e.g. -25.5 becomes 25.5.
			double expValue = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
			final String moneyValue;
			if (expValue < 0) moneyValue = Double.toString(expValue * (-1));
			else moneyValue = Double.toString(expValue);
			String comment = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));

			View rootView = View.inflate(this, R.layout.dialog_plan, null);
			TextView tittle;
			tittle = rootView.findViewById(R.id.expenseDate);
			tittle.setText(strDate);
			tittle = rootView.findViewById(R.id.expenseTime);
			tittle.setText(strTime);
			tittle = rootView.findViewById(R.id.expenseSumma);
			tittle.setText(moneyValue);
			tittle = rootView.findViewById(R.id.comment_layout);
			tittle.setText(comment);
			// Incomes = 1 marks an income record: the category row is hidden, the income title is
			// used, and the person spinner below is not filled.
			if (categorySwitch == 1) {
				LinearLayout categoryLayout = rootView.findViewById(R.id.category_layout);
				categoryLayout.setVisibility(View.GONE);
				TextView planTittle = rootView.findViewById(R.id.title_plan);
				planTittle.setText(R.string.title_incoming);
			}

			Spinner planAccounts = rootView.findViewById(R.id.editAccountSpinner);
			Spinner planCategories = rootView.findViewById(R.id.categorySpinner);
			SpinnerAdapters adapters = new SpinnerAdapters();
			adapters.populateAccounts(planAccounts, 2, database);
			adapters.populateCategories(planCategories, categorySwitch, database);

			// Selects the spinner row whose id matches the record; with no match, the spinner's
			// default row stays selected.
			for (int i = 0; i < planAccounts.getCount(); i++) {
				long thisId = planAccounts.getItemIdAtPosition(i);
				if (thisId == account_id) {
					planAccounts.setSelection(i);
					break;
				}
			}

			for (int i = 0; i < planCategories.getCount(); i++) {
				long thisId = planCategories.getItemIdAtPosition(i);
				if (thisId == category_id) {
					planCategories.setSelection(i);
					break;
				}
			}

			// The spinners only display the record, so clicks on them are turned off.
			planAccounts.setClickable(false);
			planCategories.setClickable(false);

			if (categorySwitch == 0) {
				Spinner planPersons = rootView.findViewById(R.id.editPersonSpinner);
				adapters.populatePersons(planPersons, database);
				for (int i = 0; i < planPersons.getCount(); i++) {
					long thisId = planPersons.getItemIdAtPosition(i);
					if (thisId == person_id) {
						planPersons.setSelection(i);
						break;
					}
				}
				planPersons.setClickable(false);
			}


			androidx.appcompat.app.AlertDialog.Builder builderPlan = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
			builderPlan.setTitle(R.string.title_upcoming);
			builderPlan.setIcon(R.drawable.ic_menu_planned);
			builderPlan.setView(rootView);
			builderPlan.setCancelable(true);
			builderPlan.setNeutralButton(R.string.dialog_reply_no,
					MainActivity::ignoreDialogClick);
			builderPlan.setNegativeButton(R.string.edit_button, (dialog, which) ->
					openEditRecord(categorySwitch, col_id, dialog, which));

			builderPlan.setPositiveButton(R.string.mark_done, (dialog, which) ->
					markPlannedAsDone(col_id, dialog, which));

			final androidx.appcompat.app.AlertDialog dialog = builderPlan.create();

			dialog.show();
			ImageView imageView = dialog.findViewById(android.R.id.icon);
			if (imageView != null) {
				if (theme == 0) {
					imageView.setColorFilter(Color.WHITE);
				}
			}

		}
		cursor.close();
	}

	/**
	 * Only screens 1 to 3 are rebuilt; the expense screen keeps its fragment. The recursive call
	 * then shows the next due record, if any.
	 */
	private void markPlannedAsDone(long col_id, DialogInterface dialog, int which) {
		ContentValues values = new ContentValues();
		values.put("Planned", 0);
		final String whereCl = "_id=" + col_id;

		MainActivity.database.update("Expenses", values, whereCl, null);

		int screenNumber = screenController.getCurrentScreen();

		// refresh current screen
		switch (screenNumber) {
			case 1:
				HomeFragment homeFragment = HomeFragment.newInstance();
				replaceFragment(homeFragment);
				break;
			case 2:
			case 3:
				ReportFragment.setFilter(screenController.getReportType(),
						startDate, endDate, dateOffset);
				ReportFragment reportFragment = ReportFragment.newInstance();
				replaceFragment(reportFragment);
				break;
		} // end switch

		refreshUpcomingPlanned();
	}

	/**
	 * Incomes 0 opens the expense form and any other value the income form, in edit mode for this
	 * id. The result comes back through smsLauncher to onWipeResult.
	 */
	private void openEditRecord(int categorySwitch, long col_id, DialogInterface dialogInterface, int whichButton) {
		Intent intent;
		Class formToOpen;
		final int expense_type = 0;
		if (categorySwitch == expense_type) {
			formToOpen = AddExpenseActivity.class;
		} else { formToOpen = AddIncomeActivity.class; }

		intent = new Intent(this, formToOpen);

		intent.putExtra("expense_ID", col_id);
		intent.putExtra("isOnTime", true);
		smsLauncher.launch(intent);

		overridePendingTransition(R.anim.go_further, R.anim.stay_in);
	}

	private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
	}

	/**
	 * Lists the named periods with the stored one (default 3) checked, and passes the choice to
	 * onDateRangeSelected.
	 */
	public void selectDateClick(View v) {

		int pos = preferences.getInt("dateDiapason", 3);

		String[] periodNames = getResources().getStringArray(R.array.diapason_list);

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setSingleChoiceItems(periodNames, pos, this::onDateRangeSelected);

		builder.setCancelable(true);
		builder.setNegativeButton(R.string.dialog_reply_no, MainActivity::ignoreDialogCancel);
		androidx.appcompat.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Positions 0 to 10 are presets: the choice is stored, applied to the date views, and the
	 * screen rebuilt. Position 11 opens DatePeriod's custom range dialog, with -1 on report
	 * screens and -4 on the expense screen; on home it only closes the list.
	 */
	private void onDateRangeSelected(DialogInterface dialog, int selected) {
		dateOffset = 0;
		if (selected < 11) {
			preferences.edit().putInt("dateDiapason", selected).apply();
			dateRangeHelper.setPreviousPresetRange(selected, startDateView, endDateView,
                    preferences);

			refreshFragment();
			dialog.dismiss();
		} else if (selected == 11) {
			dialog.dismiss();
			View dialog_view = View.inflate(this, R.layout.activity_report_date, null);
			int fragmentId = screenController.getCurrentScreen();
			SharedPreferences pref = this.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
			if (fragmentId == 2 || fragmentId == 3) {
				dateRangeHelper.showRangeDialog(this, pref, dialog_view,
						this.getIntent(), -1, screenController.getReportType());
			}
			if (fragmentId == 4) {
				dateRangeHelper.showRangeDialog(this, pref, dialog_view,
						this.getIntent(), -4, screenController.getReportType());
			}
		}
	}

	/**
	 * Copies the helper's bounds and rebuilds the report or expense screen with them; the home
	 * screen is left as it is.
	 */
	private void refreshFragment() {
		startDate = dateRangeHelper.getDateStart();
		endDate = dateRangeHelper.getDateEnd();

		final int budgetExecScreen = 2;
		final int cashFlowScreen = 3;
		final int expensesScreen = 4;
		final int currentScreen = screenController.getCurrentScreen();
		if ((currentScreen == budgetExecScreen)
				|| (currentScreen == cashFlowScreen)) {
			ReportFragment.setFilter(screenController.getReportType(),
					startDate, endDate, dateOffset);
			ReportFragment reportFragment = ReportFragment.newInstance();
			replaceFragment(reportFragment);
		}
		if (currentScreen == expensesScreen) {
			ExpensesFragment.setDateRange(startDate, endDate);
			ExpensesFragment expensesFragment = ExpensesFragment.newInstance();
			replaceFragment(expensesFragment);
		}
	}

	/**
	 * Every options item is passed to MainMenuHandler and counted as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		screenController.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * With the custom range (11) the dates stay put, but dateOffset still moves and the screen is
	 * rebuilt. onPrevDateClick mirrors this with −1.
	 */
	private void onNextDateClick(View view) {
		int range = preferences.getInt("dateDiapason", 3);
		dateOffset++;
		if (range != 11) {
			dateRangeHelper.shiftRange(1, startDateView, endDateView, preferences);
		}
		refreshFragment();
	}

	private void onPrevDateClick(View view) {
		int range = preferences.getInt("dateDiapason", 3);
		dateOffset--;
		if (range != 11) {
			dateRangeHelper.shiftRange(-1, startDateView, endDateView, preferences);
		}

		refreshFragment();

	}

	/**
	 * Visibility depends on the screen: the later-SMS item needs groups enabled, budget selection
	 * is hidden on home and expenses, and auto-categorize is hidden on the report screens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		MenuItem menuItem = menu.findItem(R.id.action_later_sms);
		int screenNumber = screenController.getCurrentScreen();

		if (!(screenController.isGroupsEnabled())) {
			menuItem.setVisible(false);
		}
		if ((screenNumber == 1)
				|| (screenNumber == 4)) {
			MenuItem budgetSelection = menu.findItem(R.id.action_budget_selection);
			budgetSelection.setVisible(false);
		}
		if ((screenNumber == 2)
				|| (screenNumber == 3)) {
			MenuItem autoCategory = menu.findItem(R.id.action_autocategorize);
			autoCategory.setVisible(false);
		}
		return true;
	}

	/**
	 * A closed shared database, e.g. after getDbHelper, triggers recreate instead of a query. The
	 * SMS item shows a badge with the number of unprocessed, undeleted messages, capped at 99 (150
	 * shows 99), and is hidden when there are none.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(!database.isOpen()){
			recreate();
			return false;
		}

		MenuItem menuItem = menu.findItem(R.id.action_show_sms);
		FrameLayout actionView = (FrameLayout) menuItem.getActionView();
		int counter = 0;

		Cursor cursor = database.rawQuery("SELECT Count(*) as Count FROM " +
				"BankMessages WHERE Processed = 0 AND is_dell = 0", null);

		if (cursor.moveToFirst()) {
			counter = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));
		}
		cursor.close();
		if (counter == 0) {
			actionView.setVisibility(View.GONE);
			menuItem.setVisible(false);
		} else {
			TooltipCompat.setTooltipText(actionView, getString(R.string.menu_show_sms));

			// The custom action view takes the clicks, so its listener forwards each one as a
			// selection of the menu item.
			actionView.setOnClickListener(view -> openSmsFromMenu(menuItem, view));

			TextView textCount = actionView.findViewById(R.id.notification_text);
			textCount.setText(Integer.toString(counter > 99 ? 99 : counter));

		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void openSmsFromMenu(MenuItem item, View v) {
		onOptionsItemSelected(item);
	}

	/**
	 * Code 2 retries the pending backup once the first permission (write) is granted, and code 5
	 * opens the restore picker. When access is denied and no rationale is due, the toast appears
	 * only for the pending kinds listed; when a rationale is due, it always appears.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == 2) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				try {
					backupDatabase(pendingRequestCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if(!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if ((pendingRequestCode == 1)
					|| (pendingRequestCode == 2)) {
						Toast.makeText(this, getString(R.string.alert_permission_denied), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.alert_permission_denied), Toast.LENGTH_LONG).show();
				}
			}
		}
		if (requestCode == 5) {
			// From API 33 the system grants no READ_EXTERNAL_STORAGE (the manifest asks for it up to
			// API 32) and the picker needs none there.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					|| ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))) {
				try {
					Intent intentData = new Intent(Intent.ACTION_GET_CONTENT);
					intentData.addCategory(Intent.CATEGORY_OPENABLE);
					intentData.setType("text/sql");
					Intent chooser = Intent.createChooser(intentData, getString(R.string.chooser_title));

					restoreLauncher.launch(chooser);

				} catch (Exception e) {
					// no app available to pick the file
				}
			} else {
				if(!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					if ((pendingRequestCode == 1)
							|| (pendingRequestCode == 0)) {
						Toast.makeText(this, getString(R.string.alert_permission_denied), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.alert_permission_denied), Toast.LENGTH_LONG).show();
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    /**
     * firstLaunch stays true until the start help dialog is answered, so the currency picker opens
     * on every start until then.
     */
    @Override
	public void onStart() {
		super.onStart();

		if (licenseLevel > 200) PriceUtils.hideFabUntilDrawnFast(fab);

		boolean isFirstLaunch = preferences.getBoolean("firstLaunch", true);

		if (isFirstLaunch) {
			showCurrencyPicker();
		}
	}

	/**
	 * Yes, No or a cancel each clear firstLaunch and log the answer; Yes also starts MainHelpTour.
	 */
	private void showStartHelpDialog() {
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.RoundedMaterialTheme);
		builder.setIcon(R.drawable.ic_assistant_white);
		builder.setCancelable(false);
		builder.setTitle(R.string.assistant_dialog_title);
		builder.setMessage(R.string.assistant_dialog_message);

		builder.setPositiveButton(getString(R.string.dialog_rate_ok), this::onStartHelpYes);
		builder.setNegativeButton(getString(R.string.dialog_rate_no),
                this::onStartHelpNo);

		builder.setOnCancelListener(this::onStartHelpCanceled);
		applyRoundedDialog(builder);

		final androidx.appcompat.app.AlertDialog dialog = builder.create();

		dialog.show();
		ImageView imageView = dialog.findViewById(android.R.id.icon);
		Objects.requireNonNull(imageView);
		imageView.setColorFilter(Color.WHITE);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
	}

	private void onStartHelpYes(DialogInterface dialogInterface, int whichButton) {
		preferences.edit().putBoolean("firstLaunch", false).apply();
		logAnalyticsEvent("start_help_yes", "yes");

		new MainHelpTour(this);
	}

	private void onStartHelpNo(DialogInterface dialogInterface, int whichButton) {
		preferences.edit().putBoolean("firstLaunch", false).apply();
		logAnalyticsEvent("start_help_no", "no");
	}

	private void onStartHelpCanceled(DialogInterface dialogInterface) {
		preferences.edit().putBoolean("firstLaunch", false).apply();
		logAnalyticsEvent("start_help_canceled", "cancel");
	}


	/**
	 * Lists JDK currencies as CODE - Name when the code occurs in the allowed list and the display
	 * name has no parenthesis, adds the currency_rub entry, and sorts the list. The current
	 * primary currency is preselected. OK saves the choice over that row, or row 1 when none is
	 * primary, and then shows the start help.
	 */
	private void showCurrencyPicker() {
		MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this, R.style.RoundedMaterialTheme);

		dialog.setIcon(R.drawable.ic_menu_currency);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.currency);

		View view = getLayoutInflater().inflate(R.layout.currency_dialog_content, null);
		final Spinner spinner = view.findViewById(R.id.editCurrencySpinner);

		List<String> currencyItems = new ArrayList<>();

		String currencyCodes = "AED AFN ALL AMD ANG AOA ARS AUD AWG AZN BAM BBD BDT BGN BHD BIF BMD BND " +
				"BOB BRL BSD BTN BWP BYN BYR BZD CAD CDF CHF CLP CNY COP COU CRC CUC CUP CVE CZK DJF " +
				"DKK DOP DZD EGP ERN ETB EUR FJD FKP GBP GEL GHS GIP GMD GNF GTQ GYD HKD HNL HRK HTG " +
				"HUF IDR ILS INR IQD IRR JMD JOD JPY KES KGS KHR KMF KPW KRW KWD KYD KZT LAK LBP LKR " +
				"LRD LSL LYD MAD MDL MGA MKD MMK MNT MOP MRU MUR MVR MWK MXN MYR MZN NAD NGN NIO NKD " +
				"NOK NPR NZD OMR PAB PEN PGK PHP PKR PLN PRB PYG QAR RON RSD RUB RUP RWF SAR SBD SCR " +
				"SDG SEK SGD SHP SLL SOS SRD SSP STN SVC SYP SZL THB TJS TMT TND TOP TRY TTD TWD TZS " +
				"UAH UGX USD UYI UYU UZS VEF VES VND VUV WST XAF XCD XDR XOF XPF YER ZAR ZMW ZWL \u0412\u0410\u041c";

		for (Currency currency : Currency.getAvailableCurrencies()) {
			try {
				String currencyName = currency.getDisplayName();
				// Capitalises the first letter of the display name, e.g. euro becomes Euro, then
				// puts the code in front.
				currencyName = currencyName.substring(0, 1).toUpperCase() + currencyName.substring(1);
				currencyName = currency.getCurrencyCode() + " - " + currencyName;

				// contains matches the code as a substring of the space-separated list; XOF and
				// XAF also pass by name.
				if (!(currencyName.contains("(")) &&
				(currencyCodes.contains(currency.getCurrencyCode())
				|| currency.getCurrencyCode().equals("XOF")
				|| currency.getCurrencyCode().equals("XAF")) ) {
					currencyItems.add(currencyName);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		currencyItems.add(getString(R.string.currency_rub));
		Collections.sort(currencyItems);

		ArrayAdapter<String> adapter;
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, currencyItems);
		spinner.setAdapter(adapter);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
				((TextView) parent.getChildAt(0)).setGravity(Gravity.CENTER);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		long col_id = 1;
		String currencySymbol;
		Cursor cursor = MainActivity.database.rawQuery("SELECT _id, Name, PrimaryFlag," +
				" Symbol, ExchangeRate FROM Currency WHERE PrimaryFlag = 1", null);

		if (cursor.moveToFirst()) {

			col_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			currencySymbol = cursor.getString(cursor.getColumnIndexOrThrow("Name"));

			for (int i = 0; i < spinner.getCount(); i++) {

				// The first three characters of each entry are the code, which is compared with
				// the stored Name.
				String isoCode = spinner.getItemAtPosition(i).toString().substring(0, 3);

				if (isoCode.equals(currencySymbol)) {
					spinner.setSelection(i);
					break;
				}
			}
		}

		cursor.close();

		dialog.setView(view);
		final long col_idDialog = col_id;
		dialog.setPositiveButton(getString(R.string.dialog_reply_ok), (dialogInterface, whichButton) -> {
			MainActivity.this.saveCurrency(spinner, col_idDialog);
			MainActivity.this.showStartHelpDialog();
		});

		applyRoundedDialog(dialog);

		final androidx.appcompat.app.AlertDialog dialogAlert = dialog.create();
		dialogAlert.show();
		ImageView imageView = dialogAlert.findViewById(android.R.id.icon);
		Objects.requireNonNull(imageView).setColorFilter(Color.WHITE);
		dialogAlert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
	}

	/**
	 * Clears PrimaryFlag on every row, then rewrites row col_id as the primary currency with rate
	 * 1. Entries look like CODE - Name, so substring(0,3) gives the code and substring(6) the
	 * name: EUR - Euro gives EUR and Euro. RUP keeps RUP as its symbol and leaves symbolAfter
	 * unchanged. USD, GBP, AUD and CAD store symbolAfter false; other codes store true.
	 */
	private void saveCurrency(Spinner spinner, long col_id) {
		ContentValues values = new ContentValues();
		values.put("PrimaryFlag", 0);
		MainActivity.database.update("Currency", values, null, null);

		String newCurrencyCode = spinner.getSelectedItem().toString();
		String newCurrencyName = newCurrencyCode.substring(0, 3);
		String newCurrencyFullName = newCurrencyCode.substring(6);

		String newCurrencySymbol = "RUP";
		Currency newCurrency = null;

		if (!(newCurrencyName.equals("RUP"))) {
			newCurrency = (Currency.getInstance(newCurrencyName));
			newCurrencySymbol = newCurrency.getSymbol();
		}

		ContentValues values2 = new ContentValues();
		values2.put("Name", newCurrencyName);
		values2.put("FullName", newCurrencyFullName);
		values2.put("Symbol", newCurrencySymbol);
		values2.put("ExchangeRate", "1");
		values2.put("PrimaryFlag", 1);

		final String whereCl = "_id = " + col_id;

		MainActivity.database.update("Currency", values2, whereCl, null);
		// Symbol After
		if (newCurrency != null) {
			if (newCurrency.getCurrencyCode().equals("USD")
					|| newCurrency.getCurrencyCode().equals("GBP")
					|| newCurrency.getCurrencyCode().equals("AUD")
					|| newCurrency.getCurrencyCode().equals("CAD")) {
				preferences.edit().putBoolean("symbolAfter", false).apply();
			} else preferences.edit().putBoolean("symbolAfter", true).apply();
		}

		replaceFragment(HomeFragment.newInstance());
	}

	/**
	 * streightway forces the dialog. Otherwise it needs an unrated user and more expense records
	 * than rate_records (default 15). Later raises the threshold by 20 (15 to 35); No and Yes both
	 * mark the app as rated and restore the header links.
	 */
	private void showRateDialog(boolean streightway) {
		if (streightway || !preferences.getBoolean("rated", false)) {
			try {
				int counter;

				Cursor cursor = MainActivity.database.rawQuery("SELECT Count(*) as Count FROM " +
						"Expenses", null);

				if (cursor.moveToFirst()) {
					counter = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));

					final int ratesNumber = preferences.getInt("rate_records", 15);

					if ((counter > ratesNumber) || streightway) {
						View rootView = View.inflate(this, R.layout.dialog_rate, null);

						MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.RoundedMaterialTheme);
						builder.setView(rootView);
						builder.setCancelable(true);
						builder.setNeutralButton(getString(R.string.dialog_rate_later),
								(dialog, whichButton) -> onRateLaterClick(ratesNumber, dialog, whichButton));
						builder.setNegativeButton(getString(R.string.dialog_rate_no),
	                            this::onRateNoClick);

						builder.setPositiveButton(getString(R.string.dialog_rate_ok), MainActivity.this::onRateYesClick);

						applyRoundedDialog(builder);

						final androidx.appcompat.app.AlertDialog dialog = builder.create();

						dialog.show();

						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
						dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.WHITE);
					} // counter
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private static void doNothing() {
		return;
	}

	private void onRateLaterClick(int ratesNumber, DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		preferences.edit().putInt("rate_records", ratesNumber + 20).apply();
		logAnalyticsEvent("rate_app_later", "later");
	}

	private void onRateNoClick(DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		preferences.edit().putBoolean("rated", true).apply();
		updateRateHeader();
		logAnalyticsEvent("rate_app_no", "no");
	}

	private void onRateYesClick(DialogInterface dialog, int whichButton) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.example.finance"));
			startActivity(intent);
			logAnalyticsEvent("rate_app_yes", "yes");
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.play_market_error),
					Toast.LENGTH_LONG).show();
		}
		preferences.edit().putBoolean("rated", true).apply();
		updateRateHeader();
	}

	/**
	 * Logs to Firebase Analytics under the event name, with the answer as the only parameter.
	 */
	private void logAnalyticsEvent(String event, String string) {
		Bundle bundle = new Bundle();
		bundle.putString("answer", string);

		FirebaseAnalytics.getInstance(this).logEvent(event, bundle);
	}

	/**
	 * Undoes updateRateHeaderIfNeeded: the about and remove-ads links are shown again and the rate
	 * link hidden.
	 */
	private void updateRateHeader() {
		View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);

		final TextView rateAppText = header.findViewById(R.id.textRateApp);

		if (rateAppText != null) {
			TextView aboutText = header.findViewById(R.id.aboutTextView);
			TextView removeAdsText = header.findViewById(R.id.removeAdsTextView);

			aboutText.setVisibility(View.VISIBLE);
			removeAdsText.setVisibility(View.VISIBLE);
			rateAppText.setVisibility(View.GONE);
		}
	}

	/**
	 * Unrated users with more expense records than rate_records see the rate link in place of
	 * about and remove-ads. The default here is 5, against 15 in showRateDialog.
	 */
	private void updateRateHeaderIfNeeded() {
		if (!preferences.getBoolean("rated", false)) {
			Cursor cursor = MainActivity.database.rawQuery("SELECT Count(*) as Count FROM " +
					"Expenses", null);
			if (cursor.moveToFirst()) {
				int counter = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));
				final int ratesNumber = preferences.getInt("rate_records", 5);

				if (counter > ratesNumber) {
					View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
					TextView rateAppText = header.findViewById(R.id.textRateApp);

					if (rateAppText != null) {
						TextView aboutText = header.findViewById(R.id.aboutTextView);
						TextView removeAdsText = header.findViewById(R.id.removeAdsTextView);

						aboutText.setVisibility(View.GONE);
						removeAdsText.setVisibility(View.GONE);
						rateAppText.setVisibility(View.VISIBLE);
					}
				}
			}
			cursor.close();
		}
	}

	/**
	 * Each resume can show a due planned record and advances the ad counters. runOnUiThread runs
	 * at once when called from the main thread, as it is here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			if (adView != null) adView.resume();
			refreshUpcomingPlanned();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		MainActivity mainActivity = this;
		mainActivity.runOnUiThread(() -> mainActivity.showAdsIfDue());
	}



	@Override
	public void onPause() {
		try {
			if (adView != null) adView.pause();
		}	catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		// database is static, so this closes the handle for every user of MainActivity.database.
		database.close();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationReceiver);
        super.onDestroy();
		permissionHelper = null;
	}

    /**
     * Saves the screen number that onCreate restores.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SCREEN_NUMBER", screenController.getCurrentScreen());
	}

	private static void ignoreAdInitStatus(InitializationStatus status) {
	}

	public void rateAppMain(View view) {
		showRateDialog(true);
	}

	/**
	 * Width in dp is pixels divided by density, truncated: 1080 px at density 2.75 gives 392 dp,
	 * which sizes an anchored adaptive banner.
	 */
	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
}
