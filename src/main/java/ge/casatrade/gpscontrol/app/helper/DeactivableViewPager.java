/*
 * A ViewPager whose swipe paging can be switched off. While it is disabled, touches are neither
 * intercepted nor handled, so they reach child views and swiping does not change the page.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DeactivableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public DeactivableViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is disabled the superclass is not called at all, so its drag tracking sees
        // none of these events.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
