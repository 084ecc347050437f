/*
 * Reacts to editor lifecycle events by refreshing the plugin's menus and, from the review mode the
 * plugin reports, making the Author page editable or not and turning change tracking on. The
 * activated, opened, selected and page-changed handlers run the same sequence: call the
 * superclass, update menu items, look up the plugin's current editor rather than the one at the
 * given URL, read its review mode, customize the pop-up menu, then adjust the Author page. Only
 * selection and page changes also customize all toolbars. Closing shows a save reminder when the
 * confirmation setting says so.
 */
package com.obvivia.plugin.oxygen.workspace;

import java.net.URL;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;

public class ObviviaEditorChangeListener extends WSEditorChangeListener {

    /**
     * Set once in the constructor and used by every handler except editorAboutToBeOpened for menu
     * updates, editor and page lookup, review mode and settings.
     */
    private OxygenWorkspaceAccessPluginExtension plugin = null;

    public ObviviaEditorChangeListener(OxygenWorkspaceAccessPluginExtension plugin) {
        super();
        this.plugin = plugin;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ro.sync.exml.workspace.api.listeners.WSEditorChangeListener#editorActivated(java.net.URL)
     */
    @Override
    public void editorActivated(URL editorLocation) {
        super.editorActivated(editorLocation);

        // Menus are refreshed before any editor check, so they update even when no editor is
        // current.
        plugin.updateMenuItems();

        // check if it is a reviewing document, if so, set it for tracking
        // changes
        WSEditor editor = plugin.getCurrentEditor();
        // Stays null when no editor is current, which skips menu customization and leaves the page
        // alone; a null mode from a present editor still makes its page editable below.
        String reviewMode = null;
        if (editor != null) {
            reviewMode = plugin.getReviewMode(editor);
        }

        if (reviewMode != null) {
            plugin.customizePopUpMenu(reviewMode);
        }

        if (editor != null) {
            WSAuthorEditorPage page = plugin.getAuthorEditorPage(editor);
            if (page != null) {
                // Any mode other than "readonly", null included, makes the page editable, so
                // moving from a read-only document to another one restores editing.
                if (reviewMode != null && reviewMode.equals("readonly")) {
                    page.setEditable(false);
                } else {
                    page.setEditable(true);
                }

                // toggleTrackChanges flips the state, so it is called only when tracking is off:
                // tracking false becomes true, while an already tracked document is left as is
                // instead of being switched off.
                if (reviewMode != null && reviewMode.equals("reviewing")) {
                    boolean trackChanges = page.getReviewController().isTrackingChanges();
                    if (!trackChanges) {
                        page.getReviewController().toggleTrackChanges();
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ro.sync.exml.workspace.api.listeners.WSEditorChangeListener#editorOpened
     * (java.net.URL)
     */
    @Override
    public void editorOpened(URL editorLocation) {
        super.editorOpened(editorLocation);

        plugin.updateMenuItems();

        // check if it is a reviewing document, if so, set it for tracking
        // changes
        WSEditor editor = plugin.getCurrentEditor();
        String reviewMode = null;
        if (editor != null) {
            reviewMode = plugin.getReviewMode(editor);
        }

        if (reviewMode != null) {
            plugin.customizePopUpMenu(reviewMode);
        }

        if (editor != null) {
            WSAuthorEditorPage page = plugin.getAuthorEditorPage(editor);
            if (page != null) {
                if (reviewMode != null && reviewMode.equals("readonly")) {
                    page.setEditable(false);
                } else {
                    page.setEditable(true);
                }

                if (reviewMode != null && reviewMode.equals("reviewing")) {
                    boolean trackChanges = page.getReviewController().isTrackingChanges();
                    if (!trackChanges) {
                        page.getReviewController().toggleTrackChanges();
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ro.sync.exml.workspace.api.listeners.WSEditorChangeListener#editorSelected
     * (java.net.URL)
     */
    @Override
    public void editorSelected(URL editorLocation) {
        super.editorSelected(editorLocation);

        plugin.updateMenuItems();

        // see if it is a reviewing document, if so, set it for tracking changes
        WSEditor editor = plugin.getCurrentEditor();
        String reviewMode = null;
        if (editor != null) {
            reviewMode = plugin.getReviewMode(editor);
        }

        if (reviewMode != null) {
            plugin.customizePopUpMenu(reviewMode);
            // Selection, unlike activation and opening, also re-customizes every toolbar for the
            // mode.
            plugin.customizeAllToolbars();
        }

        // Here no editor null check precedes the page lookup; only the page null check guards the
        // block.
        WSAuthorEditorPage page = plugin.getAuthorEditorPage(editor);
        if (page != null) {
            if (reviewMode != null && reviewMode.equals("readonly")) {
                page.setEditable(false);
            } else {
                page.setEditable(true);
            }

            if (reviewMode != null && reviewMode.equals("reviewing")) {
                boolean trackChanges = page.getReviewController().isTrackingChanges();
                if (!trackChanges) {
                    page.getReviewController().toggleTrackChanges();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ro.sync.exml.workspace.api.listeners.WSEditorChangeListener#editorAboutToBeClosed
     * (java.net.URL)
     */
    @Override
    public boolean editorAboutToBeClosed(URL editorLocation) {
        ClientSpecificAttributesProperties props = plugin.getProps();
        // The reminder appears only when the trimmed confirmation value equals "true" exactly, so
        // " true " shows it but "TRUE" or a null setting does not.
        if (props != null && props.getConfirmationValue() != null
                && props.getConfirmationValue().trim().equals("true")) {
            plugin.getPluginWorkspaceAccess()
                    .showInformationMessage("Do not forget to save your work to the Obvivia database!");
        }

        // The reminder never vetoes closing; the answer comes solely from the superclass.
        return super.editorAboutToBeClosed(editorLocation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ro.sync.exml.workspace.api.listeners.WSEditorChangeListener#editorAboutToBeOpened
     * (java.net.URL)
     */
    @Override
    public void editorAboutToBeOpened(URL editorLocation) {
        super.editorAboutToBeOpened(editorLocation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * ro.sync.exml.workspace.api.listeners.WSEditorChangeListener#editorPageChanged
     * (java.net.URL)
     */
    @Override
    public void editorPageChanged(URL editorLocation) {
        // A switch between pages of the same editor repeats the full mode setup, so entering the
        // Author page picks up its editability and tracking.
        super.editorPageChanged(editorLocation);

        plugin.updateMenuItems();

        // check if it is a reviewing document, if so, set it for tracking
        // changes
        WSEditor editor = plugin.getCurrentEditor();
        String reviewMode = null;
        if (editor != null) {
            reviewMode = plugin.getReviewMode(editor);
        }

        if (reviewMode != null) {
            plugin.customizePopUpMenu(reviewMode);
            // As on selection, toolbars are re-customized along with the pop-up menu whenever a
            // mode is found.
            plugin.customizeAllToolbars();
        }

        WSAuthorEditorPage page = plugin.getAuthorEditorPage(editor);
        if (page != null) {
            if (reviewMode != null && reviewMode.equals("readonly")) {
                page.setEditable(false);
            } else {
                page.setEditable(true);
            }

            if (reviewMode != null && reviewMode.equals("reviewing")) {
                boolean trackChanges = page.getReviewController().isTrackingChanges();
                if (!trackChanges) {
                    page.getReviewController().toggleTrackChanges();
                }
            }
        }
    }

}
