package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;

import java.util.Vector;

/**
 * ************************************************************************<br>
 * File Name    : store_client_key<br>
 * <br>
 * Description  : Stores the client key of the current entity in the data service.<br>
 * <br>
 * Processing   : Fired on extract_component. The client key is stored under the name<br>
 * given by the first parameter of the processing option.<br>
 *<br>
 *************************************************************************
 */
public class store_client_key extends BaseOption {
	
	public store_client_key(){
		
	}
	
	
	public void fireProcessingOption(com.obvivia.processing.ProcessingOptionData _data) throws com.obvivia.exceptions.ObviviaOptionNotFoundException{
		ObviviaEntity entity;
		
		// Runs only on the extract_component event.
		CheckOptionEventSupport("store_client_key", "extract_component", _data);
			
		CheckOptionParameters("store_client_key", _data, 132);
		
		entity = _data.getObviviaEntity();
			
			
		//let's extract the client key
		String clientKey = entity.getClientKey();
		// An empty or null client key stores nothing.
		if (clientKey != null){
			if (clientKey.length() > 0){
				//let's get the key name
				ObviviaParameters params = _data.getProcessintOption().getParameters();
				if (params != null){
				   Vector parameterList = params.getParameters();
				   if (parameterList != null){
					   //should only be one
					   ObviviaParameter param = (ObviviaParameter) parameterList.get(0);
					   if (param != null){
						   // Stores the key under that name, so a later extract can read it back.
						   _data.getDataService().addStoredItem(param.getRaw(), clientKey);
					   }
				   }
				}
			}
		}
		
	}
}
