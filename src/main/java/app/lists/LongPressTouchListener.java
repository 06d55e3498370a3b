/*
 * Watches touches on a RecyclerView through a GestureDetector and calls a callback when a long
 * press lands on a row. The callback is not told which row was pressed. Touches that start outside
 * any row are never passed to the detector.
 */
package app.lists;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class LongPressTouchListener implements RecyclerView.OnItemTouchListener {

    final GestureDetector detector;
    private final LongPressCallback listener;

    public LongPressTouchListener(Context context, final RecyclerView recyclerView, LongPressCallback listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent motionEvent) {
                View childView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

                if (childView != null && listener != null) {
                    listener.onLongPress();
                }
            }

        });
    }


    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {
        View childView = rv.findChildViewUnder(event.getX(), event.getY());
        // Returning true takes over the rest of the gesture, which RecyclerView then sends to the
        // empty onTouchEvent instead of to the rows. With no listener, nothing is intercepted.
        return childView != null && listener != null && detector.onTouchEvent(event);
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent event) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface LongPressCallback {
        void onLongPress();
    }
}
