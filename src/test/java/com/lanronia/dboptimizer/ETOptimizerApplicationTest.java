/*
 * End-to-end tests that launch the assembled program as a child process with the OSGi console and
 * judge it by its merged console output and by the files it leaves in temporary workspaces. Each
 * test gets a fresh temporary folder and log file and starts with no remembered recent workspaces,
 * and @After kills whatever start launched, descendants included. Most tests wait for the
 * workbench, act, then shut down through the console and require exit status 0 before reading
 * version.ini, workbench.xmi or preferences. The window tests need a display with xdotool and
 * Robot, and the D-Bus test needs gdbus and a session bus.
 */
package com.lanronia.dboptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the assembled program through the start command, under the display and session bus of
 * the caller, and reads what it prints and writes.
 */
public class ETOptimizerApplicationTest {
	/**
	 * Preference file in the program's configuration area that lists recent workspaces; the path
	 * is relative to the test's working directory, and tests both delete and seed it.
	 */
	private static final File RECENT = new File(
			"target/dboptimizer/configuration/.settings/org.eclipse.ui.ide.prefs"); //$NON-NLS-1$

	/**
	 * Holds the log file, the workspaces and the APPDATA folder, all removed after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Combined stdout and stderr of the program, read again on every output() call.
	 */
	private File log;
	/**
	 * Last process started; null when a test never called start, which kill checks.
	 */
	private Process process;

	@Before
	public void forgetRecentWorkspaces() throws IOException {
		log = temp.newFile("output.log"); //$NON-NLS-1$
		// Deleting the list stops a workspace remembered by an earlier test from being picked up,
		// which the profile test without a workspace relies on.
		Files.deleteIfExists(RECENT.toPath());
	}

	@After
	public void kill() {
		if (process != null) {
			// Descendants are killed first, since the started command may leave the running
			// program as a child that outlives its parent.
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
		}
	}

