/*
 * Pager adapter that serves a fixed list of fragments by position. Only the page on screen is
 * resumed, so with BaseDjmFragment a page's lazyLoad runs when it is first shown. destroyItem is
 * empty, so pages that scroll away are never removed.
 */
package com.dj.djmhome.base;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class BaseDjmMainPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> fragments;


    /**
     * The list is kept by reference, and getCount reads its size on each call.
     */
    public BaseDjmMainPagerAdapter(@NonNull FragmentManager fm,ArrayList<Fragment> fragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments=fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // 不销毁页面，保留已创建的 Fragment
    }
}
