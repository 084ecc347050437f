package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.ecss.extensions.api.structure.AuthorPopupMenuCustomizer;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ToolbarComponentsCustomizer;
import ro.sync.exml.workspace.api.standalone.ToolbarInfo;

/**
 * The plug-in's start, called by Oxygen once its workspace is up. It creates the vui object that
 * reaches the Obvivia client, reads the client's settings (obvivia.properties), puts the Obvivia
 * menu on Oxygen's menu bar, follows the editors with ObviviaEditorChangeListener, gives each
 * Author document an ObviviaDocumentFilter, and starts the server that opens the files the client
 * extracts. The rest serves the actions and the listener.
 */
public class OxygenWorkspaceAccessPluginExtension implements WorkspaceAccessPluginExtension {

	// What a menu item needs to be enabled
	private static final int CONNECTION=1, DOCUMENT=2;
	// The host's items that would undo a review: while reviewing, those that accept or reject
	// tracked changes or turn tracking off; once it is read only, all that change the document
	private static final Pattern REVIEWING_ITEMS=Pattern.compile("(?i).*\\b(accept|reject|track changes)\\b.*");
	/**
	 * The text matched is the button text, a space, and the tooltip. A missing tooltip gives
	 * "null", as in "Accept All null". matches() needs the whole text, hence the leading and
	 * trailing .*. \b keeps words such as "Inserted" from matching.
	 */
	private static final Pattern READONLY_ITEMS=Pattern.compile("(?i).*\\b(accept|reject|track changes|cut|paste|delete|insert|comment|undo|redo)\\b.*");

	private StandalonePluginWorkspace pluginWorkspaceAccess=null;
	private vui obvivia=null;
	private ClientSpecificAttributesProperties props=null;
	private boolean deleteAfterUpdate=false;
	/**
	 * Insertion order keeps the menu order. The value holds the CONNECTION/DOCUMENT bits of the
	 * item.
	 */
	private final Map<JMenuItem, Integer> menuItems=new LinkedHashMap<JMenuItem, Integer>();
	// Locations of the editors whose review has ended
	private final Set<String> readOnlyEditors=new HashSet<String>();
	// Author pages whose contextual menu is customized
	private final Set<WSAuthorEditorPage> customizedPages=Collections.newSetFromMap(new WeakHashMap<WSAuthorEditorPage, Boolean>());
	/**
	 * Set once. The toolbar customizer is registered only once.
	 */
	private boolean toolbarsCustomized=false;

