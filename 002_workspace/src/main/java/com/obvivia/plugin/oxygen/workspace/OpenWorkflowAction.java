package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

/**
 * Runnable that opens the workflow window; connection state is checked before and after the call.
 */
public class OpenWorkflowAction implements Runnable {

	private OxygenWorkspaceAccessPluginExtension extension=null;
	private vui obvivia=null;

	
	
	/**
	 * Constructor.
	 * 
	 * @param ext - the extension that is creating this launcher 
	 * @param v	- the vui object that is used to call the Obvivia API
	 */
	public OpenWorkflowAction(OxygenWorkspaceAccessPluginExtension ext, vui v){
		extension=ext;
		obvivia=v;
	}
	
	@Override
	public void run() {
		if(obvivia!=null){
			try {
				boolean isConnected,bConnectedBeforeCall;
				bConnectedBeforeCall=obvivia.CheckDBConnection();
				obvivia.OpenWorkflow();
				isConnected=obvivia.CheckDBConnection();
				// Menu items change only when OpenWorkflow itself established the connection.
				if((bConnectedBeforeCall==false) && isConnected==true)
					extension.updateMenuItems();
			} catch (COMException e) {
				e.printStackTrace();
			}
		}
	}

}
