/*
 * Runs the optimizer workbench: it chooses the initial perspective, opens files queued by the
 * open-document processor whenever the event loop idles, and starts command-line profile or tune
 * jobs after startup. For a tune run, preStartup saves the two data-source connect preferences and
 * switches them off, and postStartup runs the tuner and writes the saved values back. Those two
 * methods share the autoConnect and promptConnect fields and must run in that order.
 */
package com.lanronia.dboptimizer;

import com.lanronia.sqlfocus.core.util.IProfileManager;
import com.lanronia.sqltuner.core.utils.ITunerManager;
import com.lanronia.sqltuner.ui.SQLTunerUIPlugin;
import com.lanronia.talon.rcp.ETWorkbenchAdvisor;
import com.lanronia.talon.ui.OpenDocumentEventProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.AboutInfo;

public class SQLOptimizationWorkbenchAdvisor extends ETWorkbenchAdvisor {

	final private static String ID_PERSPECTIVE = "com.lanronia.dboptimizer.SQLOptimizationPerspective"; //$NON-NLS-1$
	private IPreferenceStore store = SQLTunerUIPlugin.getDefault()
			.getPreferenceStore();
	private boolean autoConnect;
	private boolean promptConnect;
	private OpenDocumentEventProcessor openDocProcessor;

	public SQLOptimizationWorkbenchAdvisor(Display display) {
		super();
		openDocProcessor = new OpenDocumentEventProcessor(display);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.application.WorkbenchAdvisor#eventLoopIdle(org.eclipse.
	 * swt.widgets.Display)
	 */
	@Override
	public void eventLoopIdle(Display display) {
		if (openDocProcessor != null)
			openDocProcessor.openFiles();

		super.eventLoopIdle(display);
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		String pId = null;
		// Window count minus one selects the welcome entry: before any window opens the count is
		// 0, so index is -1 and the fixed ID_PERSPECTIVE is used; with one window, index 0 reads
		// welcomeInfos[0], with the same fallback when that entry has no perspective id.
		int index = PlatformUI.getWorkbench().getWorkbenchWindowCount() - 1;
		AboutInfo[] welcomeInfos = getWelcomePerspectiveInfos();
		if (index >= 0 && welcomeInfos != null
				&& index < welcomeInfos.length) {
			pId = welcomeInfos[index].getWelcomePerspectiveId();
		}
		return pId == null ? ID_PERSPECTIVE : pId;
	}

	@Override
	public void preStartup() {
		if (isCommandLineTuning()) {
			// The values read here stay in the fields until postStartup writes them back; until
			// then both preferences are false.
			autoConnect = store
					.getBoolean("AUTO_CONNECT_DATASOURCE"); //$NON-NLS-1$
			promptConnect = store
					.getBoolean("PROMPT_ON_CONNECT_DATASOURCE"); //$NON-NLS-1$
			store.setValue("AUTO_CONNECT_DATASOURCE", false); //$NON-NLS-1$
			store.setValue("PROMPT_ON_CONNECT_DATASOURCE", false); //$NON-NLS-1$
		}
		super.preStartup();
	}

	@Override
	public void postStartup() {
		super.postStartup();
		if (isCommandLineProfiling()) {
			List<IProfileManager> list = getExtensionPoints(
					"com.lanronia.dboptimizer.sqlProfiler", //$NON-NLS-1$				
					IProfileManager.class);
			// Only the first IProfileManager found runs; with no extensions nothing is started.
			if (list.size() > 0) {
				list.get(0).profileFromCommandLine();
			}
		}
		if (isCommandLineTuning()) {
			List<ITunerManager> list = getExtensionPoints(
					"com.lanronia.dboptimizer.sqlTunerManager", ITunerManager.class); //$NON-NLS-1$
			if (list.size() > 0) {
				list.get(0).tuneFromCommandLine();
			}
			// Written back only after tuneFromCommandLine returns, so both preferences stay false
			// while it runs; if it throws, the saved values are not restored.
			store.setValue("AUTO_CONNECT_DATASOURCE", //$NON-NLS-1$
					autoConnect);
			store.setValue("PROMPT_ON_CONNECT_DATASOURCE", //$NON-NLS-1$
					promptConnect);
		}
	}

	public boolean isCommandLineProfiling() {
		boolean isProfiling = false;
		// Matches only a whole argument equal to profile, so arguments such as ds:x or profile=1
		// do not count.
		for (String arg : Platform.getApplicationArgs()) {
			if ("profile".equals(arg)) { //$NON-NLS-1$
				isProfiling = true;
				break;
			}
		}
		return isProfiling;
	}

	public boolean isCommandLineTuning() {
		boolean isTuning = false;
		for (String arg : Platform.getApplicationArgs()) {
			if ("tune".equals(arg)) { //$NON-NLS-1$
				isTuning = true;
				break;
			}
		}
		return isTuning;
	}

	/**
	 * The extension point must be declared, or ep is null. Elements whose class cannot be created
	 * are logged and skipped, and the cast is unchecked, so a wrong type fails only where the element is
	 * used.
	 */
	@SuppressWarnings("unchecked")
	private <E> List<E> getExtensionPoints(String extId,
			Class<E> clazz) {
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		IExtensionPoint ep = reg.getExtensionPoint(extId);
		IExtension[] extensions = ep.getExtensions();

		List<E> extList = Collections.synchronizedList(new ArrayList<E>());
		// Results keep registry order, extension by extension, so callers taking index 0 get the
		// first created element of the first extension.
		for (int i = 0; i < extensions.length; i++) {
			IExtension ext = extensions[i];
			IConfigurationElement[] ce = ext.getConfigurationElements();
			for (int j = 0; j < ce.length; j++) {
				try {
					extList.add((E) ce[j].createExecutableExtension("class")); //$NON-NLS-1$
				} catch (CoreException e) {
					Platform.getLog(getClass()).log(e.getStatus());
				}
			}
		}
		return extList;
	}
}
