/*
 * Shows a list of ExpandableItem rows as cards whose layout, content and click behaviour depend on
 * each item's view type and on its shown and expanded flags. getItemViewType hands the item's type
 * to onCreateViewHolder, which picks the narrow or target layout, stores the Context and reads the
 * saved view mode. bindItem relies on the Context and view mode, so it works only after at least
 * one view holder has been created. Binding fills the fields the type uses and collapses rows that
 * are neither shown nor expanded. It then wires the card either to toggleExpanded or to the item's
 * own click listener.
 */
package app.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.evtero.finance.support.customViews.NonScrollListView;

import java.util.List;

public class ExpandableItemAdapter extends RecyclerView.Adapter {

    /**
     * This is a raw list holding ExpandableItem objects. Every lookup casts, so an element of any
     * other type fails with ClassCastException when it is bound.
     */
    private final List items;
    private Context context;
    /**
     * The view mode comes from the "mainView" preference and is 0 if unset. Modes 1 and 3 add a
     * hint to narrow cards.
     */
    private int viewMode;

    public ExpandableItemAdapter(List items) {
        this.items = items;
    }

    /**
     * Flips the item's expanded flag when its card is tapped and updates only this row's toggle
     * text and background. Both are chosen from the state before the flip: an expanded row gets
     * "-" and the gray color, then becomes collapsed. A row without an itemToggle view is left as
     * it is, flag included.
     */
    private void toggleExpanded(ExpandableViewHolder holder, ExpandableItem item, View v) {
        TextView toggleView = holder.itemView.findViewById(R.id.itemToggle);
        if (toggleView == null) return;

        boolean isExpanded = item.isExpanded();

        if (isExpanded) {
            toggleView.setText("-");
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ultralight_toggle));
        } else {
            toggleView.setText("+");
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light_toggle));
        }

        item.setExpanded(!isExpanded);
    }

    @NonNull
    @Override
    public ExpandableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemType) {
        View itemView;
        // Types 100 to 104 share the narrow card layout, and every other type, 105 included, uses
        // the target layout. Holder fields whose ids are missing from the chosen layout are
        // therefore null.
        if (itemType == 100 || itemType == 101 || itemType == 102 || itemType == 103 || itemType == 104) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_view_narrow, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_target, parent, false);
        }
        context = itemView.getContext();
        // The preference is read into the shared field each time a view holder is created. A
        // changed value affects every bind after the next creation.
        SharedPreferences myPrefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);
        this.viewMode = myPrefs.getInt("mainView", 0);

        return new ExpandableViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((ExpandableViewHolder) holder, position);
    }

    public void bindItem(ExpandableViewHolder holder, int position) {
        ExpandableItem item = (ExpandableItem) items.get(position);
        int type = item.getViewType();
        boolean shown = item.isShown();

        holder.getTitleView().setTextColor(item.getColor());

        if (type == 100 || type == 101 || type == 102 || type == 103 || type == 104) {
            holder.getTitleView().setText(item.getTitle());
            holder.getSubtitleView().setText(item.getSubtitle());
            holder.getSummaryView().setText(item.getSummary());
            holder.getFooterView().setText(item.getFooter());
            holder.getCaptionView().setText(item.getCaption());
            holder.getStripeTop().setBackgroundColor(item.getSecondaryColor());
            holder.getStripeMiddle().setBackgroundColor(item.getSecondaryColor());
            holder.getStripeBottom().setBackgroundColor(item.getSecondaryColor());
            // Setting a background drawable can replace the view's padding with the drawable's
            // own. The current top padding is therefore saved first and then applied to all four
            // sides: with a top padding of 8px, the container ends up with 8px on each side.
            int padding = holder.getContainer().getPaddingTop();
            holder.getContainer().setBackground(item.getBackground());
            holder.getContainer().setPadding(padding, padding, padding, padding);
            // In modes other than 1 and 3, the hint view's text is not touched here.
            if (viewMode == 1 || viewMode == 3) {
                holder.getHintView().setText(R.string.item_hint);
            }
        }

        if (type == 105) {
            holder.getTitleView().setText(item.getTitle());
            holder.getSummaryView().setTextColor(item.getSecondaryColor());
            holder.getSummaryView().setText(item.getSummary());
            // This step is skipped when the inflated layout has no listTransactions view or the
            // item has no nested list.
            if (holder.getNestedListView() != null) {
                if (item.getNestedList() != null) {
                    holder.getNestedListView().setAdapter(item.getNestedList().getAdapter());
                    holder.getNestedListView().setOnItemClickListener(item.getNestedList().getOnItemClickListener());
                    holder.getNestedListView().setVisibility(item.getNestedList().getVisibility());
                }
            }
        }

        boolean expanded = item.isExpanded();

        // A row is hidden only when neither flag is set. Besides being GONE, it gets zero-height
        // layout params so it takes no space in the list. A row with either flag set gets full
        // width and wrap-content height.
        if (!expanded && !shown) {
            holder.itemView.setVisibility(View.GONE);
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ultralight_toggle));
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    0);
            holder.itemView.setLayoutParams(layoutParams);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light_toggle));
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);
            holder.itemView.setLayoutParams(layoutParams);
        }
        // Shown rows are expandable, and tapping the card toggles the item. Rows that are not
        // shown pass taps to the item's own listener, which may be null.
        if (shown) {
            holder.getCard().setOnClickListener(v -> toggleExpanded(holder, item, v));
            TextView toggle = holder.getToggleView();
            View root = holder.itemView;
            if (expanded) {
                root.setBackgroundColor(ContextCompat.getColor(context, R.color.red_light_toggle));
                // For type 105, binding stops after the background is set. The toggle view's text
                // and visibility are left as they were.
                if (type == 105) {
                    return;
                }
                toggle.setText("+");
            } else {
                root.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ultralight_toggle));
                if (type == 105) {
                    return;
                }
                toggle.setText("-");
            }
            holder.getToggleView().setVisibility(View.VISIBLE);
        } else {
            holder.getCard().setOnClickListener(item.getClickListener());
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here arrives as itemType in onCreateViewHolder, which is how the
        // layout choice follows each item's type.
        return ((ExpandableItem) items.get(position)).getViewType();
    }

    /**
     * Looks up every view the two layouts can contain. findViewById returns null for ids absent
     * from the inflated layout, so which getters return a view depends on the row's type.
     */
    public static class ExpandableViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView summaryView;
        private final TextView footerView;
        private final TextView captionView;
        private final View stripeTop;
        private final View stripeMiddle;
        private final View stripeBottom;
        private final LinearLayout container;
        private final TextView hintView;
        private final NonScrollListView nestedListView;
        private final TextView toggleView;

        private ExpandableViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardItem);
            titleView = itemView.findViewById(R.id.itemTitle);
            subtitleView = itemView.findViewById(R.id.itemSubtitle);
            summaryView = itemView.findViewById(R.id.itemSummary);
            footerView = itemView.findViewById(R.id.itemFooter);
            captionView = itemView.findViewById(R.id.itemCaption);
            stripeTop = itemView.findViewById(R.id.stripeTop);
            stripeMiddle = itemView.findViewById(R.id.stripeMiddle);
            stripeBottom = itemView.findViewById(R.id.stripeBottom);
            container = itemView.findViewById(R.id.itemContainer);
            hintView = itemView.findViewById(R.id.itemHint);
            nestedListView = itemView.findViewById(R.id.listTransactions);
            toggleView = itemView.findViewById(R.id.itemToggle);
        }

        CardView getCard() {
            return card;
        }

        LinearLayout getContainer() {
            return container;
        }

        NonScrollListView getNestedListView() {
            return nestedListView;
        }

        View getStripeTop() {
            return stripeTop;
        }

        View getStripeMiddle() {
            return stripeMiddle;
        }

        View getStripeBottom() {
            return stripeBottom;
        }

        TextView getSubtitleView() {
            return subtitleView;
        }

        TextView getSummaryView() {
            return summaryView;
        }

        TextView getCaptionView() {
            return captionView;
        }

        TextView getFooterView() {
            return footerView;
        }

        TextView getTitleView() {
            return titleView;
        }

        TextView getToggleView() {
            return toggleView;
        }

        TextView getHintView() {
            return hintView;
        }
    }
}
