package standin.oxygen;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.xml.sax.InputSource;

import ro.sync.ecss.extensions.api.AuthorReviewController;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Stand-in for the Oxygen XML Editor's editor of one document, in memory: it always shows its Author
 * page, with the page's caret, editability and change tracking. placeCaretIn and type are the
 * user's part.
 */
public class Editor implements WSEditor, WSAuthorEditorPage, AuthorReviewController {
	private final Workspace workspace;
	private final URL location;
	private final Document document;
	private int caret = 0;
	private boolean editable = true;
	private boolean tracking = false;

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
