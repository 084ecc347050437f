package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

/**
 * Runnable that opens the image pick list, connecting to the database first when no connection
 * exists yet.
 */
public class OpenImagePickerAction implements Runnable {

	private OxygenWorkspaceAccessPluginExtension extension=null;
	private vui obvivia=null;

	
	
	/**
	 * Constructor.
	 * 
	 * @param ext - the extension that is creating this launcher 
	 * @param v	- the vui object that is used to call the Obvivia API
	 */
	public OpenImagePickerAction(OxygenWorkspaceAccessPluginExtension ext, vui v){
		extension=ext;
		obvivia=v;
	}
	
	@Override
	public void run() {
		try {
			if(obvivia!=null){
				boolean isConnected,bConnectedBeforeCall=false;
				isConnected=obvivia.CheckDBConnection();
				bConnectedBeforeCall=isConnected;
				if(isConnected==false)
					isConnected=obvivia.ConnectToDB();
				if(isConnected){
					obvivia.OpenImagePickList();
					// Menu items are refreshed only when this call made the connection, so they
					// can reflect the newly connected state.
					if(bConnectedBeforeCall==false)
						extension.updateMenuItems();
				}
			}
		} catch (COMException e) {
			e.printStackTrace();
		}
	}

}
