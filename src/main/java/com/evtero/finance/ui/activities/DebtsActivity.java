/*
 * Shows debt records in three cards: groups whose rounded sum is positive, negative or zero. Each
 * card is an expandable list whose groups come from one aggregate query per card and whose
 * children ChildCursorAdapter loads for each group. attachBaseContext runs before onCreate and
 * stores the preferences that child queries read later. onCreate applies the stored theme, opens
 * the database and calls loadDebts. The add button and child rows open AddDebtActivity through
 * editLauncher; a RESULT_OK reply marks the data as changed, swaps in the returned intent and
 * reloads every card, and back or home then finishes with a result code that reflects this.
 */
package com.evtero.finance.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.evtero.finance.support.customViews.MyExpandableListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import app.core.DatePeriod;
import app.core.FinancesDbHelper;
import app.core.PriceUtils;

public class DebtsActivity extends AppCompatActivity
{

	/**
	 * Opened once in onCreate and closed in onDestroy; every query, including the child queries
	 * run by the adapters, goes through it.
	 */
	private SQLiteDatabase database;
	private CardView positiveCard;
	private CardView negativeCard;
	private CardView zeroCard;
	private LinearLayout emptyStateLayout;
	private FloatingActionButton addButton;

	/**
	 * Only ever set to true, after an editor returns RESULT_OK; it decides the result code sent
	 * back on back or home.
	 */
	private boolean dataChanged;

	/**
	 * Shared by the add button and child clicks, so a tap on either blocks both for one second.
	 */
	private long lastClickTime = 0L;

	/**
	 * Assigned in attachBaseContext, which runs before onCreate, so it is ready when
	 * ChildCursorAdapter reads the group setting.
	 */
	private SharedPreferences preferences;

	/**
	 * Registered as a field initializer so registration happens before the activity is started, as
	 * the result API requires.
	 */
	final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult
			(
					new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
					{
						@Override
						public void onActivityResult(ActivityResult result)
						{
							if (result.getResultCode() == RESULT_OK)
							{
								Intent data = result.getData();

								// The editor's reply becomes this activity's intent, and that
								// intent, with updateFlag added, is what onBackPressed and home
								// later hand back as the result.
								DebtsActivity.this.setIntent(data);
								dataChanged = true;

								getIntent().putExtra("updateFlag", dataChanged);
								loadDebts();
							}
						}
					}
			);

	@Override
	protected void attachBaseContext(Context base)
	{
		preferences = base.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
		String language = preferences.getString("language", "");

		Context newContext;
		// An empty stored language keeps the system locale; any other value wraps the base context
		// in that locale.
		if (Objects.requireNonNull(language).equals(""))
		{
			newContext = base;
		}
		else
		{
			newContext = PriceUtils.setAppLocale(base, language);
		}

		super.attachBaseContext(newContext);
	}

