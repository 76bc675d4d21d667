/*
 * Returns intro page variables from the running product's properties, supplying a stylesheet path
 * when ROOT_CSS is undefined, and returns null for group children, path resolution and for every
 * variable when no product is running.
 */
package com.lanronia.dboptimizer;

import com.lanronia.talon.core.license.ETLicenseManager;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.intro.config.IntroConfigurer;
import org.eclipse.ui.intro.config.IntroElement;

public class CustomDBOIntroConfigurer extends IntroConfigurer {

	private static final String ROOT_CSS = "ROOT_CSS";

	@Override
	public IntroElement[] getGroupChildren(String pageId, String groupId) {
		return null;
	}

	@Override
	public String getVariable(String variableName) {
		IProduct product = Platform.getProduct();
		if (product != null) {
			return getProductProperty(product, variableName);
		}
		return null;
	}

	private String getProductProperty(IProduct product, String variableName) {
		String value = product.getProperty(variableName);
		// Only a missing ROOT_CSS gets a fallback: root_xe.css when ETLicenseManager.isXE() is
		// true, otherwise root.css; a product-defined value, or any other variable, is returned as
		// is, including null.
		if(value == null && variableName.equals(ROOT_CSS)){
			if(ETLicenseManager.isXE()){
				return "../css/root_xe.css";
			}else{
				return "../css/root.css";
			}
		}else{
			//use the default for other variables
			return value;
		}
	}

	@Override
	public String resolvePath(String extensionId, String path) {
		return null;
	}

}
