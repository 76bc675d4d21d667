package com.lanronia.dboptimizer;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.sqlfocus.core.SQLFocusCorePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.ChooseWorkspaceData;
import org.eclipse.ui.internal.ide.ChooseWorkspaceDialog;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.StatusUtil;

/**
 * This class controls the initialization and lifecycle of the application
 */
public class ETOptimizerApplication implements IApplication,
		IExecutableExtension {
	private Log log;
	public static final String METADATA_FOLDER = ".metadata"; //$NON-NLS-1$
	private static final String VERSION_FILENAME = "version.ini"; //$NON-NLS-1$
	private static final String WORKSPACE_VERSION_KEY = "org.eclipse.core.runtime"; //$NON-NLS-1$
	private static final String WORKSPACE_VERSION_VALUE = "1"; //$NON-NLS-1$
	private static final String PROP_EXIT_CODE = "eclipse.exitcode"; //$NON-NLS-1$
	private static final String FILE_SEPARATOR = System.getProperty("file.separator"); //$NON-NLS-1$
	private static final String IDERA = "IDERA"; //$NON-NLS-1$

	protected Display createDisplay() {
		return PlatformUI.createDisplay();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.IExecutableExtension#setInitializationData(org
	 * .eclipse.core.runtime.IConfigurationElement, java.lang.String,
	 * java.lang.Object)
	 */
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) {
		// no storage needed at this level
	}

	/**
	 * Returned instead of EXIT_RESTART only when the eclipse.exitcode system property holds this
	 * same value.
	 */
	private static final Integer EXIT_RELAUNCH = 24;

	/**
	 * The application entry point
	 * 
	 * @return the result of running the application
	 */
	public Object start(IApplicationContext context) throws Exception {
		// Disposed in the outer finally on every path, including the early exits below.
		Display display = createDisplay();
		try {
			// Create the shell
			Shell shell = new Shell(display, SWT.ON_TOP);
			try {
				// Check the instance location and configure if necessary
				if (checkInstanceLocation(shell) == false) {
					Platform.endSplash();
					return EXIT_OK;
				}
				// May end the JVM before the workbench is created.
				checkArgumentsForHelp();
				int returnCode = PlatformUI.createAndRunWorkbench(display,
						new SQLOptimizationWorkbenchAdvisor(display));
				// Only a restart request reaches the relaunch check below.
				if (returnCode != PlatformUI.RETURN_RESTART) {
					return EXIT_OK;
				}
			} finally {
				if (shell != null)
					shell.dispose();
			}

			// relaunch event to restart IDE
			Integer property = Integer.getInteger(PROP_EXIT_CODE);
			if (EXIT_RELAUNCH.equals(property)) {
				return EXIT_RELAUNCH;
			}

			return EXIT_RESTART;
		} finally {
			if (display != null) {
				display.dispose();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null) {
			return;
		}
		final Display display = workbench.getDisplay();
		// Runs on the UI thread; the disposed check stops close from running once the display is
		// gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}

	/**
	 * In profile mode this logs and ends the JVM with status 0, so the dialog code after each call
	 * never runs there. Otherwise it does nothing.
	 */
	private void ifProfilingExitConsoleWithMessage(String message) {
		if (isCommandLineProfiling()) {
			log(message);
			System.exit(0);
		}
	}

	/**
	 * Each argument must equal "?" or "help" exactly. Usage goes to the error log and the JVM
	 * exits with status 0.
	 */
	private void checkArgumentsForHelp() {
		for (String arg : Platform.getApplicationArgs()) {
			if ("?".equals(arg) || "help".equals(arg)) {
				log("dboptimizer.exe profile ds:<data source> duration:<profile session duration> tofile:<profile session save file.oar>");
				log("dboptimizer.exe tune ds:<data source> sqlfile:<path to sql file>");
				System.exit(0);
			}
		}
	}

	/**
	 * The logger is created on first use.
	 */
	private void log(String message) {
		if (log == null) {
			this.log = ETLogFactory.getLog(SQLFocusCorePlugin.getDefault(),
					ETOptimizerApplication.class);
		}
		log.error(message);
	}

	/**
	 * Matches only a whole argument equal to "profile".
	 */
	private boolean isCommandLineProfiling() {
		boolean isProfiling = false;
		for (String arg : Platform.getApplicationArgs()) {
			if ("profile".equals(arg)) {
				isProfiling = true;
				break;
			}
		}
		return isProfiling;
	}

	/**
	 * check whether the default directory is valid, if it is, return true,
	 * otherwise false.
	 * 
	 * @param fileName
	 *            - directory path that we need to check
	 * @return true - the directory is valid, otherwise false.
	 */

	private boolean isDirectoryValid(String fileName) {
		// Surrounding whitespace is ignored; an existing plain file is not a valid directory.
		File file = new File(fileName.trim());
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * Method generate the workspace path based on product name
	 * 
	 * @return path of workspace
	 */

	private String getInstanceLocationDefault(String value) {
		StringBuilder endInstanceLocation = new StringBuilder(IDERA);
		endInstanceLocation.append(FILE_SEPARATOR);
		endInstanceLocation.append(value);
		endInstanceLocation.append(FILE_SEPARATOR);
		endInstanceLocation.append("workspace"); //$NON-NLS-1$
		StringBuilder instanceLocation = new StringBuilder(System.getenv("APPDATA") //$NON-NLS-1$
				.trim());
		instanceLocation.append(FILE_SEPARATOR);
		instanceLocation.append(endInstanceLocation);
		return instanceLocation.toString();
	}

	/**
	 * Open a workspace selection dialog on the argument shell, populating the
	 * argument data with the user's selection. Perform first level validation
	 * on the selection by comparing the version information.
	 * 
	 * @param shell
	 * @param launchData
	 * @param suppressAskEveryTime
	 *            true if the ask-every-time boolean is to be ignored.
	 * @return the return code
	 */
	private URL promptForWorkspace(Shell shell, ChooseWorkspaceData launchData,
			boolean suppressAskEveryTime) {
		URL url = null;
		String instancePath = null;
		boolean validWs = false;
		do {
			instancePath = null;
			// Profile mode shows no dialog and uses the most recent workspace; with none recorded
			// the path stays null and counts as cancel.
			if (!isCommandLineProfiling()) {
				ChooseWorkspaceDialog dialog = new ChooseWorkspaceDialog(null,
						launchData, false, true);
				dialog.prompt(suppressAskEveryTime);
				instancePath = launchData.getSelection();
			} else {
				if (launchData.getRecentWorkspaces().length > 0) {
					instancePath = launchData.getRecentWorkspaces()[0];
				}
			}
			if (instancePath == null) {
				// canceled
				return null;
			}

			// the dialog is not forced on future runs.
			suppressAskEveryTime = true;

			// keep prompting while the selected workspace fails validation
			if (instancePath.length() <= 0) {
				ifProfilingExitConsoleWithMessage(IDEWorkbenchMessages.IDEApplication_workspaceInvalidMessage);
				MessageDialog
						.openError(
								shell,
								IDEWorkbenchMessages.IDEApplication_workspaceEmptyTitle,
								IDEWorkbenchMessages.IDEApplication_workspaceEmptyMessage);
			} else {
				// non-empty entry
				File workspaceDirectory = new File(instancePath);
				// A missing directory is created with its parents; if that fails validWs stays
				// false.
				validWs = workspaceDirectory.exists();
				if (!validWs) {
					validWs = workspaceDirectory.mkdirs();
				}

				if (validWs) {
					try {
						// Example: "C:\ws" becomes file:C:/ws.
						url = new URL(
								"file", null, workspaceDirectory.getAbsolutePath().replace(File.separatorChar, '/')); //$NON-NLS-1$
					} catch (MalformedURLException e) {
						ifProfilingExitConsoleWithMessage(IDEWorkbenchMessages.IDEApplication_workspaceInvalidMessage);
						MessageDialog
								.openError(
										shell,
										IDEWorkbenchMessages.IDEApplication_workspaceInvalidTitle,
										IDEWorkbenchMessages.IDEApplication_workspaceInvalidMessage);
					}
				} else {
					ifProfilingExitConsoleWithMessage(IDEWorkbenchMessages.IDEApplication_workspaceInvalidMessage);
					MessageDialog
							.openError(
									shell,
									IDEWorkbenchMessages.IDEApplication_workspaceInvalidTitle,
									IDEWorkbenchMessages.IDEApplication_workspaceInvalidMessage);
				}
			}
		} while (!validWs || !checkValidWorkspace(shell, url));
		return url;
	}

	/**
	 * Returns true only after the instance location is locked or set and the version file written.
	 */
	private boolean checkInstanceLocation(Shell shell) {
		Location instanceLoc = Platform.getInstanceLocation();
		if (instanceLoc == null) {
			ifProfilingExitConsoleWithMessage("Location problem");
			MessageDialog.openError(shell,
					"",
					"");
			return false;
		}
		// A location given with -data is validated and locked directly without a dialog.
		if (instanceLoc.isSet()) {
			// if an instance location was explicitly specified the configuration
			// should have
			// already been serialized so just return
			if (!checkValidWorkspace(shell, instanceLoc.getURL())) {
				ifProfilingExitConsoleWithMessage("workspace not valid");
				return false;
			}
			// at this point its valid, so try to lock it and update the
			// metadata version information if successful
			try {
				// False means the workspace is already locked, typically by another running
				// instance.
				if (instanceLoc.lock()) {
					writeWorkspaceVersion();
					return true;
				}
				// we failed to lock the workspace.
				// Show error dialog and
				// exit, if profiling
				ifProfilingExitConsoleWithMessage("Workpace version not valid");
				MessageDialog.openError(
						shell,
						"",
						"");
				return false;
			} catch (IOException e) {
				String message = "Could not obtain lock for workspace location";
				ifProfilingExitConsoleWithMessage(message);
				IDEWorkbenchPlugin.log(
						message,
						e);
				MessageDialog
						.openError(
								shell,
								"",
								e.getMessage());
				return false;
			}
		}

		// -data not specified so prompt
		String property = "%property.defaultworkspace"; //$NON-NLS-1$

		// getResourceString hands back the key itself when no value is defined, so both that and
		// null fall back to "powersql". The product must be non-null here.
		String value = Platform.getResourceString(Platform
				.getProduct().getDefiningBundle(), property);

		if (value == null || property.equals(value)) {
			value = "powersql"; //$NON-NLS-1$
		}
		ChooseWorkspaceData launchData = new ChooseWorkspaceData(
				getInstanceLocationDefault(value));

		// The first prompt honours the ask-every-time setting; later prompts always show the
		// dialog.
		boolean force = false;
		while (true) {
			URL url = promptForWorkspace(shell, launchData, force);
			if (url == null) {
				ifProfilingExitConsoleWithMessage(IDEWorkbenchMessages.IDEApplication_workspaceEmptyTitle);
				return false; // return "cancel"
			}
			force = true;
			// try to lock the newly selected workspace
			try {
				// Setting the URL also locks it; false means the workspace is in use, so the error
				// below is shown and the loop prompts again.
				if (instanceLoc.setURL(url, true)) {
					// The selection joins the recent list only after the lock succeeds.
					launchData.writePersistedData();
					writeWorkspaceVersion();
					return true;
				}
			} catch (IllegalStateException e) {
				ifProfilingExitConsoleWithMessage(IDEWorkbenchMessages.IDEApplication_workspaceCannotBeSetMessage);
				MessageDialog
						.openError(
								shell,
								IDEWorkbenchMessages.IDEApplication_workspaceCannotBeSetTitle,
								IDEWorkbenchMessages.IDEApplication_workspaceCannotBeSetMessage);
				return false;
			}

			ifProfilingExitConsoleWithMessage(IDEWorkbenchMessages.IDEApplication_workspaceInUseMessage);
			MessageDialog
					.openError(
							shell,
							IDEWorkbenchMessages.IDEApplication_workspaceInUseTitle,
							IDEWorkbenchMessages.IDEApplication_workspaceInUseMessage);
		}
	}

	/**
	 * Return true if the argument directory is ok to use as a workspace and
	 * false otherwise.
	 * 
	 * @param workspaceUrl
	 * 
	 * @return true 
	 */
	private boolean checkValidWorkspace(Shell shell, URL workspaceUrl) {
		// a null url is not a valid workspace
		if (workspaceUrl == null)
			return false;

		String version = readWorkspaceVersion(workspaceUrl);

		// if the version could not be read, then there is not any existing
		// workspace data in the specified directory, so return valid
		if (version == null)
			return true;

		// Both values must be integers, or parseInt throws NumberFormatException.
		int ideVersionNumber = Integer.parseInt(WORKSPACE_VERSION_VALUE);
		int workspaceVersionNumber = Integer.parseInt(version);

		// equality test is required since any version difference (newer
		// or older) result in workspace incompatibility.
		if (workspaceVersionNumber == ideVersionNumber)
			return true;

		// Any mismatch, older or newer, shows the same warning; OK accepts the workspace.
		if (!isCommandLineProfiling()) {
			String title = IDEWorkbenchMessages.IDEApplication_versionTitle_newerWorkspace;
			String message = NLS
					.bind(IDEWorkbenchMessages.IDEApplication_versionMessage_newerWorkspace,
							workspaceUrl.getFile());
			MessageBox mbox = new MessageBox(shell, SWT.OK | SWT.CANCEL
					| SWT.ICON_WARNING | SWT.APPLICATION_MODAL);
			mbox.setText(title);
			mbox.setMessage(message);
			if (mbox.open() == SWT.OK) {
				return true;
			}
			return false;
		}
		// Reached only in profile mode, so this is true and a mismatched workspace is accepted
		// without asking.
		return isCommandLineProfiling();
	}

	/**
	 * Look at the argument URL for the workspace's version information. Return
	 * that version if found and null otherwise.
	 */
	private static String readWorkspaceVersion(URL workspace) {
		// Nothing is created here, so a workspace without .metadata or version.ini reads as fresh
		// and is accepted.
		File versionFile = getVersionFile(workspace, false);
		if (versionFile == null || !versionFile.exists())
			return null;

		try {
			// The version file follows the Java properties format,
			// so Properties is used to read it.
			Properties props = new Properties();
			FileInputStream is = new FileInputStream(versionFile);
			try {
				props.load(is);
			} finally {
				is.close();
			}
			// Null when the file lacks the key, which also counts as a fresh workspace.
			return props.getProperty(WORKSPACE_VERSION_KEY);

		} catch (IOException e) {
			IDEWorkbenchPlugin
					.log("Could not read version file", //$NON-NLS-1$
							new Status(
									IStatus.ERROR,
									"org.eclipse.ui.ide", //$NON-NLS-1$
									IStatus.ERROR,
									e.getMessage() == null ? "" : e.getMessage(), e)); //$NON-NLS-1$			
		}
		return null;
	}

	// Write out a version file for the workspace indicating the version
	// of the IDE that is using the workspace. This version number is used
	// to detect when the IDE is launched with an older version of the IDE
	// than what created the workspace.
	private static void writeWorkspaceVersion() {
		Location instanceLoc = Platform.getInstanceLocation();
		// Nothing is written for an absent or read-only location.
		if (instanceLoc == null || instanceLoc.isReadOnly()) {
			return;
		}

		File versionFile = getVersionFile(instanceLoc.getURL(), true);
		if (versionFile == null)
			return;

		OutputStream output = null;
		try {
			// The whole file becomes "org.eclipse.core.runtime=1" with no trailing newline,
			// replacing previous content.
			String versionLine = WORKSPACE_VERSION_KEY + '='
					+ WORKSPACE_VERSION_VALUE;
						
			output = new FileOutputStream(versionFile);
			output.write(versionLine.getBytes("UTF-8")); //$NON-NLS-1$
			
		} catch (IOException e) {
			IDEWorkbenchPlugin.log("Could not write version file", //$NON-NLS-1$
					StatusUtil.newStatus(IStatus.ERROR, e.getMessage(), e));
		}
		finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				//do nothing
			}
		}
	}

	/**
	 * Return the File object that represents the workspace directory's version
	 * information. If create is true, create the .metadata folder if it doesn't
	 * exist. Return the result File object. If create is specified but metadata
	 * could not be created, return null.
	 */
	private static File getVersionFile(URL workspaceUrl, boolean create) {
		if (workspaceUrl == null)
			return null;

		try {
			File metaDir = new File(workspaceUrl.getPath(), METADATA_FOLDER);
			// Only .metadata itself is created, so the workspace directory must already exist.
			if (!metaDir.exists() && (!create || !metaDir.mkdir()))
				return null;

			File versionFile = new File(metaDir, VERSION_FILENAME);
			// An existing file is returned even when create is false; if createNewFile reports
			// false, null is returned.
			if (versionFile.exists() || (create && versionFile.createNewFile()))
				return versionFile;
		} catch (IOException e) {
			// cannot log because instance area has not been set
		}

		return null;
	}	
}
