/*
 * Runnable whose run does nothing. getLoadFlag assigns the fixed string "a" to the field and
 * returns it, and the constructor keeps only the vui object.
 */
package com.obvivia.plugin.oxygen.workspace;

import com.obvivia.vui.vui;

public class GetReviewLoadFlagAction implements Runnable {

	private vui obvivia = null;
	private String loadFlag = null;
	
    public GetReviewLoadFlagAction(OxygenWorkspaceAccessPluginExtension ext,vui obviviaApi){
        obvivia = obviviaApi;
    }
	public void run() {
	}
	
	public String getLoadFlag(){
		loadFlag = "a";
		return loadFlag;
	}
	
	public void setLoadFlag(String loadFlag){
		
		this.loadFlag = loadFlag;
	}

}
