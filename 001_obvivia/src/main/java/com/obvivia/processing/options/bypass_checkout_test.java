package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

//----------------------------------------------------------------------- 
// Purpose		Just a flag that the user doesn't need to be checked out to touch 
// Parameters	None.
// Events Used  None. We don't even do anything, just a flag
//-----------------------------------------------------------------------
public class bypass_checkout_test extends BaseOption {
	
	/**
	 * Must stay free of side effects: what matters is that the option is configured, not what it
	 * does when fired.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		
		// we don't do a thing - just need the flag.
		
		
		
	}
	
} // end bypass_checkout_test
