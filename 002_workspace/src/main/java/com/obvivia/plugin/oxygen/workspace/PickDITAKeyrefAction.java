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

/**
 * This launcher calls Obvivia's "PickKeyrefIntoEditor" to create the dita keyref attribute that the user
 * selects in Obvivia's file finder for the element that contains the cursor.
 */
public class PickDITAKeyrefAction implements Runnable {

	private OxygenWorkspaceAccessPluginExtension extension=null;
	private StandalonePluginWorkspace plugin=null;
	private vui obvivia=null;

	
	
	/**
	 * Constructor.
	 * 
	 * @param ext - the extension that is creating this launcher 
	 * @param spw - the plugin workspace access object (the Oxygen plug-in workspace object)
	 * @param v	- the vui object that is used to call the Obvivia API
	 */
	public PickDITAKeyrefAction(OxygenWorkspaceAccessPluginExtension ext, StandalonePluginWorkspace spw, vui v){
		extension=ext;
		plugin=spw;
		obvivia=v;
	}
	
	@Override
	public void run() {
		// All three collaborators are required; with any of them null the action does nothing and
		// shows no message.
		if((extension!=null) && (plugin!=null) && (obvivia!=null)){
			try{
				//
				// Get the current editor, the current position/node, and the first element
				// node before that cursor position (that is not a text node)
				//
				WSEditor editor = extension.getCurrentEditor();
				if(editor!=null){
					AuthorNode currentNode=extension.getCurrentNode(editor);
					// Text nodes cannot hold attributes, so the nearest element node is used; a
					// null result ends the action silently.
					currentNode=extension.getFirstElementalNode(currentNode);
					if(currentNode!=null){
						try {
							//
							// Get the document controller for the current editor
							//
							AuthorDocumentController controller=extension.getDocumentController(editor);
							if(controller!=null){
								//
								// Get the Obvivia ID for the extract
								//
								String entityId="";
								// The editor is fetched again here, so the entity ID comes from
								// whichever editor is current at this moment.
								entityId=Integer.toString(extension.getRootEntityID(extension.getCurrentEditor()));
								//
								// Now connect to Obvivia if we are not already connected
								//
								boolean isConnected=true,bConnectedBeforeCall=false;
								bConnectedBeforeCall=obvivia.CheckDBConnection();
								// This call can connect to the database itself, which is why
								// connection state is compared before and after it.
								String attribValue=obvivia.PickKeyrefIntoEditor(entityId);
								isConnected=obvivia.CheckDBConnection();
								if((bConnectedBeforeCall==false) && isConnected==true)
									extension.updateMenuItems();
								//
								// Format the result and apply to the selected node
								//
								if((attribValue!=null) && (attribValue.length()>0)){
									Runnable awt=new UpdateAttributeOnAWTThread(controller,"keyref",new AttrValue(attribValue),(AuthorElement) currentNode);
									// The attribute is changed on the event dispatch thread, and
									// invokeAndWait makes the edit finish before the success
									// dialog appears.
									SwingUtilities.invokeAndWait(awt);
									plugin.showConfirmDialog("Successfully Created a Keyref", "Successfully created a Keyref with a value of " + attribValue + ".",
															 new String[]{"OK"}, new int[1]);
								}
								else{
									plugin.showConfirmDialog("Failed to Create a Keyref", "Unable to create the Keyref",
											 				 new String[]{"OK"}, new int[1]);
								}
							}
						} catch (COMException ex) {
							plugin.showConfirmDialog("Failed to Create a Keyref", "Unable to create the Keyref (" + ex.getMessage() + ")",
								 	 				 new String[]{"OK"}, new int[1]);
						}
					}
				}
			}
			catch(Exception e){
				plugin.showConfirmDialog("Failed to Create a Keyref", "Unable to create the Keyref (" + e.getMessage() + ")",
										 new String[]{"OK"}, new int[1]);
			}
		}
	}
}
