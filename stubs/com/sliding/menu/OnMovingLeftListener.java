/*
 * Stand-in for com.sliding.menu, an in-house side-menu library that no registry serves: told when
 * a swipe to the left opens the right-hand menu.
 */
package com.sliding.menu;

public interface OnMovingLeftListener {
	void onMovingLeft();
}
