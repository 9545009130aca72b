/*
 * Serves a fixed set of fragments to a ViewPager: a position returns the fragment and the title at
 * the same index, and the fragment count sets the number of pages. The titles array therefore
 * needs at least as many entries as the fragments array, or a title lookup goes out of range.
 */
package com.lanvevo.kanic.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of a home screen: tab titles and fragments paired by index.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final String[] tabs;
    private final Fragment[] fragments;

    public SectionsPagerAdapter(Context context, FragmentManager fm, String[] tabs, Fragment[] fragments) {
        super(fm);
        this.tabs = tabs;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
