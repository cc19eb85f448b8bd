/*
 * Empty class with no fields or methods.
 */
package com.selrorel.hbwaterclean.swipemenulistview;

public class SwipeMenu {
}
