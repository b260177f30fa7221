/*
 * Measures how far a scrollable child view is scrolled, in pixels, so that a sliding panel can
 * tell whether that content sits at its edge. With isSlidingUp it returns the distance scrolled
 * from the top; otherwise it returns the distance still left before the bottom. ScrollView,
 * ListView and RecyclerView each have their own branch. Any other view, a null view, or a list
 * with no laid-out children gives 0.
 */
package com.lormerel.closet.component.slidinguppanel;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollableViewHelper {
    public ScrollableViewHelper() {}

    public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
        if (scrollableView == null) return 0;

        if (scrollableView instanceof ScrollView) {
            if (isSlidingUp) {
                return scrollableView.getScrollY();

            } else {
                ScrollView scrollView = (ScrollView) scrollableView;
                View child = scrollView.getChildAt(0);
                // This is the distance left below the viewport; for example, a child bottom of
                // 2000, a height of 800 and a scrollY of 500 give 700.
                return (child.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
            }

        } else if (scrollableView instanceof ListView && ((ListView) scrollableView).getChildCount() > 0) {
            ListView listView = (ListView) scrollableView;


            if (listView.getAdapter() == null) return 0;

            if (isSlidingUp) {
                View child = listView.getChildAt(0);
                // Estimates the offset by treating every row as tall as the first visible one; for
                // example, first position 3, row height 100 and top -40 give 3*100+40 = 340.
                return listView.getFirstVisiblePosition() * child.getHeight() - child.getTop();

            } else {
                View child = listView.getChildAt(listView.getChildCount() - 1);
                int lastVisiblePosition = listView.getLastVisiblePosition();

                // Counts the rows after the last visible one, times the last child's height, then
                // adds how far that child reaches past the list bottom. For example, 20 items,
                // last visible 9, height 100, child bottom 1030 and list bottom 1000 give 1030.
                return (listView.getAdapter().getCount() - lastVisiblePosition - 1) * child.getHeight() + (child.getBottom() - listView.getBottom());
            }

        } else if (scrollableView instanceof RecyclerView && ((RecyclerView) scrollableView).getChildCount() > 0) {
            RecyclerView recyclerView = (RecyclerView) scrollableView;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (recyclerView.getAdapter() == null) return 0;

            if (isSlidingUp) {
                View child = recyclerView.getChildAt(0);
                // Uses the same estimate as the ListView branch, but with decorated sizes, so item
                // decorations count toward each row's height.
                return recyclerView.getChildLayoutPosition(child) * layoutManager.getDecoratedMeasuredHeight(child) - layoutManager.getDecoratedTop(child);

            } else {
                View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1);

                return (recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(child) - 1) * layoutManager.getDecoratedMeasuredHeight(child) + (layoutManager.getDecoratedBottom(child) - recyclerView.getBottom());
            }

        } else {
            return 0;
        }

    }
}