	/**
	 * Finishes with RESULT_OK if any edit succeeded during this visit, otherwise RESULT_CANCELED,
	 * passing the current intent as data in both cases.
	 */
	@Override
	public void onBackPressed()
	{
		if (!dataChanged)
		{
			setResult(RESULT_CANCELED, getIntent());
		}
		else
		{
			setResult(RESULT_OK, getIntent());
		}
		this.finish();


		overridePendingTransition(R.anim.nothing, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		SharedPreferences preferences = this.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
		int theme = preferences.getInt("Theme", 1);
		// The default theme 1 needs no change; any other value is used as an index into the theme
		// style array.
		if (theme != 1)
		{
			TypedArray themes = this.getResources().obtainTypedArray(R.array.select_theme_styles);
			this.setTheme(themes.getResourceId(theme, 1));
			themes.recycle();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debts);

		FinancesDbHelper databaseHelper = new FinancesDbHelper(this);
		database = databaseHelper.getWritableDatabase();

		Toolbar toolbar = findViewById(R.id.toolbar);
		// Sets the Toolbar to act as the ActionBar for this Activity window.
		this.setSupportActionBar(toolbar);

		emptyStateLayout = findViewById(R.id.empty_state_container);
		positiveCard = findViewById(R.id.debtorCard);
		negativeCard = findViewById(R.id.creditorCard);
		zeroCard = findViewById(R.id.zeroCard);

		loadDebts();

		this.addButton = this.findViewById(R.id.button_add);

		addButton.setOnClickListener(view -> onAddClick(view));
		// Making listener button over main view in scroll view when scrolling and hiding button
		ScrollView scrollView = (ScrollView) findViewById(R.id.mainScrollView);
		// Returning false from onScrollTouch leaves scrolling to the ScrollView; the listener only
		// toggles the button.
		scrollView.setOnTouchListener((view, event) -> onScrollTouch(view, event));
	}

	/**
	 * Rebuilds all three cards from the database and shows the empty state only if every card ends
	 * up hidden.
	 */
	private void loadDebts()
	{
		// Cards are made visible first so that a reload can bring back a card hidden by an earlier
		// load.
		this.positiveCard.setVisibility(View.VISIBLE);
		this.negativeCard.setVisibility(View.VISIBLE);
		this.zeroCard.setVisibility(View.VISIBLE);

		String query;
		// Rows are grouped per Is_dell, Comm and currency symbol; with GROUP BY, SQLite takes the
		// bare _id from one row of the group, and the adapter needs an _id column to work.
		query = "SELECT exp._id, exp.Is_dell, c.Symbol, exp.Comm, c.ExchangeRate, round(IFNULL(Sum(exp.Sum),0), 2) as Sum" +
				" FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id JOIN Currency as c on a.Currency_id = c._id" +
				" WHERE exp.Is_dell in (1,2)" +
				" GROUP BY exp.Is_dell, exp.Comm, c.Symbol HAVING round(IFNULL(Sum(exp.Sum),0), 2) %s 0 ORDER BY exp.Is_dell, exp.Comm";

		// The three queries differ only in the HAVING operator. The sum is rounded to two decimals
		// before comparison, so a group summing to 0.004 rounds to 0.00 and lands in the zero
		// card.
		query = String.format(query, ">");

		Cursor cursor = database.rawQuery(query, null);

		// A non-empty cursor is handed to the adapter, which keeps it, so it is closed only in the
		// empty branch.
		if (cursor.moveToFirst())
		{
			((TextView) findViewById(R.id.total_positive)).setText(this.formatTotal(cursor));
			this.setupList((MyExpandableListView) findViewById(R.id.expandable_positive), cursor);
		}
		else
		{
			cursor.close();
			this.positiveCard.setVisibility(View.GONE);
		}

		query = "SELECT exp._id, exp.Is_dell, c.Symbol, exp.Comm, c.ExchangeRate, round(IFNULL(Sum(exp.Sum),0), 2) as Sum" +
				" FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id JOIN Currency as c on a.Currency_id = c._id" +
				" WHERE exp.Is_dell in (1,2)" +
				" GROUP BY exp.Is_dell, exp.Comm, c.Symbol HAVING round(IFNULL(Sum(exp.Sum),0), 2) %s 0 ORDER BY exp.Is_dell, exp.Comm";

		query = String.format(query, "<");

		cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst())
		{
			((TextView) findViewById(R.id.total_negative)).setText(this.formatTotal(cursor));
			this.setupList((MyExpandableListView) findViewById(R.id.expandable_negative), cursor);
		}
		else
		{
			cursor.close();
			this.negativeCard.setVisibility(View.GONE);
		}

		query = "SELECT exp._id, exp.Is_dell, c.Symbol, exp.Comm, c.ExchangeRate, round(IFNULL(Sum(exp.Sum),0), 2) as Sum" +
				" FROM Expenses as exp JOIN Accounts as a on exp.Account_id = a._id JOIN Currency as c on a.Currency_id = c._id" +
				" WHERE exp.Is_dell in (1,2)" +
				" GROUP BY exp.Is_dell, exp.Comm, c.Symbol HAVING round(IFNULL(Sum(exp.Sum),0), 2) %s 0 ORDER BY exp.Is_dell, exp.Comm";

		query = String.format(query, "=");

		cursor = database.rawQuery(query, null);


		// The zero card gets a list but no total, since its groups all sum to zero.
		if (cursor.moveToFirst())
		{
			this.setupList((MyExpandableListView) findViewById(R.id.expandable_zero), cursor);
		}
		else
		{
			cursor.close();
			this.zeroCard.setVisibility(View.GONE);
		}

		if (this.positiveCard.getVisibility() == View.VISIBLE || this.negativeCard.getVisibility() == View.VISIBLE || this.zeroCard.getVisibility() == View.VISIBLE)
		{
			this.emptyStateLayout.setVisibility(View.GONE);
		}
		else
		{
			this.emptyStateLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy()
	{
		this.database.close();
		super.onDestroy();
	}


	/**
	 * Converts each group sum to the primary currency by multiplying it by that row's ExchangeRate
	 * and adds them. For example, groups of 100 at rate 1 and 10 at rate 90 give 100 + 900 = 1000,
	 * and on the negative card -50 at rate 1 plus -20 at rate 2 give -90, shown as 90.
	 */
	private String formatTotal(Cursor cursor)
	{
		double total = 0;
		if (cursor.moveToFirst())
		{
			double rate = cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));
			total = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum")) * rate;

			while (cursor.moveToNext())
			{
				rate = cursor.getDouble(cursor.getColumnIndexOrThrow("ExchangeRate"));
				total += cursor.getDouble(cursor.getColumnIndexOrThrow("Sum")) * rate;
			}
		}
		// The sign is dropped because the card itself shows whether the total is owed or owing.
		if (total < 0)
		{
			total *= -1;
		}

		String primaryCurrencySymbol = getPrimaryCurrencySymbol();
		return PriceUtils.formatPrice(total, primaryCurrencySymbol, this); // Используем форматер с валютой, получаем её из базы
	}

