/*
 * Each constructed instance replaces the static field, so getDefault returns null until one is
 * built and the most recent one afterwards.
 */
package com.lanronia.sqltuner.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The bundle's activator; its preference store saves with the bundle.
 */
public class SQLTunerUIPlugin extends AbstractUIPlugin {
	private static SQLTunerUIPlugin plugin;

	public SQLTunerUIPlugin() {
		plugin = this;
	}

	public static SQLTunerUIPlugin getDefault() {
		return plugin;
	}
}
