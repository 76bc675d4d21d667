package com.lanronia.sqlfocus.core.util;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Stand-in for the product's profiler plug-in: it logs the profile session that the command line
 * asks for and does nothing else.
 */
public class ProfileManager implements IProfileManager {

	public void profileFromCommandLine() {
		ETLogFactory.getLog(SQLFocusCorePlugin.getDefault(), ProfileManager.class).info(
				NLS.bind("Profile data source {0} for {1} into {2}", new Object[] { //$NON-NLS-1$
						argument("ds:"), argument("duration:"), argument("tofile:") })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The value of the first application argument that starts with the prefix, or null.
	 */
	public static String argument(String prefix) {
		for (String arg : Platform.getApplicationArgs()) {
			if (arg.startsWith(prefix)) {
				return arg.substring(prefix.length());
			}
		}
		return null;
	}
}
