/*
 * Keeps one lazily created instance in a static field; getDefault is synchronized so that racing
 * first calls create just one.
 */
package com.lanronia.sqlfocus.core;

import org.eclipse.core.runtime.Plugin;

/**
 * Created on first use within the bundle that holds it.
 */
public class SQLFocusCorePlugin extends Plugin {
	private static SQLFocusCorePlugin plugin;

	public static synchronized SQLFocusCorePlugin getDefault() {
		if (plugin == null) {
			plugin = new SQLFocusCorePlugin();
		}
		return plugin;
	}
}
