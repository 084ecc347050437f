package ro.sync.exml.plugin.workspace;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Stand-in for the Oxygen XML Editor's workspace plug-in extension: what the editor calls when it
 * has started and when it is closing.
 */
public interface WorkspaceAccessPluginExtension {
	void applicationStarted(StandalonePluginWorkspace pluginWorkspaceAccess);

	/** @return false to keep the editor from closing */
	boolean applicationClosing();
}
