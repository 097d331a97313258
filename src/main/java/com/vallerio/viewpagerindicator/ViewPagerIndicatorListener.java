package com.vallerio.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Adds no members; implementers satisfy ViewPager.OnPageChangeListener alone.
 */
public interface ViewPagerIndicatorListener extends ViewPager.OnPageChangeListener {
}
