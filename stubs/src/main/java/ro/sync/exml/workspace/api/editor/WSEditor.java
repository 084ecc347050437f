package ro.sync.exml.workspace.api.editor;

import java.net.URL;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * Stand-in for the Oxygen XML Editor's editor of one document, as a plug-in sees it.
 */
public interface WSEditor {
	URL getEditorLocation();

	boolean isModified();

	void save();

	boolean close(boolean askForSave);

	WSEditorPage getCurrentPage();
}
