/*
 * Starts the plug-in in a fresh workspace for each test, with the vui client's folder (vui.dir)
 * pointed at a temporary folder, then drives it the way a user would: it opens documents, places
 * the caret, types, queues dialog answers and runs menu items by name. Each check reads back the
 * document XML, the messages shown, the editor's state and menus, or the files the client wrote
 * under store/. The client's login flag is static and so outlives a test, and the plug-in's port
 * lives in user preferences, so start() resets both before the plug-in starts.
 */
package com.obvivia.plugin.oxygen.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvivia.vui.vui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import standin.oxygen.Editor;
import standin.oxygen.Workspace;

/**
 * The plug-in started in the stand-in workspace as the example host starts it, its menu
 * items run by name, documents from example/ (needs a display: Xvfb).
 */
public class PluginJobsTest {

	/**
	 * The user-preferences key that ExtractIntoEditor reads to find the port to send extracted
	 * paths to; start() waits for it to reappear after applicationStarted.
	 */
	private static final String PORT_KEY = "port.com.obvivia.www";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Workspace workspace = new Workspace();
	private final OxygenWorkspaceAccessPluginExtension plugin = new OxygenWorkspaceAccessPluginExtension();
	private vui client;

	@Before
	public void start() throws Exception {
		// Set before anything touches the client, because vui resolves store/, docs/ and merge/
		// from this property on every call.
		System.setProperty("vui.dir", folder.getRoot().getPath());
		client = new vui();
		// Logs out any session left by an earlier test, since the connected flag is shared by all
		// vui instances; the one-slot array receives the previous state.
		client.DisconnectFromDB(new int[1]);
		// Cleared so the loop below waits for this run's port and not for a value left from an
		// earlier run.
		Preferences.userRoot().remove(PORT_KEY);
		plugin.applicationStarted(workspace);
		// Polls every 10 ms so that no test sends an extract before the plug-in's listener has
		// published its port.
		while (Preferences.userRoot().get(PORT_KEY, null) == null)
			Thread.sleep(10);
	}

	@After
	public void stop() {
		plugin.applicationClosing();
		workspace.dispose();
	}

	/**
	 * Copies the sample into docs/ under the client folder, where the client also writes its
	 * extracts, and returns the editor the workspace made current.
	 */
	private Editor open(String sample) throws Exception {
		Path doc = Files.createDirectories(folder.getRoot().toPath().resolve("docs")).resolve(sample);
		Files.copy(Paths.get("example", sample), doc);
		workspace.open(doc.toUri().toURL());
		return current();
	}

	/**
	 * Writes inline XML as UTF-8 to the temporary folder's root rather than docs/.
	 */
	private Editor open(String name, String xml) throws Exception {
		Path doc = folder.newFile(name).toPath();
		Files.write(doc, xml.getBytes(StandardCharsets.UTF_8));
		workspace.open(doc.toUri().toURL());
		return current();
	}

	private Editor current() {
		return (Editor) workspace.getCurrentEditorAccess(StandalonePluginWorkspace.MAIN_EDITING_AREA);
	}

	private String text() {
		return current().getDocumentController().toXML();
	}

	private void run(String menuItem) throws Exception {
		assertTrue(menuItem, workspace.invokeMenuItem(menuItem));
	}

	/**
	 * Substring match over every message shown since the workspace was created.
	 */
	private boolean shown(String message) {
		for (String shown : workspace.getMessages())
			if (shown.contains(message))
				return true;
		return false;
	}