	/**
	 * Returns the symbol of the first currency flagged as primary, or an empty string if none is
	 * flagged.
	 */
	private String getPrimaryCurrencySymbol()
	{
		String sql = "SELECT Symbol FROM Currency WHERE PrimaryFlag = 1";
		Cursor cursor = database.rawQuery(sql, null);
		String symbol = "";
		if (cursor.moveToFirst())
		{
			symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
		}
		cursor.close();
		return symbol;
	}

	/**
	 * Home behaves like back: same result code rule, same exit animation; any other item is left
	 * to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Intent openMain = new Intent();
			openMain.putExtra("do_update", 0);

			if (!dataChanged)
			{
				setResult(RESULT_CANCELED, getIntent());
			}
			else
			{
				setResult(RESULT_OK, getIntent());
			}
			this.finish();

			overridePendingTransition(R.anim.nothing, R.anim.slide_out_right);
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Hides the button while a finger moves over the scroll view and shows it again on any other
	 * touch action, such as lifting the finger.
	 */
	private boolean onScrollTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			addButton.hide();
		}
		else
		{
			addButton.show();
		}
		return false;
	}

	private void onAddClick(View v)
	{
		// Taps within 1000 ms of the last accepted tap are ignored; a tap at 5000 ms followed by
		// one at 5600 ms opens only one editor.
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000)
		{
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();

		Intent addExpense = new Intent(DebtsActivity.this, AddDebtActivity.class);

		addExpense.putExtra("category_ID", 0);
		addExpense.putExtra("category_type", 0);
		editLauncher.launch(addExpense);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	/**
	 * View binder for groups and children: returning true means the view was filled here, and
	 * false lets the adapter apply its default text binding, as it does for Comm in groups and
	 * Person_Name in children.
	 */
	private boolean bindChildView(SimpleDateFormat formatter, SimpleDateFormat outputFormat, DatePeriod datePeriod,
								  View view, Cursor cursor, int columnIndex)
	{
		TextView textView;
		String valueToSet;

		if (view.getId() == R.id.text1_child_1)
		{
			String dateString = cursor.getString(cursor.getColumnIndexOrThrow("Date"));
			Date date = new Date();
			try
			{
				// Dates are stored as yyyy-MM-dd and shown in the locale's day-month pattern; if
				// parsing fails, the current date is shown instead.
				date = formatter.parse(dateString);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			valueToSet = outputFormat.format(date);
			textView = (TextView) view;
			textView.setText(valueToSet);

			return true;
		}
		else if (view.getId() == R.id.text2_child_1)
		{
			String timeStr = cursor.getString(cursor.getColumnIndexOrThrow("Time"));

			valueToSet = datePeriod.convertTimeToDisplay(timeStr);
			textView = (TextView) view;
			textView.setText(valueToSet);

			return true;
		}
		else if (view.getId() == R.id.image_type_cash)
		{
			// Cash_Type is mapped to two views: here it picks a cash icon for 0 and a card icon
			// otherwise, and below it picks the tint of hasOpSign.
			long cashType = cursor.getLong(columnIndex);
			ImageView imageView = (ImageView) view;
			int imageID;
			if (cashType == 0)
			{
				imageID = R.drawable.ic_money_black_24dp;
			}
			else
			{
				imageID = R.drawable.ic_credit_card_grey_24dp;
			}

			imageView.setImageResource(imageID);

			return true;
		}
		else if (view.getId() == R.id.hasOpSign)
		{
			long cashType = cursor.getLong(columnIndex);
			ImageView imageView = (ImageView) view;
			Context context = getApplicationContext();
			int colorID;
			if (cashType == 0)
			{
				colorID = R.color.colorBlackOpaque;
			}
			else
			{
				colorID = R.color.colorPrimary;
			}

			imageView.setColorFilter(ContextCompat.getColor(context, colorID));

			return true;
		}
		else if (view.getId() == android.R.id.text2)
		{
			// An empty name hides the view, so the row takes no space for it.
			String name = cursor.getString(columnIndex);
			if (name.equals(""))
			{
				view.setVisibility(View.GONE);
			}
			else
			{
				view.setVisibility(View.VISIBLE); // a recycled row may have hidden it
				textView = (TextView) view;
				textView.setText(name);
			}
			return true;
		}
		else if (view.getId() == R.id.linerNonLargeVisible)
		{
			view.setVisibility(View.GONE);
			return true;
		}
		else if (view.getId() == R.id.text2_group)
		{
			// Group sums are shown without sign in the group's own currency, unlike the card
			// total, which is converted to the primary currency.
			double total = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
			if (total < 0)
			{
				total *= -1;
			}

			String currencySymbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));

			valueToSet = PriceUtils.formatPrice(total, currencySymbol, this.getApplicationContext());
			textView = (TextView) view;
			textView.setText(valueToSet);

			return true;
		}
		else if (view.getId() == R.id.text2_child_2)
		{
			double chTotal = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
			String chSymbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));

			// A negative child amount is shown without sign in the opaque black color, and zero or
			// positive amounts in the accent color.
			if (chTotal < 0)
			{
				chTotal *= -1;
				((TextView) view).setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorBlackOpaque));
			}
			else
			{
				((TextView) view).setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorAccent));
			}

			// Форматирование цены в зависимости от валюты
			valueToSet = PriceUtils.formatPrice(chTotal, chSymbol, this.getApplicationContext());
			textView = (TextView) view;
			textView.setText(valueToSet);
			return true;
		}

		// Any other view falls back to the adapter's default binding.
		return false;
	}

	/**
	 * Shares the one-second click guard with onAddClick. A blocked click still returns true, so
	 * the list does not treat it as unhandled.
	 */
	private boolean onChildItemClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
	{
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000)
		{
			return true;
		}
		lastClickTime = SystemClock.elapsedRealtime();

		Intent editExpense = new Intent(DebtsActivity.this, AddDebtActivity.class);

		// The id is the child row's _id, that is, the expense to edit.
		editExpense.putExtra("expense_ID", id);
		editLauncher.launch(editExpense);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		return true;
	}

	/**
	 * Builds a fresh adapter each time loadDebts runs, which takes ownership of the group cursor
	 * passed in.
	 */
	private void setupList(MyExpandableListView expandableListView, Cursor cursor)
	{
		String[] groupFrom = new String[]{"Comm", "Sum"};
		int[] groupTo = new int[]{android.R.id.text1, R.id.text2_group};

		String[] childFrom;
		// Cash_Type is listed twice so that the icon and the sign tint are both bound from the
		// same column.
		childFrom = new String[]{"Date", "Time", "Person_Name", "Cash_Type", "Cash_Type", "Name", "Sum"};
		int[] childTo = new int[]{R.id.text1_child_1, R.id.text2_child_1, android.R.id.text1, R.id.image_type_cash,
				R.id.hasOpSign, android.R.id.text2, R.id.text2_child_2};

		SimpleCursorTreeAdapter adapter = new ChildCursorAdapter(this, cursor, R.layout.expandable_list_group_item, groupFrom, groupTo,
				R.layout.list_child_item, childFrom, childTo);

		// The formatters and DatePeriod are created once per list and reused by every binder call
		// instead of being built per row.
		String format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM");
		SimpleDateFormat fullDateFormat = new SimpleDateFormat(format);
		SimpleDateFormat SQLiteDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		DatePeriod datePeriod = new DatePeriod();

		adapter.setViewBinder((view, rowCursor, columnIndex) ->
		{
			return bindChildView(SQLiteDateFormat, fullDateFormat, datePeriod, view, rowCursor, columnIndex);
		});

		// The adapter of an earlier load is replaced, so its group and child cursors are closed.
		if (expandableListView.getExpandableListAdapter() != null)
		{
			((SimpleCursorTreeAdapter) expandableListView.getExpandableListAdapter()).changeCursor(null);
		}
		expandableListView.setAdapter(adapter);

		expandableListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) ->
				onChildItemClick(parent, view, groupPosition, childPosition, id));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		PriceUtils.hideFabUntilDrawnFast(addButton);
	}

	/**
	 * Supplies each group's children by querying the expenses that match the group's Comm and
	 * currency symbol.
	 */
	class ChildCursorAdapter extends SimpleCursorTreeAdapter
	{

		private ChildCursorAdapter(
				Context context, Cursor cursor, int groupLayout,
				String[] groupFrom, int[] groupTo, int childLayout,
				String[] childFrom, int[] childTo)
		{
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
					childFrom, childTo);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
		{
			SharedPreferences preferences = DebtsActivity.this.preferences;
			boolean showGroups = preferences.getBoolean("GroupsEnabled", true);
			String sql = "SELECT exp._id, exp.date, exp.time, c.Name, a.Cash_Type, a.Name as Person_Name,exp.Sum, exp.Comm, c.Symbol";
			// With groups enabled (the default), Name is "account (currency)" and Person_Name
			// comes from Persons; otherwise Name is the currency name and Person_Name is the
			// account name.
			if (showGroups)
			{
				sql = "SELECT exp._id, exp.date, exp.time, a.Name || ' (' || c.Name || ')' as Name, a.Cash_Type, p.Name as Person_Name,exp.Sum, exp.Comm, c.Symbol";
			}
			// Both query forms join Persons, so only expenses whose account has a matching person
			// appear. Only rows with Is_Dell = 1 are selected, and single quotes in Comm and
			// Symbol are doubled before being placed inside the SQL string literals.
			sql = sql + " FROM expenses as exp JOIN Accounts as a on exp.account_ID = a._id JOIN Currency as c on a.currency_id = c._id" +
					" JOIN Persons as p on a.Person_id=p._id WHERE exp.Is_Dell = 1" +
					" AND exp.Comm = '" + groupCursor.getString(groupCursor.getColumnIndexOrThrow("Comm")).replace("'", "''") + "'" +
					" AND c.Symbol = '" + String.valueOf(groupCursor.getString(groupCursor.getColumnIndexOrThrow("Symbol"))).replace("'", "''") + "'" +
					" ORDER BY exp.date DESC, exp.time DESC, exp._id DESC";

			// The returned cursor belongs to the adapter, which closes it when the group cursor is
			// changed.
			return database.rawQuery(sql, null);
		}

	}

}