	@Override
	public void applicationStarted(StandalonePluginWorkspace spw) {
		pluginWorkspaceAccess=spw;
		try {
			// If this fails, obvivia stays null, and updateMenuItems then treats the client as not
			// connected.
			obvivia=new vui();
		} catch (COMException e) {
			// Without the client each action does nothing
			e.printStackTrace();
		}
		Properties settings=new Properties();
		try (InputStream in=getClass().getResourceAsStream("/obvivia.properties")) {
			settings.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		props=new ClientSpecificAttributesProperties();
		// A setting missing from the file reads as "" here.
		props.setChangeTrackingAttributeName(settings.getProperty("changeTrackingAttributeName", ""));
		props.setUnchangedAttributeValue(settings.getProperty("unchangedAttributeValue", ""));
		props.setChangedAttributeValue(settings.getProperty("changedAttributeValue", ""));
		props.setReadOnlyAttributeName(settings.getProperty("readOnlyAttributeName", ""));
		props.setReadOnlyAttributeValue(settings.getProperty("readOnlyAttributeValue", ""));
		props.setSaveButtonValue(settings.getProperty("saveButtonValue", ""));
		props.setConfirmationValue(settings.getProperty("confirmationValue", ""));
		props.setReviewValue(settings.getProperty("reviewValue", ""));
		props.setDebugValue(settings.getProperty("debugValue", ""));
		// Only "true" (in any case) gives true; a missing or other value gives false.
		props.setMenu_DisplayKeyref(Boolean.parseBoolean(settings.getProperty("menu_DisplayKeyref")));
		deleteAfterUpdate=Boolean.parseBoolean(settings.getProperty("deleteAfterUpdate"));

		JMenu menu=new JMenu("Obvivia");
		// needs 0 means the item is always enabled.
		addMenuItem(menu, "About Obvivia", new AboutObviviaAction(this, obvivia), 0);
		addMenuItem(menu, "Log Out", new CloseDBAction(this, obvivia), CONNECTION);
		addMenuItem(menu, "Open Navigator", new OpenNavigatorAction(this, obvivia), 0);
		addMenuItem(menu, "Open Workflow", new OpenWorkflowAction(this, obvivia), 0);
		addMenuItem(menu, "Open Image Pick List", new OpenImagePickerAction(this, obvivia), 0);
		addMenuItem(menu, "New from Template", new NewFromTemplateAction(this, spw, obvivia), 0);
		// CONNECTION | DOCUMENT is 3, so the item needs both.
		addMenuItem(menu, "Update Obvivia Database", new UpdateObviviaDBAction(this, spw, obvivia), CONNECTION | DOCUMENT);
		addMenuItem(menu, "Pick from Obvivia", new PickFromObviviaAction(this, obvivia), DOCUMENT);
		addMenuItem(menu, "Create Conref", new CreateConrefAction(this, spw, obvivia), DOCUMENT);
		addMenuItem(menu, "Pick Href", new PickDITAHrefAction(this, spw, obvivia), DOCUMENT);
		if(props.getMenu_DisplayKeyref())
			addMenuItem(menu, "Pick Keyref", new PickDITAKeyrefAction(this, spw, obvivia), DOCUMENT);
		addMenuItem(menu, "Submit My Review", new SubmitReviewChangesAction(this, spw, obvivia), CONNECTION | DOCUMENT);
		addMenuItem(menu, "End My Review", new CompleteReviewAction(this, spw, obvivia), CONNECTION | DOCUMENT);
		addMenuItem(menu, "End Review", new EndReviewAction(this, spw, obvivia), CONNECTION | DOCUMENT);
		addMenuItem(menu, "Get Master Review", new GetMasterReviewAction(this, spw, obvivia), DOCUMENT);
		((JFrame) spw.getParentFrame()).getJMenuBar().add(menu);

		spw.addEditorChangeListener(new WSEditorChangeListener() {
			@Override
			public void editorOpened(URL editorLocation) {
				// An editor that is not on its Author page when opened has no controller here and
				// gets no filter.
				AuthorDocumentController controller=getDocumentController(pluginWorkspaceAccess.getEditorAccess(editorLocation, StandalonePluginWorkspace.MAIN_EDITING_AREA));
				if(controller!=null)
					controller.setDocumentFilter(new ObviviaDocumentFilter(controller, props));
			}
		}, StandalonePluginWorkspace.MAIN_EDITING_AREA);
		spw.addEditorChangeListener(new ObviviaEditorChangeListener(this), StandalonePluginWorkspace.MAIN_EDITING_AREA);

		// The server runs as long as Oxygen does
		Thread extractServer=new Thread(new ExtractServerThread(spw), "ExtractServerThread");
		// As a daemon, the thread does not keep the JVM alive after Oxygen exits.
		extractServer.setDaemon(true);
		extractServer.start();
		// Sets the enabled state before any editor event arrives.
		updateMenuItems();
	}

	/**
	 * The actions call the Obvivia client and wait on the event dispatch thread, so each runs on a
	 * thread of its own, named after its menu item.
	 */
	private void addMenuItem(JMenu menu, final String label, final Runnable action, int needs) {
		JMenuItem item=new JMenuItem(label);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each click starts a new thread, so two clicks can run the same action at once.
				new Thread(action, label).start();
			}
		});
		menu.add(item);
		menuItems.put(item, needs);
	}

	@Override
	public boolean applicationClosing() {
		// Oxygen is never kept from closing.
		return true;
	}

	/**
	 * Enables the menu items that the connection to Obvivia and the current document allow: the
	 * document items need an Author document, and those that do not log in themselves need the
	 * connection.
	 */
	public void updateMenuItems() {
		boolean connected=false;
		try {
			// The null check comes first, so a missing client reads as not connected. A
			// COMException also leaves it false.
			connected=(obvivia!=null) && obvivia.CheckDBConnection();
		} catch (COMException e) {
			e.printStackTrace();
		}
		boolean document=getDocumentController(getCurrentEditor())!=null;
		for(Map.Entry<JMenuItem, Integer> item : menuItems.entrySet()){
			int needs=item.getValue();
			// For example, needs 3 while connected but with no Author document gives disabled.
			item.getKey().setEnabled(((needs & CONNECTION)==0 || connected) && ((needs & DOCUMENT)==0 || document));
		}
	}

	/**
	 * Keeps out of the current Author page's contextual menu, each time it is shown, the items that
	 * would undo the page's review mode; a page with no review mode keeps them all.
	 */
	public void customizePopUpMenu(String reviewMode) {
		final WSEditor editor=getCurrentEditor();
		WSAuthorEditorPage page=getAuthorEditorPage(editor);
		// add is false for a page already customized, so each page gets only one customizer. That
		// customizer keeps the editor of its first call.
		if(page!=null && customizedPages.add(page)){
			page.addPopUpMenuCustomizer(new AuthorPopupMenuCustomizer() {
				public void customizePopUpMenu(Object popUp, AuthorAccess authorAccess) {
					JPopupMenu menu=(JPopupMenu) popUp;
					for(Component item : menu.getComponents())
						if(undoesReview(editor, item))
							menu.remove(item);
				}
			});
		}
	}

	/**
	 * Keeps out of the host's toolbars the buttons that would undo the review mode of the document
	 * in front; a document with no review mode gets them all.
	 */
	public synchronized void customizeAllToolbars() {
		// Together with synchronized, this lets only the first call register.
		if(toolbarsCustomized)
			return;
		toolbarsCustomized=true;
		pluginWorkspaceAccess.addToolbarComponentsCustomizer(new ToolbarComponentsCustomizer() {
			public void customizeToolbar(ToolbarInfo toolbarInfo) {
				List<JComponent> kept=new ArrayList<JComponent>();
				for(JComponent component : toolbarInfo.getComponents())
					if(!undoesReview(getCurrentEditor(), component))
						kept.add(component);
				toolbarInfo.setComponents(kept.toArray(new JComponent[kept.size()]));
			}
		});
	}

	/** @return true when the menu item or button would undo the editor's review mode */
	private boolean undoesReview(WSEditor editor, Component item) {
		String mode=getReviewMode(editor);
		// With no review mode, nothing is hidden. Only buttons and menu items are checked;
		// separators and other components stay.
		if(mode==null || !(item instanceof AbstractButton))
			return false;
		String name=((AbstractButton) item).getText() + " " + ((AbstractButton) item).getToolTipText();
		// Any mode other than "readonly" uses the reviewing items.
		return (mode.equals("readonly") ? READONLY_ITEMS : REVIEWING_ITEMS).matcher(name).matches();
	}

	public WSEditor getCurrentEditor() {
		return pluginWorkspaceAccess.getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA);
	}

	/** @return the editor's Author page, null when it shows another page or there is no editor */
	public WSAuthorEditorPage getAuthorEditorPage(WSEditor editor) {
		if(editor!=null && editor.getCurrentPage() instanceof WSAuthorEditorPage)
			return (WSAuthorEditorPage) editor.getCurrentPage();
		return null;
	}

	public AuthorDocumentController getDocumentController(WSEditor editor) {
		WSAuthorEditorPage page=getAuthorEditorPage(editor);
		return page==null ? null : page.getDocumentController();
	}

	/** @return the node at the caret, null when there is none */
	public AuthorNode getCurrentNode(WSEditor editor) {
		WSAuthorEditorPage page=getAuthorEditorPage(editor);
		try {
			return page==null ? null : page.getDocumentController().getNodeAtOffset(page.getCaretOffset());
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** @return the node if it is an element, else its nearest element ancestor */
	public AuthorNode getFirstElementalNode(AuthorNode node) {
		// Returns null when there is no element at or above the node.
		while(node!=null && node.getType()!=AuthorNode.NODE_TYPE_ELEMENT)
			node=node.getParent();
		return node;
	}

	/**
	 * @return the path to the element, with its place among the siblings of its name at each step,
	 *         for example /topic[1]/body[1]/p[2]
	 */
	public String getAncestryString(AuthorNode node) {
		String ancestry="";
		// Stops at the document node, which is not an AuthorElement.
		for(; node instanceof AuthorElement; node=node.getParent()){
			int position=1;
			for(AuthorNode sibling : ((AuthorParentNode) node.getParent()).getContentNodes()){
				// Compared by identity. Only elements of the same name before the node raise the
				// position.
				if(sibling==node)
					break;
				if(sibling.getType()==AuthorNode.NODE_TYPE_ELEMENT && sibling.getDisplayName().equals(node.getDisplayName()))
					position++;
			}
			// Prepended, so the path reads from the root down.
			ancestry="/" + node.getDisplayName() + "[" + position + "]" + ancestry;
		}
		return ancestry;
	}

	/** @return the entity_id of the ObviviaExtractInfo processing instruction, -1 when missing */
	public int getRootEntityID(WSEditor editor) {
		return getID(editor, "ObviviaExtractInfo", "entity_id");
	}

	/** @return the version_id of the ObviviaExtractInfo processing instruction, -1 when missing */
	public int getExtractID(WSEditor editor) {
		return getID(editor, "ObviviaExtractInfo", "version_id");
	}

	/** @return the review_id of the ObviviaReviewInfo processing instruction, -1 when missing */
	public int getReviewID(WSEditor editor) {
		return getID(editor, "ObviviaReviewInfo", "review_id");
	}

	/** @return the reviewer of the ObviviaReviewInfo processing instruction, -1 when missing */
	public int getReviewerID(WSEditor editor) {
		return getID(editor, "ObviviaReviewInfo", "reviewer");
	}

	/** @return "readonly" once the editor's review has ended, else the mode of the ObviviaReviewInfo processing instruction (null when missing) */
	public String getReviewMode(WSEditor editor) {
		// An ended review overrides the mode in the processing instruction.
		if(editor!=null && readOnlyEditors.contains(editor.getEditorLocation().toExternalForm()))
			return "readonly";
		return getPseudoAttribute(editor, "ObviviaReviewInfo", "mode");
	}

	/** Makes the editor read only (its review has ended), now and whenever it is shown again. */
	public void setReadOnly(WSEditor editor) {
		// Recorded by location, so the mode stays "readonly" even when the Author page is not
		// showing.
		readOnlyEditors.add(editor.getEditorLocation().toExternalForm());
		WSAuthorEditorPage page=getAuthorEditorPage(editor);
		if(page!=null)
			page.setEditable(false);
	}

	/** @return true when the document holds change-tracking or comment processing instructions (oxy_...) */
	public boolean hasPIs(WSEditor editor) {
		AuthorDocumentController controller=getDocumentController(editor);
		return controller!=null && hasPIs(controller.getAuthorDocumentNode());
	}

	private boolean hasPIs(AuthorParentNode parent) {
		for(AuthorNode node : parent.getContentNodes()){
			// Only processing instructions named oxy_... count. Every other parent node is
			// searched down to any depth.
			if(node.getType()==AuthorNode.NODE_TYPE_PI ? node.getDisplayName().startsWith("oxy_")
					: node instanceof AuthorParentNode && hasPIs((AuthorParentNode) node))
				return true;
		}
		return false;
	}

	private int getID(WSEditor editor, String target, String name) {
		String value=getPseudoAttribute(editor, target, name);
		// Only plain digits count, so "-1", "" or "12a" all give -1.
		return (value==null || !value.matches("\\d+")) ? -1 : Integer.parseInt(value);
	}

	/** @return a pseudo-attribute of the document's processing instruction, null when missing */
	private String getPseudoAttribute(WSEditor editor, String target, String name) {
		AuthorDocumentController controller=getDocumentController(editor);
		if(controller!=null){
			// Only nodes directly under the document node are searched. The first processing
			// instruction that has the pseudo-attribute wins.
			for(AuthorNode node : controller.getAuthorDocumentNode().getContentNodes()){
				if(node.getType()==AuthorNode.NODE_TYPE_PI && node.getDisplayName().equals(target)){
					// \b keeps "review_id" from matching "xreview_id", and looking up "reviewer"
					// skips "review_id". A value cannot hold either quote character.
					Matcher value=Pattern.compile("\\b" + name + "\\s*=\\s*[\"']([^\"']*)[\"']").matcher(node.getTextContent());
					if(value.find())
						return value.group(1);
				}
			}
		}
		return null;
	}

	/** @return the glass pane of Oxygen's main window, null when it has none */
	public Component getRootGlassPane() {
		Object frame=pluginWorkspaceAccess.getParentFrame();
		// getParentFrame returns an Object, which is not always a JFrame.
		return (frame instanceof JFrame) ? ((JFrame) frame).getGlassPane() : null;
	}

	public void showMessage(String message) {
		pluginWorkspaceAccess.showInformationMessage(message);
	}

	public void copyFile(String sourceFile, String destinationFile) throws IOException {
		// An existing destination file is overwritten.
		Files.copy(Paths.get(sourceFile), Paths.get(destinationFile), StandardCopyOption.REPLACE_EXISTING);
	}

	public boolean isDeleteAfterUpdate() {
		return deleteAfterUpdate;
	}

	public ClientSpecificAttributesProperties getProps() {
		return props;
	}

	public StandalonePluginWorkspace getPluginWorkspaceAccess() {
		return pluginWorkspaceAccess;
	}
}
