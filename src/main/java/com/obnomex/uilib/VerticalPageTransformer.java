/*
 * Turns a ViewPager's horizontal paging into vertical motion. For pages within one page of the
 * centre, the X translation cancels the pager's sideways shift and the Y translation moves the
 * page by the same fraction of its height. For example, at 0.5 a page moves left half its width
 * and down half its height. Pages further out get alpha 0.
 */
package com.obnomex.uilib;

import android.support.v4.view.ViewPager;
import android.view.View;

final class VerticalPageTransformer implements ViewPager.PageTransformer
{

    @Override
    public final void transformPage(View view, float position)
    {
        if(position < -1)
        { // off-screen
            view.setAlpha(0);
        }
        else if(position <= 1)
        { // [-1,1]: cancel the horizontal slide and move vertically instead
            view.setAlpha(1);
            view.setTranslationX(view.getWidth() * -position);
            view.setTranslationY(view.getHeight() * position);

        }
        else
        { // off-screen
            view.setAlpha(0);
        }
    }

    private VerticalPageTransformer(VerticalViewPager pager)
    {

    }

    VerticalPageTransformer(VerticalViewPager pager, byte b)
    {
        this(pager);

    }


}
