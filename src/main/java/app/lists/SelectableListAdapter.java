/*
 * Lists SelectableItem rows whose date-time key is shown as a formatted date and time, and lets
 * the user select or deselect a row by tapping its value text. onCreateViewHolder captures the
 * unselected and selected background colors from the row layout and the theme. bindItem paints
 * each row in one of those colors and wires the tap to toggleSelection. toggleSelection flips the
 * item's flag, recolors the row and keeps a running count of selections.
 */
package app.lists;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;

import java.util.List;

import app.core.DatePeriod;

public class SelectableListAdapter extends RecyclerView.Adapter {

    private final List items;
    /**
     * This is the background of an unselected row. It is taken from the inflated layout when that
     * background is a plain color, and otherwise stays at 0, which is fully transparent.
     */
    private int normalColor = 0;
    /**
     * This is the background of a selected row, read from the colorHandleTint theme attribute. It
     * falls back to 0 if the attribute gives no color.
     */
    private int selectedColor;

    /**
     * The count tracks taps, not items, because it changes only in toggleSelection. Items that are
     * already selected when the list is passed in, or that are changed through setSelected, are
     * not counted.
     */
    private int selectedCount = 0;

    public SelectableListAdapter(List items) {
        this.items = items;
    }

    /**
     * The count is adjusted from the state before the flip: tapping a selected item lowers it by
     * one, and tapping an unselected item raises it by one. The row is recolored directly, without
     * rebinding.
     */
    private void toggleSelection(SelectableItem item, SelectableViewHolder holder, View v) {
        if (SelectableItem.isSelectedItem(item)) {
            selectedCount--;
        } else {
            selectedCount++;
        }
        item.setSelected(!item.isSelected());
        SelectableViewHolder.getRowView(holder).setBackgroundColor(item.isSelected() ? selectedColor : normalColor);
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    @NonNull
    @Override
    public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        Drawable background = itemView.getBackground();
        // A background of any other kind leaves normalColor at its previous value.
        if (background instanceof ColorDrawable) {
            normalColor = ((ColorDrawable) background).getColor();
        }

        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{R.attr.colorHandleTint};
        TypedArray a = itemView.getContext().obtainStyledAttributes(typedValue.data, attrs);
        selectedColor = a.getColor(0, 0);
        // The array is recycled once the color has been read, as TypedArray requires.
        a.recycle();

        return new SelectableViewHolder(itemView);
    }

    public void bindItem(SelectableViewHolder holder, int position) {
        SelectableItem item = (SelectableItem) items.get(position);
        SelectableViewHolder.getTitleView(holder).setText(item.getTitle());
        SelectableViewHolder.getDetailView(holder).setText(item.getSubtitle());
        SelectableViewHolder.getLabelView(holder).setText(item.getLabel());
        SelectableViewHolder.getValueView(holder).setText(item.getSuffix());
        SelectableViewHolder.getRowView(holder).setBackgroundColor(item.isSelected() ? selectedColor : normalColor);
        // Only the value view reacts to taps. The lambda captures this holder and item, and a
        // rebind replaces it with one for the new item.
        SelectableViewHolder.getValueView(holder).setOnClickListener(v -> toggleSelection(item, holder, v));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectableViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Returns the same list the adapter displays, so callers can read each item's selected flag.
     */
    public List getItems() {
        return items;
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView titleView;
        private final TextView detailView;
        private final TextView labelView;
        private final TextView valueView;

        private SelectableViewHolder(@NonNull View itemView) {
            super(itemView);
            this.rowView = itemView;
            this.titleView = itemView.findViewById(R.id.itemDate);
            this.detailView = itemView.findViewById(R.id.itemDetail);
            this.labelView = itemView.findViewById(android.R.id.text1);
            this.valueView = itemView.findViewById(android.R.id.text2);
        }

        static TextView getTitleView(SelectableViewHolder holder) {
            return holder.titleView;
        }

        static TextView getLabelView(SelectableViewHolder holder) {
            return holder.labelView;
        }

        static TextView getDetailView(SelectableViewHolder holder) {
            return holder.detailView;
        }

        static TextView getValueView(SelectableViewHolder holder) {
            return holder.valueView;
        }

        static View getRowView(SelectableViewHolder holder) {
            return holder.rowView;
        }
    }

    public static class SelectableItem {
        private final String key;
        private final String suffix;
        private final String label;
        /**
         * The key is turned into the title and subtitle on every call, and nothing is cached.
         */
        private final DatePeriod formatter;
        private boolean selected;

        public SelectableItem(String key, String label, String suffix) {
            this.selected = false;
            this.formatter = new DatePeriod();
            this.key = key;
            this.suffix = suffix;
            this.label = label;
        }

        static boolean isSelectedItem(SelectableItem item) {
            return item.selected;
        }

        public String getTitle() {
            return formatter.convertDateTimeToPattern(key);
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getSuffix() {
            return suffix;
        }

        public String getSubtitle() {
            return formatter.convertDateTimeToTime(key);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
