package app.scroll;

import android.widget.AbsListView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Calls show() on the button when a list comes to rest and hide() while it moves.
 */
public class FabScrollBinder {
    public void bindFabToRecycler(RecyclerView recyclerView, FloatingActionButton fab){

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Dragging and settling both take the else branch.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){//если стоим то
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        });
    }

    public void bindFabToListView(ListView listView, FloatingActionButton fab){

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // Touch scrolling and flinging go to hide().
                if (scrollState == SCROLL_STATE_IDLE){
                fab.show();
                } else {
                fab.hide();
                }
            }

        // Required by the interface; position changes do not affect the button.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        } });
    }

}
