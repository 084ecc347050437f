package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMVariant;
import com.obvivia.vui.vui;

import java.awt.Component;
import java.awt.Cursor;
import java.net.URLDecoder;

import javax.swing.JOptionPane;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Ends a collaborative review. This needs an editor, a controller and a review id, and the
 * document must be saved. The user is warned about unresolved change or comment PIs. EndReview
 * gets the decoded local path. On a return of 1 the editor becomes read-only.
 */
public class EndReviewAction
	 implements Runnable
{
    private OxygenWorkspaceAccessPluginExtension extension = null;
    private StandalonePluginWorkspace plugin = null;
    private vui obvivia = null;
    
    public EndReviewAction(OxygenWorkspaceAccessPluginExtension ext,StandalonePluginWorkspace spw,vui obviviaApi)
    {
        extension = ext;
        plugin = spw;
		obvivia = obviviaApi;
    }
    
	@Override
	public void run() {

		// Return immediately if the obvivia obj is null.
		if( obvivia == null ) return;
        try
        {
	        WSEditor editor = extension.getCurrentEditor();
	        if( editor != null )
	        {
	    	    AuthorDocumentController controller = extension.getDocumentController(editor);
                if( controller != null )
                {
                	boolean documentSaved = false;
                    String fileName = editor.getEditorLocation().toExternalForm();
			        
        			// Get the Review ID or return
        			int reviewId = extension.getReviewID( editor );
        			// getReviewID gives -1 when no review id was found. The user is told and
        			// nothing else happens.
        			if ( reviewId == -1 ) {
        				 JOptionPane.showMessageDialog(null, "Unable to End Review -- The Review ID (review_id) could not be located in the Obvivia Review Processing Instruction (ObviviaReviewInfo)!");
        				 return;
        			}
        			if (!editor.isModified())
                    {
                    	documentSaved = true;
                    }
                    else
                    {
                    	// save the file -- if save is cancelled, return.
                        int saveChanges =  plugin.showConfirmDialog( "End Review", "This review contains unsaved changes. Do you want to save changes now?", new String[] {  "Yes","No" }, new int[] { 0, 1 } );
                        // Answering "No" does not return at once. The modified flag stays set, so
                        // documentSaved stays false and run() stops at the check below.
                        if( saveChanges == 0 )
                        {
                        	editor.save(); 
                        }
                        // Check if the save was successful
                        if( !editor.isModified() )
                        {
                        	documentSaved = true;
                        }
                    }
        			
        			// check document again and if still not marked as saved, cancel (normally handled via a cancel in showConfirmDialog)
                    if( documentSaved == false )
                    {
                    	return;
                    }

                    // Display a warning to the user if there are any change or comment PIs in the XML
                    boolean hasPIs = extension.hasPIs( editor );
                    if( hasPIs )
                    {
    					// If they don't say yes to ending the review, return
    		            int continueEnd =  plugin.showConfirmDialog( "End Review", "WARNING: This collaborative review contains changes and/or comments that have not been accepted or rejected.\n\nFailure to accept or reject changes and/or comments will result in an Accept All action upon Load to Obvivia.\n\nDo you want to continue?", new String[] { "Yes","No" }, new int[] { 0, 1 } );
    		            if( continueEnd !=0 )
    		            {
                    		plugin.showInformationMessage( "This Collaborative Review has not been ended." );
    		            	return;
    		            }
                    }
            		// Strip off the file protocol.
            		// The PI will contain the full path.  If we strip off the protocol
            		// it is easier to compare when checking how many docs are open with that
            		// PI.
            		// Decode the path first.
        	        fileName = URLDecoder.decode(fileName, "UTF-8" );
        	        // Drops "file:". For example "file:/C:/My%20Docs/a.xml" becomes "file:/C:/My
        	        // Docs/a.xml" after decoding and "/C:/My Docs/a.xml" after this cut.
        	        fileName = fileName.substring(5);
        	        
                    Component glassPane = extension.getRootGlassPane();
        	        COMVariant bstrFileName = new COMVariant( fileName );
        	        COMVariant bstrErrorMsg = new COMVariant("");
        	        // This action always passes true as the load flag.
        	        boolean bloadFlag = true;
                    int updateRet = 0;
                    try
                    {
       	            	// Display the wait cursor
       			        if( glassPane != null )
                    	{	            	    
                    		// The wait cursor shows while EndReview runs. The finally block
                    		// restores the cursor and hides the pane even if the call throws.
                    		glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        	glassPane.setVisible(true);
       	            	}
   		        	    updateRet = obvivia.EndReview( reviewId, bstrFileName, bloadFlag, bstrErrorMsg );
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
        	        
        			// Only a return of 1 counts as success. Any other value shows the error and
        			// leaves the editor writable.
        			if( updateRet != 1 )
        			{
                		plugin.showErrorMessage( "This review could not be ended. Please contact your system administrator." );
                    	return;
        			}
        	        
        			// Process Succeeded
        			if( updateRet == 1 )
        			{
                		plugin.showInformationMessage( "This review has been successfully ended" );
        	            // Make the editor read only
        	    	    WSEditor teditor = extension.getCurrentEditor();
        		        if( teditor != null )
        		        {
        	        		extension.setReadOnly( teditor );
        		        }
        	        }
        	    }
	        }
        }
        catch( Exception e)
        {
        	// Exceptions, including encoding and COM failures, are only printed.
        	e.printStackTrace();
        }
	}
}
