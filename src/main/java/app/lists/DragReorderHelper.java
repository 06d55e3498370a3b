/*
 * Lets the user reorder a list by long-pressing a row and dragging it up or down, then saves the
 * new order to a database table. The constructor builds an ItemTouchHelper callback and attaches
 * it to the given RecyclerView, and nothing else has to be kept. During a drag, onMove moves the
 * row inside the adapter that viewType selects and records where the drag began and where it is
 * now. When the drag ends, clearView rewrites the ordinal column for every row between those two
 * positions. It reads each row's id back from the adapter, whose rows are already in their new
 * order.
 */
package app.lists;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.ui.activities.accounts.AccountsAdapter;
import com.evtero.finance.ui.activities.groups.PersonsAdapter;

import finance.categories.CategoryAdapter;

public class DragReorderHelper {

    /**
     * tableName, idColumn and ordinalColumn name the table and columns that are updated on drop.
     * viewType picks which adapter class the list's adapter is cast to: 1 for CategoryAdapter, 2
     * for AccountsAdapter and 3 for PersonsAdapter.
     */
    public DragReorderHelper(RecyclerView recyclerView, SQLiteDatabase db, String tableName, String idColumn, String ordinalColumn,
                             int viewType) {

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            // Holds the position where the current drag started and its latest target, with -1
            // meaning no drag is in progress. Both are reset after each drop, so the next drag
            // starts fresh.
            int dragStart = -1;
            int dragEnd = -1;

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder) {
                // Only vertical dragging is allowed. The swipe flags are 0, which matches
                // isItemViewSwipeEnabled returning false.
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP |
                        ItemTouchHelper.DOWN, 0);
            }

            // writes the 1-based position of every row in the dragged range back to the table
            private void moveRange(int start, int end) {
                // Only rows between the two positions changed place, so only they are rewritten.
                // For a drag from 2 to 5, positions 2 to 5 get ordinals 3 to 6. The second loop
                // handles an upward drag by walking from end up to start.
                if (start < end) {
                    for (int i = start; i <= end; i++) {
                        // The id stays 0 if viewType is not 1, 2 or 3, and the update then targets
                        // the row whose id is 0.
                        long id = 0;
                        if (viewType == 1) {
                            CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
                            id = adapter.getCategoryId(i);
                        }
                        if (viewType == 2) {
                            AccountsAdapter adapter = (AccountsAdapter) recyclerView.getAdapter();
                            id = adapter.getAccountId(i);
                        }
                        if (viewType == 3) {
                            PersonsAdapter adapter = (PersonsAdapter) recyclerView.getAdapter();
                            id = adapter.getPersonId(i);
                        }
                        ContentValues values = new ContentValues();
                        values.put(ordinalColumn, i + 1);
                        String where = idColumn + "=" + id;
                        db.update(tableName, values, where, null);
                    }
                }
                if (start > end) {
                    for (int i = end; i <= start; i++) {
                        long id = 0;
                        if (viewType == 1) {
                            CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
                            id = adapter.getCategoryId(i);
                        }
                        if (viewType == 2) {
                            AccountsAdapter adapter = (AccountsAdapter) recyclerView.getAdapter();
                            id = adapter.getAccountId(i);
                        }
                        if (viewType == 3) {
                            PersonsAdapter adapter = (PersonsAdapter) recyclerView.getAdapter();
                            id = adapter.getPersonId(i);
                        }
                        ContentValues values = new ContentValues();
                        values.put(ordinalColumn, i + 1);
                        String where = idColumn + "=" + id;
                        db.update(tableName, values, where, null);
                    }
                }
            }


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             @NonNull RecyclerView.ViewHolder target) {
                final int fromPos = viewHolder.getAdapterPosition();
                final int toPos = target.getAdapterPosition();

                // track start of the drag
                if (dragStart == -1) {
                    dragStart = fromPos;
                }

                // onMove fires once for each row the dragged item passes. dragStart keeps the
                // first position, while dragEnd follows the latest one.
                dragEnd = toPos;

                // The adapter is reordered live. By the time clearView runs, asking it for the id
                // at each position gives the final order that moveRange saves.
                if (viewType == 1) {
                    CategoryAdapter adapter = (CategoryAdapter) recyclerView.getAdapter();
                    adapter.moveCategory(fromPos, toPos);
                }
                if (viewType == 2) {
                    AccountsAdapter adapter = (AccountsAdapter) recyclerView.getAdapter();
                    adapter.moveItem(fromPos, toPos);
                }
                if (viewType == 3) {
                    PersonsAdapter adapter = (PersonsAdapter) recyclerView.getAdapter();
                    adapter.movePerson(fromPos, toPos);
                }

                // Returning true tells ItemTouchHelper the move took place, so it keeps tracking
                // the drag from the new position.
                return true;
            }

            // persist the new order once the drag has ended
            @Override
            public void clearView(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);

                // A drag that ends where it began, or a press that never moved a row, writes
                // nothing to the table.
                if (dragStart != -1 && dragEnd != -1 && dragStart != dragEnd) {
                    moveRange(dragStart, dragEnd);
                }

                // reset tracking variables
                dragStart = -1;
                dragEnd = -1;

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder,
                                         int actionState) {
                
            }
        };

        // Attaching installs the long-press drag handling on the list, and no reference to the
        // helper is kept here.
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);
    }
}
