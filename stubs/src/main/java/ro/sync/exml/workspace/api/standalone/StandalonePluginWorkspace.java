package ro.sync.exml.workspace.api.standalone;

import java.net.URL;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Stand-in for the Oxygen XML Editor's workspace as a plug-in sees it: its editors, its dialogs and
 * its main window and toolbars. The stand-in host is standin.oxygen.Workspace.
 */
public interface StandalonePluginWorkspace {
	int MAIN_EDITING_AREA = 0;

	/** @return the id of the button pressed */
	int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds);

	void showInformationMessage(String message);

	void showErrorMessage(String message);

	/** Opens the document in an editor, or selects the editor that has it open. */
	boolean open(URL url);

	boolean delete(URL url);

	UtilAccess getUtilAccess();

	/** @return the current editor of the area, null when none is open */
	WSEditor getCurrentEditorAccess(int editingArea);

	WSEditor getEditorAccess(URL location, int editingArea);

	void addEditorChangeListener(WSEditorChangeListener listener, int editingArea);

	void addToolbarComponentsCustomizer(ToolbarComponentsCustomizer customizer);

	/** @return the editor's main window (a JFrame) */
	Object getParentFrame();
}
