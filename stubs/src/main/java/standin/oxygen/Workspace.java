package standin.oxygen;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ToolbarComponentsCustomizer;
import ro.sync.exml.workspace.api.standalone.ToolbarInfo;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * Stand-in for the Oxygen XML Editor's workspace, hosting a plug-in: a main window (never shown)
 * whose menu bar takes the plug-in's menus, and the open editors. Its own dialogs are printed and
 * answered with the answers given beforehand (the first button when none is left). It plays the
 * user for the other message boxes as well: each one that shows is printed and closed.
 */
public class Workspace implements StandalonePluginWorkspace, UtilAccess {
	private final JFrame frame = new JFrame("Oxygen XML Editor (stand-in)");
	private final Timer user = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			closeMessageBoxes();
		}
	});
	private final List<Editor> editors = new ArrayList<Editor>();
	private final List<WSEditorChangeListener> listeners = new CopyOnWriteArrayList<WSEditorChangeListener>();
	private final List<ToolbarComponentsCustomizer> toolbarCustomizers = new CopyOnWriteArrayList<ToolbarComponentsCustomizer>();
	private final Queue<String> answers = new ConcurrentLinkedQueue<String>();
	private final List<String> messages = new CopyOnWriteArrayList<String>();
	private Editor current = null;
	private List<Window> shownAtLastTick = new ArrayList<Window>();

	public Workspace() {
		frame.setJMenuBar(new JMenuBar());
		user.start();
	}

	/**
	 * Unlike Oxygen, which shows a modal dialog and waits for the user, this answers at once from
	 * the queued answers; an unknown or missing name picks the first button.
	 */
	public int showConfirmDialog(String title, String message, String[] buttonNames, int[] buttonIds) {
		int button = Math.max(0, Arrays.asList(buttonNames).indexOf(answers.poll()));
		show(title + ": " + message + " [" + buttonNames[button] + "]");
		return buttonIds[button];
	}

	public void showInformationMessage(String message) {
		show("Information: " + message);
	}

	public void showErrorMessage(String message) {
		show("Error: " + message);
	}

	public synchronized boolean open(URL url) {
		Editor editor = (Editor) getEditorAccess(url, MAIN_EDITING_AREA);
		if (editor == null) {
			for (WSEditorChangeListener listener : listeners)
				listener.editorAboutToBeOpened(url);
			try {
				editor = new Editor(this, url);
			} catch (Exception e) {
				showErrorMessage("Cannot open " + url + ": " + e.getMessage());
				return false;
			}
			editors.add(editor);
			current = editor;
			show("Opened " + url);
			for (WSEditorChangeListener listener : listeners)
				listener.editorOpened(url);
		}
		current = editor;
		for (WSEditorChangeListener listener : listeners)
			listener.editorSelected(url);
		return true;
	}

	synchronized boolean close(Editor editor) {
		URL url = editor.getEditorLocation();
		for (WSEditorChangeListener listener : listeners)
			if (!listener.editorAboutToBeClosed(url))
				return false;
		editors.remove(editor);
		if (current == editor)
			current = editors.isEmpty() ? null : editors.get(editors.size() - 1);
		show("Closed " + url);
		return true;
	}

	public boolean delete(URL url) {
		try {
			return Files.deleteIfExists(Paths.get(url.toURI()));
		} catch (Exception e) {
			showErrorMessage("Cannot delete " + url + ": " + e);
			return false;
		}
	}

	public UtilAccess getUtilAccess() {
		return this;
	}

	public String correctURL(String url) {
		return url.replace('\\', '/').replace(" ", "%20").replaceFirst("^file:/+", "file:/");
	}

	/**
	 * The editing area is ignored here, unlike Oxygen, which keeps the main editing area and the
	 * DITA maps manager apart.
	 */
	public synchronized WSEditor getCurrentEditorAccess(int editingArea) {
		return current;
	}

	public synchronized WSEditor getEditorAccess(URL location, int editingArea) {
		for (Editor editor : editors)
			if (editor.getEditorLocation().toExternalForm().equals(location.toExternalForm()))
				return editor;
		return null;
	}

	public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
		listeners.add(listener);
	}

	public void addToolbarComponentsCustomizer(ToolbarComponentsCustomizer customizer) {
		toolbarCustomizers.add(customizer);
	}

	/** The toolbar as it is shown: as the registered customizers leave it. */
	void customizeToolbar(ToolbarInfo toolbar) {
		for (ToolbarComponentsCustomizer customizer : toolbarCustomizers)
			customizer.customizeToolbar(toolbar);
	}

	public Object getParentFrame() {
		return frame;
	}

	/** The user's answer (a button's name) to the next confirmation dialog. */
	public void answer(String buttonName) {
		answers.add(buttonName);
	}

	/** @return what the dialogs and message boxes said, in order */
	public List<String> getMessages() {
		return messages;
	}

	public JMenuItem getMenuItem(String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
			for (Component item : bar.getMenu(m).getMenuComponents())
				if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(text))
					return (JMenuItem) item;
		return null;
	}

	/**
	 * The user clicks the menu item and waits for the work it started: the plug-in runs that on a
	 * thread named after the item.
	 */
	public boolean invokeMenuItem(String text) throws Exception {
		final JMenuItem item = getMenuItem(text);
		if (item == null || !item.isEnabled()) {
			show("No enabled menu item " + text);
			return false;
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				item.doClick(0);
			}
		});
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals(text))
				thread.join();
		return true;
	}

	/** The editor's end: its window and its user go. */
	public void dispose() {
		user.stop();
		frame.dispose();
	}

	private void show(String message) {
		messages.add(message);
		System.out.println(message);
	}

	/**
	 * Closes each message box that was already showing at the last tick: one closed as it is still
	 * being shown would leave its caller waiting.
	 */
	private void closeMessageBoxes() {
		List<Window> showing = new ArrayList<Window>();
		for (Window window : Window.getWindows())
			if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0
					&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
				showing.add(window);
				if (shownAtLastTick.contains(window)) {
					JOptionPane box = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					show("Message: " + box.getMessage());
					box.setValue(JOptionPane.OK_OPTION);
				}
			}
		shownAtLastTick = showing;
	}
}
