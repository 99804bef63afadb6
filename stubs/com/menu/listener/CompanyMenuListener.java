/*
 * Stand-in for com.menu.listener, part of the in-house side-menu library that no registry serves:
 * the company screen implements onCompanyMenuSelected, which the menu's onCompanyMenu calls.
 */
package com.menu.listener;

public interface CompanyMenuListener extends com.sliding.menu.CompanyMenuListener {
	void onCompanyMenuSelected();

	@Override
	default void onCompanyMenu() {
		onCompanyMenuSelected();
	}
}
