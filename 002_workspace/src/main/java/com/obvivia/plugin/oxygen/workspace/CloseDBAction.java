/*
 * Runnable that asks the vui object to disconnect from its database. It refreshes the extension's
 * menus only if CheckDBConnection then reports no connection, and shows the logged-out message
 * either way. A null vui makes it a no-op.
 */
package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

public class CloseDBAction implements Runnable {

	private OxygenWorkspaceAccessPluginExtension extension = null;
	private vui obvivia = null;

    public CloseDBAction(OxygenWorkspaceAccessPluginExtension ext,vui obviviaApi)
	{
		extension = ext;
		obvivia = obviviaApi;
	}
	
	@Override
	public void run() {
		if( obvivia != null )
		{
			try
			{
				// One-element array passed as an output slot to DisconnectFromDB; its contents are
				// not read afterward.
				int disconResult[] = new int[1];
				obvivia.DisconnectFromDB(disconResult);
				if( !obvivia.CheckDBConnection() )
				{
					extension.updateMenuItems();
				}
                extension.showMessage( "You have been successfully logged out of Obvivia.");
			}
			catch( COMException e )
			{
				e.printStackTrace();
			}
		}
	}
}
