package ro.sync.exml.workspace.api.standalone;

import javax.swing.JComponent;

/**
 * Stand-in for the Oxygen XML Editor's description of a toolbar: its components, which a
 * ToolbarComponentsCustomizer may replace.
 */
public class ToolbarInfo {
	private JComponent[] components;

	public ToolbarInfo(JComponent[] components) {
		this.components = components;
	}

	public JComponent[] getComponents() {
		return components;
	}

	public void setComponents(JComponent[] components) {
		this.components = components;
	}
}
