/*
 * Feeds a ViewPager with one SlideFragment per Slide in a list it shares with the caller, and lets
 * slides be deleted or reordered in that list. After each change it makes the pager rebuild every
 * page. It also tracks the page now shown so that page's image size can be read.
 */
package com.torbelor.presentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.torbelor.model.Slide;

import java.util.List;

/**
 * Adapter used to populate editor slides
 *
 */
public class SlidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The same list object passed to the constructor; remove and move change it in place.
     */
    private List<Slide> mSlides;
    private SlideFragment slideFrag;

    public SlidePagerAdapter(FragmentManager fm, List<Slide> slides) {
        super(fm);
        mSlides = slides;
    }

    @Override
    public int getCount() {
        return mSlides.size();
    }

    @Override
    public Fragment getItem(int position) {
        return SlideFragment.newInstance(mSlides.get(position));
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Remembers the page on show so getWidth and getHeight describe the visible slide.
        slideFrag = (SlideFragment) object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every fragment as gone makes notifyDataSetChanged rebuild all pages, so
        // removed or moved slides appear in their new places.
        return POSITION_NONE;
    }

    public void remove(int position) {
        mSlides.remove(position);
        notifyDataSetChanged();
    }

    /**
     * newPosition indexes the list after the removal: slides [A,B,C] with move(0,2) become [B,C]
     * and then [B,C,A].
     */
    public void move(int originalPosition, int newPosition) {
        final Slide removed = mSlides.get(originalPosition);
        mSlides.remove(originalPosition);
        mSlides.add(newPosition, removed);
        notifyDataSetChanged();
    }
    
    /**
     * Returns 0 until a page has become primary.
     */
    public int getWidth(){
    	return slideFrag == null ? 0 : slideFrag.getWidth();
    }
    
    public int getHeight(){
    	return slideFrag == null ? 0 : slideFrag.getHeight();
    }
}
