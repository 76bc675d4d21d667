package com.lanronia.sqltuner.core.utils;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.sqlfocus.core.util.ProfileManager;
import com.lanronia.sqltuner.ui.SQLTunerUIPlugin;

import org.eclipse.osgi.util.NLS;

/**
 * Stand-in for the product's tuner plug-in: it logs the tuning that the command line asks for and
 * does nothing else.
 */
public class TunerManager implements ITunerManager {

	public void tuneFromCommandLine() {
		ETLogFactory.getLog(SQLTunerUIPlugin.getDefault(), TunerManager.class).info(
				NLS.bind("Tune {1} on data source {0}", ProfileManager.argument("ds:"), //$NON-NLS-1$ //$NON-NLS-2$
						ProfileManager.argument("sqlfile:"))); //$NON-NLS-1$
	}
}
