/*
 * Workbench advisor that adds nothing to the IDE workbench advisor it extends.
 */
package com.lanronia.talon.rcp;

import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;

public class ETWorkbenchAdvisor extends IDEWorkbenchAdvisor {
}
