package com.obvivia.plugin.oxygen.workspace.example;

import com.obvivia.plugin.oxygen.workspace.OxygenWorkspaceAccessPluginExtension;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import standin.oxygen.Editor;
import standin.oxygen.Workspace;

/**
 * Does Oxygen's part for the plug-in, on the stand-in workspace: starts the plug-in, then takes its
 * arguments in order:
 *   FILE.xml        a document the client extracted: copied to the client's docs folder and opened
 *   caret=NAME      puts the caret in the first NAME element of the current document
 *   type=TEXT       types TEXT at the caret
 *   answer=BUTTON   the button to press in the next confirmation dialog (else the first one)
 *   close           closes the current document
 *   menus           prints the contextual menu at the caret and the toolbar of the current document
 *   anything else   the menu item of that name, run to its end
 * and prints the current document at the end. The client's folder is vui.dir, a new temporary
 * folder unless it is set.
 */
public class ExampleHost {

	public static void main(String[] args) throws Exception {
		// Set only when absent, so a caller's own client folder is kept.
		if(System.getProperty("vui.dir")==null)
			System.setProperty("vui.dir", Files.createTempDirectory("obvivia").toString());
		// Extracted documents are copied here, the same docs folder the client writes its extracts
		// to.
		Path docs=Files.createDirectories(Paths.get(System.getProperty("vui.dir"), "docs"));
		Workspace workspace=new Workspace();
		OxygenWorkspaceAccessPluginExtension plugin=new OxygenWorkspaceAccessPluginExtension();
		plugin.applicationStarted(workspace);
		for(String arg : args){
			// Fetched again for each argument because the previous one may have opened or closed a
			// document.
			Editor editor=(Editor) workspace.getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA);
			if(arg.endsWith(".xml")){
				// REPLACE_EXISTING lets the same file be given again on a later run.
				Path doc=Files.copy(Paths.get(arg), docs.resolve(Paths.get(arg).getFileName()), StandardCopyOption.REPLACE_EXISTING);
				workspace.open(doc.toUri().toURL());
			}
			else if(arg.startsWith("caret="))
				editor.placeCaretIn(arg.substring(6));
			else if(arg.startsWith("type="))
				editor.type(arg.substring(5));
			else if(arg.startsWith("answer="))
				workspace.answer(arg.substring(7));
			else if(arg.equals("close"))
				editor.close(true);
			else if(arg.equals("menus"))
				System.out.println("Contextual menu: " + editor.getContextualMenu() + "\nToolbar: " + editor.getToolbar());
			else
				workspace.invokeMenuItem(arg);
		}
		// A document the client sends comes through the extract server's own thread
		Thread.sleep(500);
		// Fetched again after the wait, since a document arriving on the socket may have replaced
		// the current one.
		Editor editor=(Editor) workspace.getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA);
		if(editor!=null)
			System.out.println("Current document " + editor.getEditorLocation() + (editor.isEditable() ? "" : " (read only)")
							   + (editor.isTrackingChanges() ? " (tracking changes)" : "") + ":\n" + editor.getDocumentController().toXML());
		// The workspace is disposed only when the plug-in agrees to close.
		if(plugin.applicationClosing())
			workspace.dispose();
	}
}