	/**
	 * Reads what the client wrote, e.g. stored("7.xml") reads store/7.xml, which
	 * UpdateObviviaNoExtract writes for entity 7.
	 */
	private String stored(String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder.getRoot(), "store/" + name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void about() throws Exception {
		// start() logged the client out, so About reports no login.
		run("About Obvivia");
		assertTrue(shown("Logged in: no"));
	}

	@Test
	public void logOut() throws Exception {
		// Opening a client window sets the login, so Log Out has a session to end.
		run("Open Navigator");
		run("Log Out");
		assertFalse(client.CheckDBConnection());
		assertTrue(shown("You have been successfully logged out of Obvivia."));
		assertFalse(workspace.getMenuItem("Log Out").isEnabled());
	}

	@Test
	public void navigator() throws Exception {
		run("Open Navigator");
		assertTrue(workspace.getMenuItem("Log Out").isEnabled());
	}

	@Test
	public void workflow() throws Exception {
		run("Open Workflow");
		assertTrue(workspace.getMenuItem("Log Out").isEnabled());
	}

	@Test
	public void imagePickList() throws Exception {
		run("Open Image Pick List");
		assertTrue(workspace.getMenuItem("Log Out").isEnabled());
	}

	@Test
	public void newFromTemplate() throws Exception {
		System.setProperty("vui.template", "example/topic.xml");
		run("New from Template");
		assertTrue(current().getEditorLocation().getPath().endsWith("/docs/1_v1.xml"));
		assertTrue(text().contains("<?ObviviaExtractInfo entity_id=\"1\" version_id=\"1\"?>\n<topic id=\"pump\">"));
	}

	@Test
	public void updateThenDeleteLocalCopy() throws Exception {
		client.ConnectToDB();
		Editor editor = open("topic.xml");
		editor.placeCaretIn("p");
		editor.type("Always ");
		// Answers are queued before the menu item runs and are used in order by the next two
		// confirmation dialogs.
		workspace.answer("Yes"); // save first
		workspace.answer("No"); // no re-extract
		run("Update Obvivia Database");
		assertTrue(stored("7.xml").contains("<p>Always Check the seal.</p>"));
		File[] docs = new File(folder.getRoot(), "docs").listFiles();
		assertEquals(1, docs.length);
		// Only the backup remains in docs/: the local copy is gone and its editor is closed.
		assertTrue(docs[0].getName().startsWith("topic_backup_"));
		assertNull(current());
	}

	@Test
	public void pickContent() throws Exception {
		open("topic.xml").placeCaretIn("title");
		run("Pick from Obvivia");
		// With vui.pick unset the kind is 2, so the client returns the title element wrapping
		// "Picked for" + ancestry + entity 7 + version 2.
		assertTrue(text().contains("<title>Picked for /topic[1]/title[1] of entity 7 version 2</title>\n<body"));
	}

	@Test
	public void createConref() throws Exception {
		open("topic.xml").placeCaretIn("p");
		run("Create Conref");
		// PickConrefIntoEditor returns the extract id plus ".xml#" plus the tag, here "2.xml#p".
		assertTrue(text().contains("<p conref=\"2.xml#p\">"));
	}

	@Test
	public void pickHref() throws Exception {
		open("topic.xml").placeCaretIn("p");
		run("Pick Href");
		assertTrue(text().contains("<p href=\"7.xml\">"));
		assertTrue(shown("Successfully created an href with a value of 7.xml."));
	}

	@Test
	public void pickKeyref() throws Exception {
		open("topic.xml").placeCaretIn("p");
		run("Pick Keyref");
		assertTrue(text().contains("<p keyref=\"key7\">"));
	}

	@Test
	public void submitMyReview() throws Exception {
		client.ConnectToDB();
		open("topic_review.xml");
		run("Submit My Review");
		assertTrue(shown("Your review has been successfully submitted to Obvivia!"));
		// pseudoAttribute reads review_id 3 from the ObviviaReviewInfo instruction, so the
		// submission is filed under store/review_3/ with the document's own name.
		assertTrue(stored("review_3/topic_review.xml").contains("review_id=\"3\""));
		// Without review_id, pseudoAttribute returns -1 and the client refuses with the message
		// checked below.
		open("unknown.xml", "<?ObviviaReviewInfo reviewer=\"5\" mode=\"reviewing\"?><topic/>");
		run("Submit My Review");
		assertTrue(shown("Unable to Submit Your Review Changes to Obvivia -- The document has no review_id"));
	}

	@Test
	public void endMyReview() throws Exception {
		client.ConnectToDB();
		open("topic_review.xml");
		run("End My Review");
		assertTrue(shown("Your review has been successfully ended!"));
		assertFalse(current().isEditable());
	}

	@Test
	public void endReviewLoadsAcceptingAll() throws Exception {
		client.ConnectToDB();
		open("topic_review.xml");
		run("End Review");
		assertTrue(shown("contains changes and/or comments that have not been accepted or rejected"));
		assertTrue(shown("This review has been successfully ended"));
		// With loadFlag, EndReview strips every oxy_ processing instruction before storing, so the
		// stored paragraph no longer carries the tracked change markup.
		assertTrue(stored("7.xml").contains("<p>Check the seal.</p>"));
		assertFalse(current().isEditable());
	}

	@Test
	public void getMasterReview() throws Exception {
		client.ConnectToDB();
		open("topic_review.xml");
		run("Submit My Review");
		// The newest file in review_3 is copied to merge/ and named after the part before its
		// first underscore: topic_review.xml gives topic_merge_review.xml.
		run("Get Master Review");
		assertTrue(current().getEditorLocation().getPath().endsWith("/merge/topic_merge_review.xml"));
	}

	@Test
	public void editVetoedInsideReadOnlyElement() throws Exception {
		Editor editor = open("topic.xml");
		editor.placeCaretIn("b"); // inside <p locked="yes">
		editor.type("x");
		assertTrue(text().contains("<b>not</b>"));
		assertFalse(editor.isModified());
		editor = open("locked.xml", "<topic><body status=\"unchanged\"><p><b locked=\"yes\">not</b> open.</p></body></topic>");
		editor.placeCaretIn("b");
		AuthorNode b = editor.getDocumentController().getNodeAtOffset(editor.getCaretOffset()).getParent();
		// The range runs from b's start to one before p's end, so it covers the locked b and the
		// text after it; the whole delete is vetoed.
		editor.getDocumentController().delete(b.getStartOffset(), b.getParent().getEndOffset() - 1); // the locked b and the text after it
		assertTrue(text().contains("<p><b locked=\"yes\">not</b> open.</p>"));
		assertFalse(editor.isModified());
	}

	@Test
	public void editMarksAncestorChanged() throws Exception {
		Editor editor = open("topic.xml");
		editor.placeCaretIn("p");
		editor.type("x");
		assertTrue(text().contains("<body status=\"changed\">\n<p>xCheck"));
		editor = open("nested.xml", "<topic status=\"unchanged\"><body status=\"unchanged\"><p>Check</p></body></topic>");
		editor.placeCaretIn("p");
		editor.type("x");
		// Only the nearest ancestor with a status attribute, body, becomes changed; topic keeps
		// "unchanged".
		assertTrue(text().contains("<topic status=\"unchanged\"><body status=\"changed\"><p>xCheck"));
	}

	@Test
	public void reviewingTracksChangesAndCloseReminds() throws Exception {
		Editor editor = open("topic_review.xml");
		assertTrue(editor.isTrackingChanges());
		assertTrue(editor.isEditable());
		editor.close(false);
		assertTrue(shown("Do not forget to save your work to the Obvivia database!"));
	}

	@Test
	public void readOnlyReviewIsNotEditable() throws Exception {
		open("ended.xml", "<?ObviviaReviewInfo review_id=\"3\" reviewer=\"5\" mode=\"readonly\"?><topic/>");
		assertFalse(current().isEditable());
		assertEquals("[Copy]", current().getContextualMenu().toString());
	}

	@Test
	public void reviewMenusLackWhatUndoesTheReview() throws Exception {
		Editor review = open("topic_review.xml");
		assertEquals("[Cut, Copy, Paste, Add Comment]", review.getContextualMenu().toString());
		assertEquals("[Cut, Copy, Paste, Add Comment]", review.getToolbar().toString());
		Editor plain = open("topic.xml");
		assertEquals("[Cut, Copy, Paste, Add Comment, Track Changes, Accept Change, Reject Change]", plain.getContextualMenu().toString());
		assertEquals(plain.getContextualMenu(), plain.getToolbar());
	}

	@Test
	public void updateThenReExtractArrivesOnTheSocket() throws Exception {
		client.ConnectToDB();
		open("topic.xml");
		// No answer is queued, so the dialog takes its first button; the client sends the extract
		// path over the socket and the plug-in opens it on its listener thread.
		run("Update Obvivia Database"); // re-extract: Yes
		// Waits up to 100 × 50 ms, 5 seconds, for docs/7_v2.xml to become the current document.
		for (int i = 0; i < 100 && (current() == null || !current().getEditorLocation().getPath().endsWith("/docs/7_v2.xml")); i++)
			Thread.sleep(50);
		assertTrue(current().getEditorLocation().getPath().endsWith("/docs/7_v2.xml"));
		assertTrue(text().contains("<?ObviviaExtractInfo entity_id=\"7\" version_id=\"2\"?>"));
	}

	@Test
	public void updateWithoutExtractInstructionSaysSo() throws Exception {
		client.ConnectToDB();
		// notes.xml has no entity_id in an ObviviaExtractInfo instruction, so the update stops
		// before reaching the client.
		open("notes.xml");
		run("Update Obvivia Database");
		assertTrue(shown("The Obvivia Entity ID (entity_id) could not be located in the Obvivia Extract Processing Instruction (ObviviaExtractInfo)!"));
	}
}
