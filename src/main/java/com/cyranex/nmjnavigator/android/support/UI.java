package com.cyranex.nmjnavigator.android.support;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * Fragment changes. The tag names both the fragment and its back stack entry; the commit runs
 * later, as commit() does.
 */
public class UI {

	public static void replaceFragment(FragmentManager fm, int containerId, Fragment fragment, boolean addToBackStack) {
		replaceFragment(fm, containerId, fragment, addToBackStack, null);
	}

	public static void replaceFragment(FragmentManager fm, int containerId, Fragment fragment, boolean addToBackStack, String tag) {
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(containerId, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commit();
	}
}
