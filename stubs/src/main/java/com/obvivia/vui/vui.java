package com.obvivia.vui;

import com.neva.COMException;
import com.neva.COMVariant;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the desktop client's COM object (vui), with the members the plug-in calls. The client
 * is one per desktop, so its login is one per process. Its store and reviews are files in its
 * folder, the system property vui.dir (by default vui in the temporary folder): store/ENTITY.xml
 * for each entity, store/review_ID/ for a review's submissions, docs/ for the documents it extracts
 * and merge/ for master reviews. The user's choices in its windows are system properties:
 * vui.template, the template file of a new document, and vui.pick, the kind of content picked
 * (0 untracked, 1 a reference attribute, 2 or 3 an element, 4 an element's content; 2 by default).
 */
public class vui {
	private static boolean connected = false;

	public vui() throws COMException {
	}

	public void About() throws COMException {
		JOptionPane.showMessageDialog(null, "Desktop client (stand-in)\nLogged in: " + (connected ? "yes" : "no") + "\nFolder: " + folder());
	}

	public void DisconnectFromDB(int[] result) throws COMException {
		result[0] = connected ? 1 : 0;
		connected = false;
	}

	public boolean CheckDBConnection() throws COMException {
		return connected;
	}

	public boolean ConnectToDB() throws COMException {
		connected = true;
		return true;
	}

	public void OpenImagePickList() throws COMException {
		openWindow("image pick list");
	}

	public void OpenNavigator() throws COMException {
		openWindow("navigator");
	}

	public void OpenWorkflow() throws COMException {
		openWindow("workflow");
	}

	/** A window of the client logs in first. */
	private static void openWindow(String window) {
		connected = true;
		System.out.println("Client: " + window + " open");
	}

	public int CreateNewComponentFromTemplate(COMVariant[] newFile) throws COMException {
		connected = true;
		String template = System.getProperty("vui.template");
		if (template == null)
			return 0;
		int entityId = 1;
		for (String name : store().list())
			if (name.matches("\\d+\\.xml"))
				entityId = Math.max(entityId, Integer.parseInt(name.substring(0, name.length() - 4)) + 1);
		write(new File(store(), entityId + ".xml"), read(new File(template)));
		newFile[0] = new COMVariant(extract(entityId, 1).getPath());
		return 1;
	}

	public double PickListIntoEditor(int entityId, int extractId, String ancestry, String nodeTag, COMVariant[] content) throws COMException {
		connected = true;
		int kind = Integer.getInteger("vui.pick", 2);
		String text = "Picked for " + ancestry + " of entity " + entityId + " version " + extractId;
		content[0] = new COMVariant(kind == 1 ? "conref=" + entityId + ".xml#" + nodeTag
				: kind == 2 || kind == 3 ? "<" + nodeTag + ">" + text + "</" + nodeTag + ">" : kind == 4 ? text : "");
		return kind;
	}

	public String PickConrefIntoEditor(int entityId, double extractId, String ancestry, String nodeTag, String folder) throws COMException {
		connected = true;
		return extractId < 0 ? "" : (long) extractId + ".xml#" + nodeTag;
	}

	public String PickHrefIntoEditor(String entityId) throws COMException {
		connected = true;
		return entityId.equals("-1") ? "" : entityId + ".xml";
	}

	public String PickKeyrefIntoEditor(String entityId) throws COMException {
		connected = true;
		return entityId.equals("-1") ? "" : "key" + entityId;
	}

	public int UpdateObviviaNoExtract(double entityId, COMVariant file, COMVariant errorMessage) throws COMException {
		String xml = readWellFormed(file, errorMessage);
		if (xml == null)
			return -1;
		write(new File(store(), (long) entityId + ".xml"), xml);
		return 1;
	}

	/** Writes the stored entity with its extract instruction, and sends its path to the editor. */
	public void ExtractIntoEditor(double entityId, double extractId) throws COMException {
		String port = Preferences.userRoot().get("port.com.obvivia.www", null);
		if (!connected || port == null)
			throw new COMException(connected ? "No editor takes extracts" : "Not logged in");
		File file = extract((long) entityId, (long) extractId);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
			socket.getOutputStream().write(file.getPath().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new COMException(e.toString());
		}
	}

	public int SubmitReviewChanges(int reviewerId, COMVariant file, COMVariant errorMessage) throws COMException {
		String xml = readWellFormed(file, errorMessage);
		if (xml == null)
			return 0;
		int reviewId = pseudoAttribute(xml, "ObviviaReviewInfo", "review_id");
		if (refused(reviewId < 0 ? "The document has no review_id"
				: new File(store(), "reviewer_" + reviewerId + ".ended").exists() ? "Reviewer " + reviewerId + " has ended the review" : null, errorMessage))
			return 0;
		write(new File(new File(store(), "review_" + reviewId), new File(file.asString()).getName()), xml);
		return 1;
	}

	public int CompleteReview(int reviewerId, COMVariant errorMessage) throws COMException {
		File ended = new File(store(), "reviewer_" + reviewerId + ".ended");
		if (refused(!connected ? "Not logged in" : ended.exists() ? "Reviewer " + reviewerId + " has already ended the review" : null, errorMessage))
			return 0;
		write(ended, "");
		return 1;
	}

	/** Ends the review and, with loadFlag, loads the document: what was not accepted or rejected is accepted. */
	public int EndReview(int reviewId, COMVariant file, boolean loadFlag, COMVariant errorMessage) throws COMException {
		String xml = readWellFormed(file, errorMessage);
		if (xml == null)
			return 0;
		File ended = new File(store(), "review_" + reviewId + ".ended");
		int entityId = pseudoAttribute(xml, "ObviviaExtractInfo", "entity_id");
		if (refused(ended.exists() ? "Review " + reviewId + " has already ended" : loadFlag && entityId < 0 ? "The document has no entity_id" : null, errorMessage))
			return 0;
		if (loadFlag)
			write(new File(store(), entityId + ".xml"), xml.replaceAll("(?s)<\\?oxy_.*?\\?>", ""));
		write(ended, "");
		return 1;
	}

	/** The master review is the latest submission of the review, in merge/NAME_merge_review.xml. */
	public int GetMasterReview(int reviewId, COMVariant file, COMVariant errorMessage) throws COMException {
		connected = true;
		File[] submitted = new File(store(), "review_" + reviewId).listFiles();
		if (refused(submitted == null || submitted.length == 0 ? "Review " + reviewId + " has no submitted changes" : null, errorMessage))
			return 0;
		File latest = submitted[0];
		for (File f : submitted)
			if (f.lastModified() > latest.lastModified())
				latest = f;
		String name = latest.getName();
		File merge = new File(new File(folder(), "merge"), name.substring(0, name.indexOf('_') < 0 ? name.length() - 4 : name.indexOf('_')) + "_merge_review.xml");
		write(merge, read(latest));
		file.setString(merge.getPath());
		return 1;
	}

	private static boolean refused(String error, COMVariant errorMessage) {
		if (error != null)
			errorMessage.setString(error);
		return error != null;
	}

	/** @return the named file, or null with the error when not logged in or it is no well-formed XML */
	private static String readWellFormed(COMVariant file, COMVariant errorMessage) {
		if (refused(connected ? null : "Not logged in", errorMessage))
			return null;
		try {
			String xml = read(new File(file.asString()));
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler());
			return xml;
		} catch (Exception e) {
			errorMessage.setString(e.getMessage());
			return null;
		}
	}

	private static int pseudoAttribute(String xml, String target, String name) {
		Matcher m = Pattern.compile("<\\?" + target + "\\s[^?]*\\b" + name + "=\"(\\d+)\"").matcher(xml);
		return m.find() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static File extract(long entityId, long versionId) throws COMException {
		File stored = new File(store(), entityId + ".xml");
		if (!stored.exists())
			throw new COMException("Entity " + entityId + " is not in the store");
		String body = read(stored).replaceAll("(?s)<\\?(xml|ObviviaExtractInfo)\\s.*?\\?>\\s*", "");
		File file = new File(new File(folder(), "docs"), entityId + "_v" + versionId + ".xml");
		write(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?ObviviaExtractInfo entity_id=\"" + entityId + "\" version_id=\"" + versionId + "\"?>\n" + body);
		return file;
	}

	private static File folder() {
		return new File(System.getProperty("vui.dir", new File(System.getProperty("java.io.tmpdir"), "vui").getPath()));
	}

	private static File store() {
		File store = new File(folder(), "store");
		store.mkdirs();
		return store;
	}

	private static String read(File file) throws COMException {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new COMException(e.toString());
		}
	}

	private static void write(File file, String text) throws COMException {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new COMException(e.toString());
		}
	}
}
