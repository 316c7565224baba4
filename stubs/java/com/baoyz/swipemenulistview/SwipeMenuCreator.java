// Stand-in for the SwipeMenuListView library (com.baoyz.swipemenulistview), written for this
// project from its callers (RepayListFragment).
package com.baoyz.swipemenulistview;

/** Fills the menu of one row; called once for each row view the list creates. */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
