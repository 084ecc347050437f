package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMVariant;
import com.obvivia.vui.vui;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JOptionPane;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Ends the current reviewer's review. This needs an editor, a document controller and a reviewer
 * id. The document must be saved and the user must confirm before CompleteReview is called. On
 * success the editor becomes read-only.
 */
public class CompleteReviewAction implements Runnable {

    private OxygenWorkspaceAccessPluginExtension extension = null;
    private StandalonePluginWorkspace plugin = null;
    private vui obvivia = null;
    
    public CompleteReviewAction(OxygenWorkspaceAccessPluginExtension ext,StandalonePluginWorkspace spw,vui obviviaApi)
    {
        extension = ext;
        plugin = spw;
		obvivia = obviviaApi;
    }
    
	public void run() {

		// Return immediately if the obvivia obj is null.
		if( obvivia == null ) return;
		try
        {
            WSEditor editor = extension.getCurrentEditor();
            if (editor == null) {
                return;
            }

            AuthorDocumentController controller = extension.getDocumentController(editor);
            if (controller == null) {
                return;
            }

            // Get the reviewer id or return
            int reviewer_id = extension.getReviewerID(editor);
            // getReviewerID gives -1 when no reviewer id was found. The user is told and nothing
            // is saved or sent.
            if (reviewer_id == -1) {
                JOptionPane.showMessageDialog(null, "Obvivia was Unable to End Your Review -- The Obvivia Reviewer ID (reviewer) could not be located in the Obvivia Review Processing Instruction (ObviviaReviewInfo)!");
                return;
            }
            
            // save the file -- if save is cancelled, return.
            boolean documentSaved = false;
            if (!editor.isModified()) {
                documentSaved = true;
            }
            else {
                // Only option 0 ("Yes") goes on. "No", or closing the dialog, returns without
                // saving.
                int saveChanges = plugin.showConfirmDialog("End My Review", "All changes must be saved and submitted prior to closing a review.  Do you want to save the document now?", new String[] { "Yes", "No"}, new int[] { 0, 1});
                if (saveChanges != 0) {
                    return;
                }
                editor.save();
                // Check if the save was successful
                if (!editor.isModified()) {
                    documentSaved = true;
                }
            }// end save
        
            // check document again and if still not marked as saved, cancel (normally handled via a cancel in showConfirmDialog)
            if (!documentSaved) {
                return;
            }

            // ensure will only complete review if the user is done editing (e.g. has sent all pens)
            int confirmEnd = plugin.showConfirmDialog("End My Review", "Are you sure all review changes have been submitted?", new String[] { "Yes", "Cancel"}, new int[] { 0, 1});
            if( confirmEnd == 0) {
                // The glass pane shows a wait cursor during CompleteReview. The finally block
                // restores the cursor and hides the pane even if the call throws.
                Component glassPane = extension.getRootGlassPane();
                COMVariant bstrErrorMsg = new COMVariant("");
                int updateRet = 0;
                try
                {
                	// Display the wait cursor
    		        if( glassPane != null )
                	{
    	            	glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                	    glassPane.setVisible(true);
    	            }
                	updateRet = obvivia.CompleteReview(reviewer_id, bstrErrorMsg);
                }
                finally
                {
                	// Change the cursor back to the default, regardless of whether an error occurred or not.
        	        if( glassPane != null )
                	{
            	        glassPane.setCursor(Cursor.getDefaultCursor());
                	    glassPane.setVisible(false);
        	        }
                }
                // Only a return of 1 counts as success. Any other value ends the action with no
                // message and the editor stays writable.
                if (updateRet == 1) {
                    if (updateRet == 1) {
                        plugin.showInformationMessage("Your review has been successfully ended!");
                        // Make the editor read only
                        WSEditor teditor = extension.getCurrentEditor();
                        if (teditor == null) {
                            return;
                        }

                        extension.setReadOnly(teditor);
                    }
                }
            }
        }
		catch( Exception e )
		{
			// Any exception from the dialogs, the save or the COM call is only printed.
			e.printStackTrace();
		}
	}
}
