/*
 * Perspective factory whose createInitialLayout adds nothing, so the page keeps only the default
 * layout.
 */
package com.lanronia.dboptimizer;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Holds the editor area, where opened documents show.
 */
public class SQLOptimizationPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
	}
}
