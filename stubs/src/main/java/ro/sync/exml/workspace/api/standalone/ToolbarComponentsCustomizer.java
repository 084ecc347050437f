package ro.sync.exml.workspace.api.standalone;

/**
 * Stand-in for the Oxygen XML Editor's customizer of a toolbar's components, called as the toolbar
 * is shown.
 */
public interface ToolbarComponentsCustomizer {
	void customizeToolbar(ToolbarInfo toolbarInfo);
}
