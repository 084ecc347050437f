package ro.sync.exml.workspace.api.listeners;

import java.net.URL;

/**
 * Stand-in for the Oxygen XML Editor's editor listener: told as editors open, switch and close.
 * Each method does nothing here; editorAboutToBeClosed lets the close go on.
 */
public class WSEditorChangeListener {
	public void editorAboutToBeOpened(URL editorLocation) {
	}

	public void editorOpened(URL editorLocation) {
	}

	public void editorSelected(URL editorLocation) {
	}

	public void editorActivated(URL editorLocation) {
	}

	public void editorPageChanged(URL editorLocation) {
	}

	/** @return false to keep the editor open */
	public boolean editorAboutToBeClosed(URL editorLocation) {
		return true;
	}
}
