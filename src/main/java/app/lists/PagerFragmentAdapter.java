/*
 * Supplies a ViewPager2 with two pages, each a new CategoryListFragment built from its page
 * position, 0 or 1. FragmentStateAdapter keeps the state of those fragments.
 */
package app.lists;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import finance.categories.CategoryListFragment;

public class PagerFragmentAdapter extends FragmentStateAdapter {

    public PagerFragmentAdapter(@NonNull FragmentManager fragmentManager,
                                @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return CategoryListFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // Because the count is fixed, createFragment only receives positions 0 and 1.
        return 2;
    }

}
