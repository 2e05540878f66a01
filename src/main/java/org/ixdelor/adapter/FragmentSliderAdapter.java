/*
 * Feeds a ViewPager from a caller-filled, ordered list of Fragments, with optional page titles
 * given as an array indexed by page. The pager reads pages through getItem and getCount, and
 * replace swaps a page in place and then notifies the pager.
 */
package org.ixdelor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentSliderAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "LauncherSliderAdapter";

    List<Fragment> fragments = null;
    private String[] tittles;
    private FragmentManager fm;

    public FragmentSliderAdapter(FragmentManager fm, ViewPager container) {

        super(fm);
        this.fm = fm;

        fragments = new ArrayList<>();
    }

    public FragmentSliderAdapter(FragmentManager fm, ViewPager container, String[] tittles) {

        super(fm);
        this.fm = fm;

        fragments = new ArrayList<>();
        this.tittles = tittles;
    }

    /**
     * Appends without calling notifyDataSetChanged.
     */
    public void addFragment(Fragment fragment){
        fragments.add(fragment);
    }

    public void replace(int posicion,Fragment fr){
        fragments.set(posicion, fr);
        notifyDataSetChanged();
    }

    /**
     * Each fragment is removed in its own committed transaction; the fragments list keeps its
     * entries, so getCount is unchanged.
     */
    public void removeAll(){
        for (Fragment f : fragments) { // Eliminando
            fm.beginTransaction().remove(f).commit();
        }
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without titles every page title is null; with titles the array must have at least as
        // many entries as there are pages.
        return tittles!=null ? tittles[position] : null;
    }



}
