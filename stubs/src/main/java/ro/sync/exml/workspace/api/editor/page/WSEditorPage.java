package ro.sync.exml.workspace.api.editor.page;

/**
 * Stand-in for the Oxygen XML Editor's editor page (a view of the document: Author, text, ...).
 */
public interface WSEditorPage {
}
