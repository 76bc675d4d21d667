/*
 * Single-method contract; the ProfileManager stub implements it by logging the requested session.
 */
package com.lanronia.sqlfocus.core.util;

public interface IProfileManager {
	void profileFromCommandLine();
}
