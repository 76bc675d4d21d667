/*
 * Single-method contract; the TunerManager stub implements it by logging the requested tuning.
 */
package com.lanronia.sqltuner.core.utils;

public interface ITunerManager {
	void tuneFromCommandLine();
}
