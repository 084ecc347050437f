package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

/**
 * Runnable that opens the navigator and refreshes menu items if the navigator left a connection
 * where none was before.
 */
public class OpenNavigatorAction implements Runnable {

	private OxygenWorkspaceAccessPluginExtension plugin=null;
	private vui obvivia=null;

	
	
	/**
	 * Constructor.
	 * 
	 * @param ext - the extension that is creating this launcher
	 * @param v	- the vui object that is used to call the Obvivia API
	 */
	public OpenNavigatorAction(OxygenWorkspaceAccessPluginExtension ext, vui v){
		plugin=ext;
		obvivia=v;
	}
	
	@Override
	public void run() {
		if((plugin!=null) && (obvivia!=null)){
			try {
				boolean isConnected,bConnectedBeforeCall;
				bConnectedBeforeCall=obvivia.CheckDBConnection();
				obvivia.OpenNavigator();
				isConnected=obvivia.CheckDBConnection();
				// The refresh runs only on a transition from disconnected to connected, not when
				// already connected.
				if((bConnectedBeforeCall==false) && isConnected==true)
					plugin.updateMenuItems();
			} catch (COMException e) {
				e.printStackTrace();
			}
		}
	}

}
