/*
 * Stand-in for com.sliding.menu, an in-house side-menu library that no registry serves: the
 * company screen's hook, called when the menu is about to open over it.
 */
package com.sliding.menu;

public interface CompanyMenuListener {
	void onCompanyMenu();
}
