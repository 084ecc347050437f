/*
 * Runnable that asks the vui object to create a component from a template and opens the created
 * file in the workspace when the call returns 1. Afterwards, if there was no database connection
 * before the call but there is one now, it refreshes the extension's menus. COMException and
 * MalformedURLException are printed rather than passed on.
 */
package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.neva.COMVariant;
import com.obvivia.vui.vui;

import java.net.MalformedURLException;
import java.net.URL;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

public class NewFromTemplateAction implements Runnable {

    private OxygenWorkspaceAccessPluginExtension extension = null;
    private StandalonePluginWorkspace plugin = null;
    private vui obvivia = null;
    
    public NewFromTemplateAction(OxygenWorkspaceAccessPluginExtension ext,StandalonePluginWorkspace spw,vui obviviaApi)
    {
        extension = ext;
        plugin = spw;    
        obvivia = obviviaApi;                
    }
    
	public void run() {

		// Return immediately if the obvivia obj is null.
		if( obvivia == null )
		{
			return;
		}
        try
        {
        	// One-element COMVariant array used as an output parameter; slot 0 is read after the
        	// call as the created file's path.
        	COMVariant tmpltFile[] = new COMVariant[1]; 
        	tmpltFile[0] = new COMVariant("");
	        // Sampled before the call, because the template call may connect the user and the
	        // menus must then change.
	        boolean bConnectedBeforeCall = obvivia.CheckDBConnection();
        	int iRet = obvivia.CreateNewComponentFromTemplate( tmpltFile );
	        // Only a return of 1 counts as success. The path is then prefixed with file:/ and
	        // passed through correctUrl before opening; for example, C:\docs\new.xml becomes
	        // file:/C:\docs\new.xml before correction.
	        if( iRet == 1 )
	        {
	            // Open the file that was created
	            String unformattedFile = tmpltFile[0].asString();	            
	            // let oxygen correct the URL
	            plugin.open(new URL(plugin.getUtilAccess().correctURL( "file:/" + unformattedFile ) ));
	        }
	        // If the user was logged off during the call -- need to update menus.
	        if( !bConnectedBeforeCall && obvivia.CheckDBConnection() )
	        {
	        	extension.updateMenuItems();
	        }
        }
        catch( COMException e)
        {
            e.printStackTrace();
        }
        catch( MalformedURLException e )
        {
            e.printStackTrace();
        }
	}
}
