package com.selrorel.hbwaterclean.swipemenulistview;

/**
 * Callback whose create method is handed a SwipeMenu to fill in.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
