/*
 * Builds a Commons Logging log named by the plug-in bundle's symbolic name, a slash, then the
 * class's full name.
 */
package com.lanronia.common.datasource.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Plugin;

public class ETLogFactory {

	/**
	 * The log is named after the plug-in's bundle and the class.
	 */
	public static Log getLog(Plugin plugin, Class<?> clazz) {
		return LogFactory.getLog(plugin.getBundle().getSymbolicName() + '/' + clazz.getName());
	}
}
