package standin.oxygen;

import java.awt.Component;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.xml.sax.InputSource;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.ecss.extensions.api.structure.AuthorPopupMenuCustomizer;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.standalone.ToolbarInfo;

/**
 * Stand-in for the Oxygen XML Editor's editor of one document, in memory: it always shows its Author
 * page, with the page's caret, editability and change tracking, and its contextual menu and toolbar
 * holding the host's own edit and review items. placeCaretIn, type, getContextualMenu and getToolbar
 * are the user's part.
 */
public class Editor implements WSEditor, WSAuthorEditorPage, AuthorReviewController, AuthorAccess {
	/**
	 * The same fixed items start both the contextual menu and the toolbar in this stub; in Oxygen
	 * both hold many more items and depend on the document and its framework.
	 */
	private static final String[] ITEMS = { "Cut", "Copy", "Paste", "Add Comment", "Track Changes", "Accept Change", "Reject Change" };
	private final Workspace workspace;
	private final URL location;
	private final Document document;
	private int caret = 0;
	private boolean editable = true;
	private boolean tracking = false;
	private final List<AuthorPopupMenuCustomizer> popUpMenuCustomizers = new CopyOnWriteArrayList<AuthorPopupMenuCustomizer>();

	Editor(Workspace workspace, URL location) throws Exception {
		this.workspace = workspace;
		this.location = location;
		document = new Document(location.toExternalForm(), new InputSource(location.toExternalForm()));
	}

	public URL getEditorLocation() {
		return location;
	}

	public boolean isModified() {
		return document.isModified();
	}

	public void save() {
		try {
			Files.write(Paths.get(location.toURI()), document.toXML().getBytes(StandardCharsets.UTF_8));
			document.setModified(false);
		} catch (Exception e) {
			workspace.showErrorMessage("Cannot save " + location + ": " + e);
		}
	}

	public boolean close(boolean askForSave) {
		if (askForSave && isModified()
				&& workspace.showConfirmDialog("Save", "Save " + location + "?", new String[] { "Yes", "No" }, new int[] { 0, 1 }) == 0)
			save();
		return workspace.close(this);
	}

	public WSEditorPage getCurrentPage() {
		return this;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	public AuthorReviewController getReviewController() {
		return this;
	}

	public Document getDocumentController() {
		return document;
	}

	public int getCaretOffset() {
		return caret;
	}

	public void setCaretPosition(int offset) {
		caret = offset;
	}

	public boolean isTrackingChanges() {
		return tracking;
	}

	public void toggleTrackChanges() {
		tracking = !tracking;
	}

	public void addPopUpMenuCustomizer(AuthorPopupMenuCustomizer customizer) {
		popUpMenuCustomizers.add(customizer);
	}

	/** @return the items of the contextual menu the user opens at the caret, as the customizers leave it */
	public List<String> getContextualMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (String item : ITEMS)
			menu.add(new JMenuItem(item));
		for (AuthorPopupMenuCustomizer customizer : popUpMenuCustomizers)
			customizer.customizePopUpMenu(menu, this);
		return texts(menu.getComponents());
	}

	/** @return the buttons of the page's toolbar as it is shown, as the workspace's customizers leave it */
	public List<String> getToolbar() {
		JComponent[] buttons = new JComponent[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++)
			buttons[i] = new JButton(ITEMS[i]);
		ToolbarInfo toolbar = new ToolbarInfo(buttons);
		workspace.customizeToolbar(toolbar);
		return texts(toolbar.getComponents());
	}

	private static List<String> texts(Component[] items) {
		List<String> texts = new ArrayList<String>();
		for (Component item : items)
			texts.add(((AbstractButton) item).getText());
		return texts;
	}

	/** The user puts the caret at the start of the first element of that name. */
	public boolean placeCaretIn(String elementName) {
		int offset = document.offsetIn(elementName);
		if (offset >= 0)
			caret = offset;
		return offset >= 0;
	}

	/** The user types at the caret, when the page is editable. */
	public void type(String text) {
		if (editable)
			document.insertText(caret, text);
	}
}
