/*
 * Shows one page of transaction categories, income or expense, chosen by the page number given to
 * newInstance. onCreate reads that number and opens a writable database. onCreateView loads the
 * matching rows into Category objects, installs an adapter and a drag reorder helper, and
 * registers a local broadcast receiver that reloads the list on update messages. Tapping a row
 * opens the category editor for that row's id. onDestroy unregisters the receiver and closes the
 * database.
 */
package finance.categories;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.AddCategoryActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.core.FinancesDbHelper;
import app.lists.DragReorderHelper;
import app.scroll.FabScrollBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CategoryListFragment extends Fragment implements CategoryAdapter.OnCategoryClickListener {
    /**
     * Reused across reloads: loadCategories clears and refills it, then hands it to each new
     * adapter.
     */
    private final List<Category> categories = new ArrayList();
    private RecyclerView categoryList;
    private SQLiteDatabase database;
    /**
     * Elapsed-realtime time of the last accepted tap, used to drop rapid repeat taps.
     */
    private long lastClickTime = 0;
    /**
     * 0 selects income categories; any other value selects expense categories.
     */
    private int pageNumber;

    private void loadCategories() {

        String sql;
        // Page 0 lists rows with Incomes = 1, every other page rows with Incomes = 0. Both queries
        // sort by SortOrder so the stored order is shown.
        if(pageNumber==0){
             sql = "SELECT * FROM  Categories WHERE Incomes = 1 ORDER BY SortOrder";
        }else{
             sql = "SELECT * FROM  Categories WHERE Incomes = 0 ORDER BY SortOrder";
        }
        Cursor cursor = database.rawQuery(sql, null);

        // Color_id holds an index into this resource array, not a color; each row's index is
        // resolved to a color below.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.Color_ID);

        categories.clear();
        // moveToFirst reads the first row, and the loop below continues from the second, so each
        // row is read once. An empty result leaves the list empty.
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Category"));
            String comment = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));
            int iconId = cursor.getInt(cursor.getColumnIndexOrThrow("Icon_id"));

            int colorIndex = cursor.getInt(cursor.getColumnIndexOrThrow("Color_id"));
            // If the array has no color at that index, 0 is used.
            int color = typedArray.getColor(colorIndex, 0);

            Category currentCategory = new Category(id, name, comment, iconId,color);
            categories.add(currentCategory);
        }
        while (cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("Category"));
            String comment = cursor.getString(cursor.getColumnIndexOrThrow("Comm"));
            int iconId = cursor.getInt(cursor.getColumnIndexOrThrow("Icon_id"));

            int colorIndex = cursor.getInt(cursor.getColumnIndexOrThrow("Color_id"));
            int color = typedArray.getColor(colorIndex, 0);

            Category currentRecord = new Category(id, name, comment, iconId,color);
            categories.add(currentRecord);
        }
        // Both are released only after every row has been copied into Category objects.
        typedArray.recycle();
        cursor.close();

        CategoryAdapter adapter = new CategoryAdapter(categories);
        adapter.setListener(this);

        // The layout manager and reorder helper are set up only on the first load. Reloads from
        // the broadcast receiver just install a fresh adapter.
        if (categoryList.getLayoutManager() == null) {
            // устанавливаем стандартный вид списка и перестановки
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            categoryList.setLayoutManager(layoutManager);

            DragReorderHelper reorderHelper = new DragReorderHelper(categoryList, database,
                    "Categories", "_id", "SortOrder", 1);
        }

        // A new adapter on each load rebinds every row from the refreshed list.
        categoryList.setAdapter(adapter);
    }

    private final BroadcastReceiver categoryUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String message = intent.getStringExtra("message");
            // Only this exact message text triggers a reload; Objects.equals also handles a
            // missing extra.
            if (Objects.equals(message, "Update Categories")) {
                loadCategories();
            }
            Log.d("receiver", "Got message: " + message);
        }
    };

    /**
     * The page number goes into the arguments bundle, which the system keeps when it recreates the
     * fragment.
     */
    public static CategoryListFragment newInstance(int pageNumber) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putInt("arg_page_number", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCategoryClick(int position) {
        // получаем ID категории по видимой позиции (?)
        RecyclerView.Adapter adapter = categoryList.getAdapter();
        Objects.requireNonNull(adapter);
        // The position is resolved against the adapter currently attached, which holds the most
        // recently loaded list.
        long id = ((CategoryAdapter) adapter).getCategoryId(position);

        // защита от множественных кликов
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            // For example, after a tap accepted at 1000 ms, a tap at 1300 ms returns here. The
            // timestamp moves only for accepted taps.
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        // запускаем Activity изменения категории
        Intent intent = new Intent(getContext(), AddCategoryActivity.class);
        intent.putExtra("category_ID", id);
        // The editor gets the income flag for this page, the same value the query uses: page 0
        // sends 1, other pages send 0.
        intent.putExtra("category_type", pageNumber == 0 ? 1 : 0);
        startActivity(intent);

        // анимируем переходы между Activities
        Activity activity = (Activity) getContext();
        // getContext returns null once the fragment is detached, and then the transition is
        // skipped.
        if (activity != null) {
            activity.overridePendingTransition(R.anim.for_anim_zoom_forward_in, R.anim.for_anim_zoom_forward_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // получаем тип списка категорий
        if (getArguments() != null) {
            // Without arguments the page stays 0, the income list.
            pageNumber = getArguments().getInt("arg_page_number");
        }

        FinancesDbHelper dbHelper = new FinancesDbHelper(requireActivity());
        // Held open for the fragment's whole life and closed in onDestroy.
        database = dbHelper.getWritableDatabase();
    }

    @Override
    public void onDestroy() {
        // отключаем прослушивание широковещательных сообщений
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(categoryUpdateReceiver);
        // Closed only after the receiver is unregistered, so a late broadcast cannot reload from a
        // closed database.
        database.close();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        categoryList = rootView.findViewById(R.id.fragment_categories_list);
        // The page number is stored as the root view's tag, so code holding the view can tell
        // which page it shows.
        rootView.setTag(pageNumber);

        // Looked up in the host activity's layout, not in this fragment's view.
        FloatingActionButton actionButton = requireActivity().findViewById(R.id.fab_add_currency);
        FabScrollBinder binder = new FabScrollBinder();
        binder.bindFabToRecycler(categoryList, actionButton);

        // Needs categoryList, set just above, and the database opened in onCreate.
        loadCategories();

        // регистрируем широковещательное сообщение
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(categoryUpdateReceiver,
                new IntentFilter("notify_update_data"));

        return rootView;
    }
}
