package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMVariant;
import com.obvivia.vui.vui;

import java.awt.Component;
import java.awt.Cursor;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

import javax.swing.JOptionPane;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Runnable that saves the document, makes a timestamped backup, updates Obvivia from the file, then
 * offers to re-extract or delete the local copy.
 */
public class UpdateObviviaDBAction implements Runnable {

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
	public UpdateObviviaDBAction(OxygenWorkspaceAccessPluginExtension ext, StandalonePluginWorkspace spw, vui v){
		extension=ext;
		plugin=spw;
		obvivia=v;
	}
	
	@Override
	public void run() {
		if(obvivia!=null){
			try {
				//
				// Get the Obvivia entity and extract IDs from the Obvivia Extract Processing Instruction
				//
				double entityId,extractId;
				boolean documentSaved=false;
				WSEditor editor = extension.getCurrentEditor();
				if(editor==null)
					return;
				AuthorDocumentController controller=extension.getDocumentController(editor);
				if(controller==null)
					return;
				entityId=extension.getRootEntityID(editor);
				extractId=extension.getExtractID(editor);
				// A value of -1 from either ID lookup means the extract processing instruction
				// lacked it, and the update stops.
				if(entityId==-1){
					JOptionPane.showMessageDialog(null, "Unable to Update the Obvivia Database for this document -- The Obvivia Entity ID (entity_id) could not be located in the Obvivia Extract Processing Instruction (ObviviaExtractInfo)!");
					return;
				}
				if(extractId==-1){
					JOptionPane.showMessageDialog(null, "Unable to Update the Obvivia Database for this document -- The Obvivia Version ID (version_id) could not be located in the Obvivia Extract Processing Instruction (ObviviaExtractInfo)!");
					return;
				}
				//
				// Make sure they've really got all their changes saved
				//
				if(editor.isModified()==false){
					documentSaved=true;
				}
				else{
					int saveChanges=plugin.showConfirmDialog("Update Obvivia Database", "All changes must be saved prior to updating the Obvivia database.  Do you want to save the document now?",
															 new String[]{"Yes", "No"}, new int[]{0, 1});
					// Only option 0, "Yes", saves; "No" or closing the dialog cancels the update.
					if(saveChanges!=0)
						return;
					editor.save();
					// The modified flag is checked again because a save can fail or be cancelled;
					// in that case nothing is sent.
					if(editor.isModified()==false)
						documentSaved=true;
				}
				//
				// Send the file to Obvivia
				//
				if(documentSaved){
					String sourceFile=controller.getAuthorDocumentNode().getSystemID();
					String fileName="";
					String path="";
					String backupFile="";
					//
					// Remove the file: from the name
					//
					sourceFile=sourceFile.substring(5);
					sourceFile=URLDecoder.decode(sourceFile,"UTF-8");
					//
					// Create a backup file.
					//
					int lastSlashPos=sourceFile.lastIndexOf("/");
					if(lastSlashPos>-1){
						path=sourceFile.substring(0, lastSlashPos);
					}
					// When there is no slash, lastSlashPos+1 is 0, so the whole string becomes the
					// file name and the path stays empty.
					fileName=sourceFile.substring(lastSlashPos+1);
					Date today=new Date();
					// The last four characters are dropped as the extension; for example "a.xml"
					// saved on March 5 at 14:07:09 gives "a_backup_3-5_14-7-9.xml". The backup has
					// no year, and its fields are not zero-padded.
					backupFile=path + "/" + fileName.substring(0, fileName.length()-4) + "_backup_" + Integer.toString(today.getMonth()+1) + "-" + Integer.toString(today.getDate()) +
							   "_" + Integer.toString(today.getHours()) + "-" + Integer.toString(today.getMinutes()) + "-" + Integer.toString(today.getSeconds()) + ".xml"; 
					// The backup is taken before the update call, so the saved file still exists
					// if the update fails.
					extension.copyFile(sourceFile,backupFile);
					//
					// Now connect to Obvivia and call UpdateObviviaNoExtract.
					//
					COMVariant bstrFileName=new COMVariant(sourceFile);
					COMVariant bstrErrorMsg=new COMVariant("");
					Component glassPane=extension.getRootGlassPane();
					int updateRet=-1;
					try{
						if(glassPane!=null){
							// The wait cursor and glass pane are shown during the update, and
							// finally always removes them.
							glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							glassPane.setVisible(true);
						}
						updateRet=obvivia.UpdateObviviaNoExtract(entityId, bstrFileName, bstrErrorMsg);
					}
					finally{
						if(glassPane!=null){
							glassPane.setCursor(Cursor.getDefaultCursor());
							glassPane.setVisible(false);
						}
					}
					// The update result starts at -1, so a call that throws also lands here; that
					// exception is not caught until the outer handler.
					if(updateRet==-1){
						plugin.showConfirmDialog("Update Obvivia Database", "The Update to the Obvivia Database failed with the following error:  " + bstrErrorMsg.asString(),
								 	 			 new String[]{"Yes"}, new int[1]);
					}
					else{
						int reload=plugin.showConfirmDialog("Obvivia - Update", "The Obvivia database has been updated.  Do you wish to re-extract the updated document into the editor?",
								 	 			 			new String[]{"Yes", "No"}, new int[]{0, 1});
						if(reload==0){
							// The editor is closed without saving before re-extraction, so the
							// fresh copy can open without a conflicting unsaved view.
							editor.close(false);//Won't show a dialog to the user. The false means not to ask the user to save changes before closing
							obvivia.ExtractIntoEditor(entityId, extractId);
						}
						else{
							if(extension.isDeleteAfterUpdate()==true){
								// The system ID is read again, still including its "file:" prefix,
								// so it forms a valid URL for the delete.
								sourceFile=controller.getAuthorDocumentNode().getSystemID();
								editor.close(false);//Won't show a dialog to the user. The false means not to ask the user to save changes before closing
								plugin.delete(new URL(sourceFile));
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
