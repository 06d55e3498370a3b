/*
 * Shows Person rows in a RecyclerView and reports taps to an OnItemClickListener by adapter
 * position. It keeps the caller's list instance, so refills and moves made on that list are what
 * it shows.
 */
package com.evtero.finance.ui.activities.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;

import java.util.List;

import model.Person;

public class PersonsAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, not copied; movePerson reorders this list only in memory.
     */
    private final List<Person> persons;
    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    void setClickListener(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }


    public class PersonViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final TextView nameView;
        private final TextView fullNameView;
        private final ImageView iconView;

        private PersonViewHolder(View v) {
            super(v);
            this.nameView = v.findViewById(R.id.rv_person_name);
            this.fullNameView = v.findViewById(R.id.rv_person_full_name);
            this.iconView = v.findViewById(R.id.rv_person_icon);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored; otherwise the holder's current adapter
            // position is passed on.
            if (clickListener != null) {
                clickListener.onItemClick(this.getAdapterPosition());
            }
        }

    }

    public void bindPerson(PersonViewHolder holder, int personPosition) {
        Person person = persons.get(personPosition);

        holder.iconView.setVisibility(View.VISIBLE);

        holder.nameView.setText(person.getName());

        holder.fullNameView.setText(person.getFullName());
        // An empty full name hides its row entirely. Visibility is set in both branches because
        // recycled holders keep their previous state.
        final boolean empty = person.getFullName().isEmpty();
        final View fullNameView = holder.fullNameView;
        if(empty) {
            fullNameView.setVisibility(View.GONE);
        } else fullNameView.setVisibility(View.VISIBLE);


    }
    /**
     * Removing before inserting means toPosition refers to the list after removal; the change is
     * not saved to the database.
     */
    public void movePerson(int fromPosition, int toPosition) {
        Person person = persons.get(fromPosition);
        persons.remove(fromPosition);
        persons.add(toPosition, person);
        // Notify the adapter that an item has moved from `fromPosition` to `toPosition`
        notifyItemMoved(fromPosition, toPosition);
    }

    public PersonsAdapter(List persons) {
        this.persons = persons;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return persons == null ? 0 : persons.size();
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.persons_item, parent, false);
        return new PersonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPerson((PersonViewHolder) holder, position);
    }

    /**
     * Maps a position back to the row id used as the "person_ID" extra.
     */
    public long getPersonId(int i) {

        return persons.get(i).getId();
    }
}
