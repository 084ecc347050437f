/*
 * Runnable that calls About on the vui object it was given. It does nothing when that object is
 * null and prints a COMException instead of passing it on.
 */
package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.obvivia.vui.vui;

public class AboutObviviaAction
	 implements Runnable
{
    private vui obvivia = null;

	/**
	 * The extension argument is not stored; only the vui object is kept for run.
	 */
	public AboutObviviaAction(OxygenWorkspaceAccessPluginExtension ext,vui obviviaApi) {
        obvivia = obviviaApi;
    }

	@Override
	public void run() {
        if( obvivia != null )
        {
            try
            {
                obvivia.About();
            }
            catch(COMException e ) 
            {
                e.printStackTrace();
            }
        }
	}
}
