/*
 * Keeps its own reference to the Display it passes to the superclass, because openFiles must later
 * hand that same display to the inherited catchUp.
 */
package com.lanronia.talon.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.ide.application.DelayedEventsProcessor;

/**
 * Collects the files handed to the running program through SWT's OpenDocument event and opens
 * them when asked.
 */
public class OpenDocumentEventProcessor extends DelayedEventsProcessor {
	private final Display display;

	public OpenDocumentEventProcessor(Display display) {
		super(display);
		this.display = display;
	}

	public void openFiles() {
		catchUp(display);
	}
}
