package com.lanronia.talon.core.license;

/**
 * Stand-in for the product's licence manager: no licence is ever XE.
 */
public class ETLicenseManager {

	public static boolean isXE() {
		return false;
	}
}
