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
 * Runnable that saves the document if needed, then sends it to Obvivia as a review submission for
 * the reviewer named in the document.
 */
public class SubmitReviewChangesAction implements Runnable {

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
	public SubmitReviewChangesAction(OxygenWorkspaceAccessPluginExtension ext, StandalonePluginWorkspace spw, vui v){
		extension=ext;
		plugin=spw;
		obvivia=v;
	}
	
	@Override
	public void run() {
		if(obvivia!=null){
			try {
				//
				// Get the Obvivia reviewer ID from the Obvivia Review Processing Instruction
				//
				String fileName;
				boolean documentSaved=false;
				int reviewer_id;
				WSEditor editor = extension.getCurrentEditor();
				if(editor==null)
					return;
				AuthorDocumentController controller=extension.getDocumentController(editor);
				if(controller==null)
					return;
				reviewer_id=extension.getReviewerID(editor);
				fileName=editor.getEditorLocation().toExternalForm();
				// A reviewer ID of -1 means the processing instruction did not supply one, and
				// nothing is submitted.
				if(reviewer_id==-1){
					JOptionPane.showMessageDialog(null, "Unable to Submit Your Review Changes to Obvivia -- The Obvivia Reviewer ID (reviewer) could not be located in the Obvivia Review Processing Instruction (ObviviaReviewInfo)!");
					return;
				}
				//
				// Make sure they've really got all their changes saved
				//
				if(editor.isModified()==false){
					documentSaved=true;
				}
				else{
					int saveChanges=plugin.showConfirmDialog("Submit My Review", "All changes must be saved prior to submitting to Obvivia.  Do you want to save the document now?",
						 			 new String[]{"Yes", "No"}, new int[]{0, 1});
					// Only option 0, "Yes", saves; "No" or closing the dialog cancels the submission.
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
					// The location is URL-decoded before the "file:" prefix is cut, so escapes
					// such as %20 become plain characters first.
					String sourceFile=URLDecoder.decode(fileName,"UTF-8");
					//
					// Remove the file: from the name
					//
					sourceFile=sourceFile.substring(5);
					//
					// Now call SubmitReviewChanges.
					//
					Component glassPane=extension.getRootGlassPane();
					COMVariant bstrFileName=new COMVariant(sourceFile);
					COMVariant bstrErrorMsg=new COMVariant("");
					int iRet;
					iRet=0;
					try{
						// The wait cursor is shown only when a glass pane is available; the review
						// is sent either way.
						if(glassPane!=null){
							glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							glassPane.setVisible(true);
						}
						//
						// Call the vui method
						//
						iRet=obvivia.SubmitReviewChanges(reviewer_id, bstrFileName, bstrErrorMsg);
					}
					finally{
						if(glassPane!=null){
							glassPane.setCursor(Cursor.getDefaultCursor());
							glassPane.setVisible(false);
						}
					}
					if(iRet==1){
						plugin.showInformationMessage("Your review has been successfully submitted to Obvivia!");
					}
					else{
						plugin.showErrorMessage("Unable to Submit Your Review Changes to Obvivia -- " + bstrErrorMsg.asString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
