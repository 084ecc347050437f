package com.obvivia.plugin.oxygen.workspace;

import com.neva.Coroutine;
import com.neva.JCallback;

import java.net.URL;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Callback object that opens the file named by m_filename in the Oxygen workspace.
 */
public class VUIFilenameCallback extends JCallback {
 	
	String m_filename;
	
	public String getFilename()
	{
		return m_filename;
	}


	public VUIFilenameCallback()
	{		
	}

	
	/**
	 * The argument is not used; the method always returns 1, and when the URL is invalid or the
	 * open fails it clears m_filename instead of throwing.
	 */
	public int CallbackWithString(int pString){ //// *NOTE*: pString should be interpreted as a 'swig pointer' 

        try
        {
            Coroutine co = new Coroutine();
            co.addArgBSTR(m_filename );	
            // The private data must be a StandalonePluginWorkspace, or the cast fails and the file
            // name is cleared.
            StandalonePluginWorkspace wsAccess =(StandalonePluginWorkspace) getPrivateData();
    		wsAccess.open(new URL(m_filename));
        }
        catch (Exception ex)
        {
    		m_filename = "";
        }
    	
        return 1;
    }
 	
}
