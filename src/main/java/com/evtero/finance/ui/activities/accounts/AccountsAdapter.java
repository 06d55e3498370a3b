/*
 * Shows a list of Account objects in a RecyclerView, one card per item, and reports taps back as
 * adapter positions. The adapter keeps the list it was given, so moveItem reorders that same list
 * and getAccountId then reads ids in the new order. Each bind sets the title and subtitle, picks
 * the state icon and tint from the cash type, and hides the subtitle only for an empty, non-null
 * string. Clicks go to the listener passed to setListener; until one is set, taps do nothing.
 */
package com.evtero.finance.ui.activities.accounts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;

import java.util.List;

import model.Account;

public class AccountsAdapter extends RecyclerView.Adapter {

    /**
     * Stored as passed in, not copied, so moveItem also reorders the caller's list; getItemCount
     * treats a null list as empty.
     */
    private final List items;

    /**
     * Null until setListener is called, which onClick checks before each call.
     */
    private ItemClickListener listener;

    public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView cashTypeIcon;
        private final ImageView stateIcon;
        private final ImageView archiveIcon;

        /**
         * Looks up the card's child views once so each bind reuses them, and makes the whole card
         * the click target.
         */
        private AccountViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.item_subtitle);
            cashTypeIcon = (ImageView) itemView.findViewById(R.id.currencyStateIcon);
            stateIcon = (ImageView) itemView.findViewById(R.id.cashStateIcon);
            archiveIcon = (ImageView) itemView.findViewById(R.id.archivedStateIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition gives the item's current position, which already reflects any
                // moveItem calls; while a layout is pending it can be RecyclerView.NO_POSITION
                // (-1), and that value is passed on as is.
                listener.onItemClick(getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Remove-then-insert shifts the items in between by one; for example, moving 0 to 2 in [A, B,
     * C] gives [B, C, A]. notifyItemMoved lets the RecyclerView animate the single move instead of
     * rebinding every row.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final Account model = (Account) this.items.remove(fromPosition);
        this.items.add(toPosition, model);

        notifyItemMoved(fromPosition, toPosition);
    }

    public AccountsAdapter(List data) {
        this.items = data;
    }

    void setListener(ItemClickListener callback) {
        listener = callback;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_card_item, parent, false);
        return new AccountViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAccount((AccountViewHolder) holder, position);
    }

    public void bindAccount(AccountViewHolder holder, int position) {
        Account item = (Account) this.items.get(position);
        holder.archiveIcon.setVisibility(View.VISIBLE);

        holder.titleView.setText(item.getTitle());
        holder.subtitleView.setText(item.getSubtitle());
        int cashType = item.getCashType();
        // Cash type 0 gets ic_rub and the expense tint; any other value gets ic_neutral and the
        // income tint.
        if(cashType == 0) {
            holder.stateIcon.setImageResource(R.drawable.ic_rub);
            holder.cashTypeIcon.setColorFilter(ContextCompat.getColor(holder.cashTypeIcon.getContext(), R.color.expenseColor));
        } else {
            holder.stateIcon.setImageResource(R.drawable.ic_neutral);
            holder.cashTypeIcon.setColorFilter(ContextCompat.getColor(holder.cashTypeIcon.getContext(), R.color.incomeColor));
        }

        // Both branches set visibility because holders are recycled; a null subtitle still leaves
        // the view visible.
        if(item.getSubtitle() != null && item.getSubtitle().isEmpty()) {
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
    }

    public long getAccountId(int position) {
        return ((Account) items.get(position)).getId();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

}
