package com.obvivia.plugin.oxygen.workspace;

import com.neva.COMException;
import com.neva.COMVariant;
import com.obvivia.vui.vui;

import java.awt.Component;
import java.awt.Cursor;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Fetches the master review for the current editor's review id through the vui object. On a return
 * of 1 it opens the merge review file derived from the editor's location.
 */
public class GetMasterReviewAction implements Runnable {

    private OxygenWorkspaceAccessPluginExtension extension = null;
    private StandalonePluginWorkspace plugin = null;
    private vui obvivia = null;
    
    public GetMasterReviewAction(OxygenWorkspaceAccessPluginExtension ext,StandalonePluginWorkspace spw,vui obviviaApi)
    {
        extension = ext;
        plugin = spw;
        obvivia = obviviaApi;                
    }
    
	public void run() {

		// Return immediately if the obvivia obj is null.
		if( obvivia == null ) return;
		
        try
        {
        	WSEditor editor = extension.getCurrentEditor();
	        if( editor != null )
	        {   
				// Get the review ID
				int review_id = extension.getReviewID( editor );
				// get the review 
    	        Component glassPane = extension.getRootGlassPane();
    	        COMVariant bstrErrorMsg = new COMVariant("");
    	        COMVariant bstrFileName = new COMVariant( "" );
    	        String fullPathToFile = "";
    	        int iRet = 0;
    	        // The connection state is read before the call. Menus are refreshed only when it
    	        // changes from disconnected to connected.
    	        boolean bConnectedBeforeCall = obvivia.CheckDBConnection();
    	        try
                {      // Display the swing 'wait' cursor
    	            if( glassPane != null )
    	            {
    	            	glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	                glassPane.setVisible(true);
    	            }
 	                iRet =obvivia.GetMasterReview( review_id, bstrFileName, bstrErrorMsg );
    	        }
    	        finally
    	        {
    	        	if( glassPane != null )
    	            {
    	            	glassPane.setCursor(Cursor.getDefaultCursor());
    	                glassPane.setVisible(false);
    	            }    	        	
    	        }
    	        // On success, open the merge review file
    	        if( iRet == 1)
    	        {
	        		try {
	        			// The merge review file is <path>/merge/<fileName>_merge_review.xml,
	        			// where <path> is the parent of the folder holding the current document.
	        			
	        			// get the ref doc
		                String fileName = editor.getEditorLocation().toExternalForm();
		    	        // Example: "file:/C:/rev/r12/topic_v1.xml" gives filePath "file:/C:/rev",
		    	        // mergeFileName "topic" and "file:/C:/rev/merge/topic_merge_review.xml".
		    	        // The first '_' in the whole path must come after the last '/'. With no
		    	        // '_', or one only in a folder name, substring throws.
		    	        String sourceFile = URLDecoder.decode(fileName, "UTF-8" );
		    	        // find the first _ ==> <filename>_merge_review.xml,locked.xml
		    	        //  or <filename>[.branch].[vN].xml,locked.xml
		    	        int end_offset = sourceFile.indexOf("_");
		    	        // find the last / ==> right of the / is <filename>_merge_review.xml,locked.xml
		    	        int start_offset  = sourceFile.lastIndexOf("/");
		    	        // the path going to walk up to the _<review.xml,locked.xml> node
		    	        String filePath = sourceFile.substring( 0 , start_offset );
		    	        // go back to the parent of the _<review.xml.locked.xml>
		    	        int folder_start_offset  = filePath.lastIndexOf("/");
		    	        filePath = filePath.substring(0, folder_start_offset);		    	        
		    	        String mergeFileName = sourceFile.substring( start_offset + 1, end_offset );
		    	        mergeFileName = mergeFileName + "_merge_review.xml";
		    	        fullPathToFile = filePath + "/merge/" + mergeFileName;		    	        
		    	        URL url = new URL(fullPathToFile );
		                plugin.open(url);

		        	} catch (UnsupportedEncodingException e) {
		    			e.printStackTrace();
		    		}       	        	
    	        } 
    	        // If the user was logged off during the getRef -- need to update menus.
                if( !bConnectedBeforeCall && obvivia.CheckDBConnection() )
                {
                	extension.updateMenuItems();
                }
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
