package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.neva.COMVariant;
import com.obvivia.vui.vui;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Runnable that asks the Obvivia picker for content and applies it at the cursor element in one of
 * several ways chosen by the returned class code.
 */
public class PickFromObviviaAction implements Runnable {

	private OxygenWorkspaceAccessPluginExtension extension=null;
	private vui obvivia=null;
	
	public PickFromObviviaAction(OxygenWorkspaceAccessPluginExtension ext, vui v){
		extension=ext;
		obvivia=v;
	}
	
	@Override
	public void run() {
		if(obvivia!=null){
			WSEditor editor = extension.getCurrentEditor();
			if(editor!=null){
				//
				// Get the document controller for the current editor
				//
				AuthorDocumentController controller=extension.getDocumentController(editor);
				if(controller!=null){
					AuthorNode currentNode=null;
					//
					// Get the Obvivia entity ID and the extract ID of the document
					//
					int entityId=extension.getRootEntityID(editor);
					int extractId=extension.getExtractID(editor);
					//
					// Get the current position, and the first element node before that cursor position
					// (that is not a text node)
					//
					currentNode=extension.getCurrentNode(editor);
					currentNode=extension.getFirstElementalNode(currentNode);
					if(currentNode!=null){
						//
						// The node name describes the current element
						// The ancestry string identifies the entire path to the current element, both up the
						// hierarchy and tells us where we are in the sibling chain
						//
						String nodeTag="",parentTag="";
						nodeTag=currentNode.getDisplayName();
						parentTag=extension.getAncestryString(currentNode);
						//
						// Now connect to Obvivia and call the Picker.
						// When the picker returns (may take some time),
						// we apply the resultant string based on the type of
						// insert the user selected.
						//
						try {
							String xmlFragment="test";
							double dRawClassId;
							// The one-element array serves as an out parameter; the picker writes
							// the XML fragment into it.
							COMVariant[] xmlVariant={new COMVariant("")};
							boolean isConnected=true,bConnectedBeforeCall=false;
							bConnectedBeforeCall=obvivia.CheckDBConnection();
							dRawClassId=obvivia.PickListIntoEditor(entityId, extractId, parentTag, nodeTag, xmlVariant);
							isConnected=obvivia.CheckDBConnection();
							if((bConnectedBeforeCall==false) && isConnected==true)
								extension.updateMenuItems();
							xmlFragment=xmlVariant[0].asBSTR();
							// The returned double is truncated to int: 0 means no insert, 1 a
							// reference attribute, 2 and 3 replace the element, and 4 replaces its
							// content. Any other value does nothing.
							switch((int) dRawClassId){
								case 0://No insert
									JOptionPane.showMessageDialog(null, "You have selected a component that is not tracked in Obvivia.");
									break;

								case 1://Reference Attribute
									int posEqual=-1;
									// The fragment is split at its first '='; for example,
									// "conref=a.xml#b" gives the attribute name "conref" and the
									// value "a.xml#b".
									posEqual=xmlFragment.indexOf("=");
									if(posEqual>-1){
										AuthorElement nodeAsElement = (AuthorElement) currentNode;
										AttrValue idRef = new AttrValue(xmlFragment.substring(posEqual+1));
										String attrName=xmlFragment.substring(0,posEqual);
										Runnable awt=new UpdateAttributeOnAWTThread(controller,attrName,idRef,nodeAsElement);
										try {
											SwingUtilities.invokeAndWait(awt);
										} catch (InterruptedException e) {
											JOptionPane.showMessageDialog(null, "Unable to apply the selected content to the \"" + nodeTag + "\" Element -- The content:  " + xmlFragment + " does not contain an equal sign and is not valid as a reference attribute for the element!");
										} catch (InvocationTargetException e) {
											JOptionPane.showMessageDialog(null, "Unable to apply the selected content to the \"" + nodeTag + "\" Element -- The content:  " + xmlFragment + " does not contain an equal sign and is not valid as a reference attribute for the element!");
										}
									}
									else{
										JOptionPane.showMessageDialog(null, "Unable to apply the selected content to the \"" + nodeTag + "\" Element -- The content:  " + xmlFragment + " does not contain an equal sign and is not valid as a reference attribute for the element!");
									}
									break;

								case 2:
								case 3:
									// Replace the current element, including its end offset
									try {
										WSAuthorEditorPage page=extension.getAuthorEditorPage(editor);
										if(page!=null) {
											int beginOffset = currentNode.getStartOffset();
											int endOffset = currentNode.getEndOffset();
											// The end offset is raised by one so the element's
											// closing marker is included and the whole element is
											// replaced.
											endOffset++;
											Runnable awt=new InsertXMLFragmentWithReplaceOnAWTThread(controller,page,true,beginOffset,endOffset,xmlFragment);
											SwingUtilities.invokeAndWait(awt);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									break;

								case 4:
									// Replace the content of the current element
									try {
										WSAuthorEditorPage page=extension.getAuthorEditorPage(editor);
										if(page!=null) {
											int beginOffset = currentNode.getStartOffset();
											int endOffset = currentNode.getEndOffset();
											// The start offset is raised by one to skip the
											// opening marker, so only the element's content is
											// replaced.
											beginOffset++;
											Runnable awt=new InsertXMLFragmentWithReplaceOnAWTThread(controller,page,true,beginOffset,endOffset,xmlFragment);
											SwingUtilities.invokeAndWait(awt);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									break;
							}
						} catch (COMException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
