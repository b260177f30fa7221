package com.lormerel.closet.shopv2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Shop의 Detailview Image 를 정사각형 높이로 표시하기 위한 ViewPager
 *
 */
public class CustomImageViewPager extends ViewPager {
    public CustomImageViewPager(Context context) {
        super(context);
    }

    public CustomImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * 높이 측정에도 넓이 측정값을 사용하여 정사각형으로 표시
     * */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height spec too, so the height always equals the
        // measured width and the pager is square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
