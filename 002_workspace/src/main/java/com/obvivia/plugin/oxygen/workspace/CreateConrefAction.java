/*
 * Runnable that sets a conref attribute on the element at the caret in the current editor. It
 * reduces the caret node to an element and collects the extract ID, the element's display name,
 * its ancestry string and a folder path taken from the document's system ID. It passes these to
 * PickConrefIntoEditor on the vui object. A non-empty result is written through
 * UpdateAttributeOnAWTThread on the Swing event thread. An empty result or any exception ends in a
 * failure dialog.
 */
package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

import javax.swing.SwingUtilities;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class CreateConrefAction implements Runnable {
	
	private OxygenWorkspaceAccessPluginExtension extension = null;
	private StandalonePluginWorkspace plugin = null;
	private vui obvivia = null;
		
    public CreateConrefAction(OxygenWorkspaceAccessPluginExtension ext,StandalonePluginWorkspace spw,vui obviviaApi)
	{
    	extension = ext;
    	plugin = spw;
		obvivia = obviviaApi;
	}
	
	public void run() {

		// Return immediately if the obvivia obj is null.
		if( obvivia == null )
		{
			return;
		}
        try
        {
            WSEditor editor = extension.getCurrentEditor();
            if (editor == null) {
                return;
            }

            AuthorDocumentController controller = extension.getDocumentController(editor);

            AuthorNode currentNode = extension.getCurrentNode(editor);


            // The AuthorElement cast further down needs an element node, so the caret node is
            // replaced by whatever getFirstElementalNode returns.
            currentNode = extension.getFirstElementalNode(currentNode);
	        // Nothing to do without an element to change.
	        if (currentNode == null) {
	            return;
	        }
            double extractID = extension.getExtractID(editor);
            String nodeTag = currentNode.getDisplayName();
            String parentTag = extension.getAncestryString(currentNode);
            String fileName = controller.getAuthorDocumentNode().getSystemID();
            String path = "";

            // Remove 'author' from fileName
            fileName = fileName.substring(6);

            // Keeps everything before the last slash and appends a backslash. For example, a
            // system ID of file:/C:/docs/a.dita, after the first six characters are dropped, gives
            // path C:/docs\. With no slash, path stays empty.
            int lastSlashPos = fileName.lastIndexOf("/");
            if (lastSlashPos > -1) {
                path = fileName.substring(0, lastSlashPos);
                path += "\\";
            }
            
            try {
		        // The connection state is sampled before the pick, so the menus are refreshed only
		        // when a connection appears during the call.
		        boolean bConnectedBeforeCall = obvivia.CheckDBConnection();
                String attribValue = obvivia.PickConrefIntoEditor(0, extractID, parentTag, nodeTag, path);
                // If the user was logged off during the load -- need to update menus.
                if( !bConnectedBeforeCall && obvivia.CheckDBConnection() )
                {
                	extension.updateMenuItems();
                }
			    // A null or zero-length result is treated as a failure and no attribute is
			    // written.
			    if (attribValue != null && attribValue.length() > 0) {
			        Runnable awt = new UpdateAttributeOnAWTThread(controller, "conref", new AttrValue(attribValue), (AuthorElement) currentNode);
			        // invokeAndWait blocks this thread until the attribute change has run on the
			        // event thread. An interruption or a failure inside the update reaches the
			        // outer catch and its dialog.
			        SwingUtilities.invokeAndWait(awt);
				}
			    else{
			        // Show a dialog indicating an error occurred
	                plugin.showConfirmDialog("Failed to Create a Conref", "Unable to create the conref", new String[] { "OK"}, new int[] { 0});
			    }
            }
            catch( COMException e )
            {
                // Show a dialog indicating an error occurred
                plugin.showConfirmDialog("Failed to Create a Conref", "Unable to create the conref (" + e.getMessage() + ")", new String[] { "OK"}, new int[] { 0});
            }
        }
        catch (Exception e)
        {
            // Show a dialog indicating an error occurred
            plugin.showConfirmDialog("Failed to Create a Conref", "Unable to create the conref (" + e.getMessage() + ")", new String[] { "OK"}, new int[] { 0});    
        }
	}
}
