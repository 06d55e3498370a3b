/*
 * Feeds a list of Category objects into a RecyclerView, one single-line icon row per item showing
 * title, optional comment, category icon and color tint. Taps on a row reach an optional listener
 * as a position, which the owner turns back into an id with getCategoryId. moveCategory reorders
 * rows in the backing list. The adapter keeps the caller's list reference rather than a copy, so
 * the owner sees any reordering.
 */
package finance.categories;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;

import java.util.List;

import app.core.SpinnerAdapters;

public class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller; moveCategory changes its order in place.
     */
    private final List<Category> categories;
    private OnCategoryClickListener listener;
    private final SpinnerAdapters iconLoader = new SpinnerAdapters();

    public interface OnCategoryClickListener {
        void onCategoryClick(int position);
    }

    public CategoryAdapter(List<Category> categories) {
        this.categories = categories;
    }

    void setListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CategoryHolder instances.
        bindCategory((CategoryHolder) holder, position);
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_icon_one_line, parent, false);

        return new CategoryHolder(itemView);
    }

    public void bindCategory(CategoryHolder holder, int position) {

        Category category = categories.get(position);

        // Set on every bind because recycled rows keep whatever state an earlier binding left on
        // them.
        holder.actionIcon.setVisibility(View.VISIBLE);
        holder.titleText.setText(category.getName());
        holder.subtitleText.setText(category.getComment());
        iconLoader.setCategoryIcon(holder.iconView, category.getIconId());
        holder.colorIcon.setColorFilter(category.getColor());

        // An empty comment hides the subtitle row. The else branch shows it again for a recycled
        // row that an earlier category had hidden.
        if (category.getComment().isEmpty()){
            holder.subtitleText.setVisibility(View.GONE);
        } else {
            holder.subtitleText.setVisibility(View.VISIBLE);
        }

    }

    public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleText;
        private final TextView subtitleText;
        private final ImageView iconView;
        private final ImageView colorIcon;
        private final ImageView actionIcon;

        private CategoryHolder(View view) {
            super(view);
            titleText = view.findViewById(android.R.id.text1);
            subtitleText = view.findViewById(android.R.id.text2);
            colorIcon = view.findViewById(R.id.icon_color_primary);
            iconView = view.findViewById(R.id.icon_image_view);
            actionIcon = view.findViewById(R.id.action_icon_image_view);
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // Taps before a listener is set are ignored. The reported position is the holder's
            // current adapter position, so it reflects earlier moves.
            if (listener != null) {
                listener.onCategoryClick(getAdapterPosition());
            }
        }
    }

    public void moveCategory(int fromPosition, int toPosition) {
        // The item is removed first, then inserted at the target index: moving 0 to 2 in [A, B, C]
        // gives [B, C, A]. RecyclerView is then told of the move so it can animate that row.
        categories.add(toPosition, categories.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Maps a row position back to its database id, so the position must be valid for the list's
     * current order.
     */
    public long getCategoryId(int position){
        return categories.get(position).getId();
    }
}