	private Process start(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList("./dboptimizer")); //$NON-NLS-1$
		command.addAll(Arrays.asList(args));
		// The console makes the program read commands from stdin, which close() writes to.
		command.add("-console"); //$NON-NLS-1$
		// Merging stderr into the log means lines such as SEVERE: messages land in the one file
		// that output() reads, whichever stream they use.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log);
		// Points APPDATA at the temporary root, so anything the program places under it stays
		// inside the test's folder; the workspace dialog test relies on this.
		builder.environment().put("APPDATA", temp.getRoot().getPath()); //$NON-NLS-1$
		process = builder.start();
		return process;
	}

	private String output() throws IOException {
		return Files.readString(log.toPath());
	}

	private void await(Callable<Boolean> condition) throws Exception {
		// Deadline of 60 s; with a 500 ms pause between checks the condition is tried about 120
		// times.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			// Fails with the program's whole output as the message once the deadline passes or the
			// program has exited, instead of polling a dead process.
			assertTrue(output(), System.currentTimeMillis() < end && process.isAlive());
			Thread.sleep(500);
		}
	}

	private void awaitWorkbench(File workspace) throws Exception {
		// The intro plug-in's state folder appearing in the workspace is taken as the sign that
		// the workbench is up.
		await(() -> new File(workspace, ".metadata/.plugins/org.eclipse.ui.intro").exists()); //$NON-NLS-1$
	}

	private int exitStatus() throws Exception {
		// waitFor returns false if the program is still running after 60 s, failing the test with
		// its output.
		assertTrue(output(), process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}

	/** Shuts the platform down through the OSGi console. */
	private int close() throws Exception {
		OutputStream console = process.getOutputStream();
		// close stops the platform and the y line answers the console's confirmation question.
		console.write("close\ny\n".getBytes()); //$NON-NLS-1$
		console.flush();
		return exitStatus();
	}

	private static String read(File workspace, String path) throws IOException {
		return Files.readString(new File(workspace, path).toPath());
	}

	private static String workbench(File workspace) throws IOException {
		return read(workspace, ".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi"); //$NON-NLS-1$
	}

	/**
	 * Fresh folder whose version.ini carries the given stamp, so tests can check whether the
	 * program accepts and restamps it.
	 */
	private File workspaceOfVersion(String version) throws IOException {
		File workspace = temp.newFolder();
		new File(workspace, ".metadata").mkdir(); //$NON-NLS-1$
		Files.writeString(new File(workspace, ".metadata/version.ini").toPath(), //$NON-NLS-1$
				"org.eclipse.core.runtime=" + version); //$NON-NLS-1$
		return workspace;
	}

	/**
	 * Output is thrown away; only the exit status counts, with 0 taken as success.
	 */
	private static int run(String... command) throws Exception {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start()
				.waitFor();
	}

	@Test
	public void dataWorkspaceIsLockedAndStampedAndPlatformShutdownClosesWorkbench() throws Exception {
		File workspace = temp.newFolder();
		start("-data", workspace.getPath()); //$NON-NLS-1$
		awaitWorkbench(workspace);
		// Opening without CREATE requires the program to have made the lock file already.
		try (FileChannel lock = FileChannel.open(new File(workspace, ".metadata/.lock").toPath(), //$NON-NLS-1$
				StandardOpenOption.WRITE)) {
			// tryLock gives null when another program holds the lock, which proves the running
			// program locks its workspace.
			assertNull(lock.tryLock());
		}
		assertEquals(0, close());
		// The workspace is expected to be stamped with version 1 after shutdown.
		assertEquals("org.eclipse.core.runtime=1", read(workspace, ".metadata/version.ini")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(workbench(workspace).contains("org.eclipse.ui.internal.introview")); //$NON-NLS-1$
	}

	@Test
	public void workbenchOpensSqlOptimizationPerspectiveWithWelcomeStyledByRootCss() throws Exception {
		File workspace = temp.newFolder();
		start("-data", workspace.getPath()); //$NON-NLS-1$
		awaitWorkbench(workspace);
		Robot robot = new Robot();
		// Polls until the pixel at screen point 500,400 takes the expected colour, because the
		// welcome page paints some time after the workbench folder appears.
		await(() -> robot.getPixelColor(500, 400).equals(new Color(0x1f, 0x4e, 0x79)));
		assertEquals(0, close());
		assertTrue(workbench(workspace).contains("com.lanronia.dboptimizer.SQLOptimizationPerspective")); //$NON-NLS-1$
	}

	/** Gives the visible window of that name the keyboard, then sends it the xdotool commands. */
	private void inWindow(String name, String... keys) throws Exception {
		// windowfocus --sync waits until the found window has the focus, so the keys after it go
		// to that window.
		List<String> command = new ArrayList<String>(Arrays.asList("xdotool", "search", "--onlyvisible", //$NON-NLS-1$ //$NON-NLS-2$
				"--name", name, "windowfocus", "--sync")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		command.addAll(Arrays.asList(keys));
		// Retried until xdotool exits with 0, because the window may not exist yet; with no keys
		// this only waits for the window and focuses it.
		await(() -> run(command.toArray(new String[0])) == 0);
	}

	@Test
	public void workspaceDialogPromptsAgainOnFolderThatCannotBeCreatedThenCreatesProposedOneAndRemembersIt()
			throws Exception {
		// The folder the test expects the launcher to propose under APPDATA, three levels below
		// the temporary root.
		File workspace = new File(temp.getRoot(), "IDERA/powersql/workspace"); //$NON-NLS-1$
		// A plain file named like the first folder level makes creating the proposed workspace
		// fail, so the program must show Invalid Workspace.
		File plainFile = temp.newFile("IDERA"); //$NON-NLS-1$
		start();
		inWindow("DBOptimizer Launcher", "key", "Return"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		inWindow("Invalid Workspace"); //$NON-NLS-1$
		// Removing the blocker before dismissing the dialog lets the second attempt with the same
		// proposal succeed.
		plainFile.delete();
		inWindow("Invalid Workspace", "key", "Return"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		inWindow("DBOptimizer Launcher", "key", "Return"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		awaitWorkbench(workspace);
		assertEquals(0, close());
		assertEquals("org.eclipse.core.runtime=1", read(workspace, ".metadata/version.ini")); //$NON-NLS-1$ //$NON-NLS-2$
		// The created workspace must have been added to the recent list in the configuration area.
		assertTrue(Files.readString(RECENT.toPath()).contains("RECENT_WORKSPACES=" + workspace.getPath())); //$NON-NLS-1$
	}

	@Test
	public void helpLogsUsageAndExits() throws Exception {
		// The help argument comes after the -data option and must make the program print usage and
		// exit by itself, with no close.
		start("-data", temp.newFolder().getPath(), "help"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, exitStatus());
		assertTrue(output().contains(
				"SEVERE: dboptimizer.exe profile ds:<data source> duration:<profile session duration> tofile:<profile session save file.oar>")); //$NON-NLS-1$
		assertTrue(output().contains("SEVERE: dboptimizer.exe tune ds:<data source> sqlfile:<path to sql file>")); //$NON-NLS-1$
	}

	@Test
	public void profileTakesMostRecentWorkspaceOfOtherVersionAndRunsProfiler() throws Exception {
		File workspace = workspaceOfVersion("2"); //$NON-NLS-1$
		// The configuration folder may not exist after a clean build, so it is made before the
		// list is written.
		RECENT.getParentFile().mkdirs();
		// Seeds the recent list with one workspace stamped 2, so the profile run has to take it
		// even though its version differs.
		Files.writeString(RECENT.toPath(), "RECENT_WORKSPACES_PROTOCOL=3\nMAX_RECENT_WORKSPACES=10\nRECENT_WORKSPACES=" //$NON-NLS-1$
				+ workspace.getPath() + '\n');
		start("profile", "ds:orders", "duration:30", "tofile:session.oar"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		await(() -> output().contains("INFO: Profile data source orders for 30 into session.oar")); //$NON-NLS-1$
		assertEquals(0, close());
		// After the run the workspace carries stamp 1, so the program accepted and restamped it.
		assertEquals("org.eclipse.core.runtime=1", read(workspace, ".metadata/version.ini")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void profileWithoutRecentWorkspaceLogsAndExits() throws Exception {
		// Without -data, and with the recent list removed in @Before, no workspace is available
		// and the program must exit by itself.
		start("profile", "ds:orders"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, exitStatus());
		assertTrue(output().contains("SEVERE: Workspace Required")); //$NON-NLS-1$
	}

	@Test
	public void profileOnLockedWorkspaceLogsAndExits() throws Exception {
		File workspace = workspaceOfVersion("1"); //$NON-NLS-1$
		// The test process holds the lock for the whole run, so the program finds the workspace in
		// use.
		try (FileChannel channel = FileChannel.open(new File(workspace, ".metadata/.lock").toPath(), //$NON-NLS-1$
				StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
			start("-data", workspace.getPath(), "profile"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(0, exitStatus());
		}
		assertTrue(output().contains("SEVERE: Workpace version not valid")); //$NON-NLS-1$
		// The program must give up before creating any plug-in state in the workspace.
		assertFalse(new File(workspace, ".metadata/.plugins").exists()); //$NON-NLS-1$
	}

	@Test
	public void tuneRunsTunerAndRestoresConnectPreferences() throws Exception {
		File workspace = temp.newFolder();
		File preferences = new File(workspace,
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.lanronia.dboptimizer.prefs"); //$NON-NLS-1$
		preferences.getParentFile().mkdirs();
		// The preference is set before the tune run and must still read true after shutdown.
		Files.writeString(preferences.toPath(), "AUTO_CONNECT_DATASOURCE=true\n"); //$NON-NLS-1$
		start("-data", workspace.getPath(), "tune", "ds:orders", "sqlfile:slow.sql"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		await(() -> output().contains("INFO: Tune slow.sql on data source orders")); //$NON-NLS-1$
		assertEquals(0, close());
		assertTrue(Files.readString(preferences.toPath()).contains("AUTO_CONNECT_DATASOURCE=true")); //$NON-NLS-1$
	}

	@Test
	public void documentsHandedOverDBusOpenInEditors() throws Exception {
		File workspace = temp.newFolder();
		File query = temp.newFile("query.sql"); //$NON-NLS-1$
		File notes = temp.newFile("notes.txt"); //$NON-NLS-1$
		start("-data", workspace.getPath()); //$NON-NLS-1$
		awaitWorkbench(workspace);
		// Calls the FileOpen method on the program's SWT bus name with both paths as one string
		// array, the way a desktop hands files to a running program.
		assertEquals(0, run("gdbus", "call", "--session", "--dest", "org.eclipse.swt.DBOptimizer", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				"--object-path", "/org/eclipse/swt", "--method", "org.eclipse.swt.FileOpen", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"['" + query + "','" + notes + "']")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Fixed pause that gives the workbench time to open both editors before close; a slow
		// machine may need longer.
		Thread.sleep(3000);
		assertEquals(0, close());
		// Open editors are saved in workbench.xmi at shutdown, so both file names must appear
		// there.
		assertTrue(workbench(workspace).contains(query.getName()));
		assertTrue(workbench(workspace).contains(notes.getName()));
	}
}
