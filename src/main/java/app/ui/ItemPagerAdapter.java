/*
 * Hands a FragmentPagerAdapter one new ItemFragment per Item and stores each fragment at its page
 * index in a parallel array. onPageSelected walks that array and marks the selected page active
 * and every other stored page inactive. The page count is the item array's length, and titles
 * count from one, so position 0 is titled "OBJECT 1".
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ItemPagerAdapter extends FragmentPagerAdapter {

    public ItemFragment fragments[];
    public Item[] itemsModels;

    public ItemPagerAdapter(FragmentManager fm, Item[] itemModels) {
        super(fm);

        this.itemsModels = itemModels;
        // Slots stay null until getItem fills them, which is why onPageSelected skips nulls.
        this.fragments = new ItemFragment[itemModels.length];
    }

    @Override
    public int getCount() {
        return this.itemsModels.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }

    /**
     * Called if new page is selected.
     * <p>
     * Tells each created {@link ItemFragment} whether it is the selected one.
     *
     * @param selectedPosition
     *            the selected page
     */
    public void onPageSelected(int selectedPosition) {
        for (int i = 0; i < this.fragments.length; i++) {

            if (fragments[i] != null) {
                fragments[i].setActive(i == selectedPosition);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {

        ItemFragment fragment = new ItemFragment();
        fragment.setItem(itemsModels[position]);

        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);

        // A second call for the same position overwrites the slot, so the array holds the latest
        // fragment for each page.
        this.fragments[position] = fragment;
        return fragment;
    }
}
