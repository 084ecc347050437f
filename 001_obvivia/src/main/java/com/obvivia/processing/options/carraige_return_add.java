package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/*
//----------------------------------------------------------------------- 
// Purpose		Add a carriage return after an end tag.
// Parameters	none.
// Events Used  Extract wrapper (for any component).
//-----------------------------------------------------------------------
 */
// this class extends change_tag_name but replaces its behaviour entirely;
// 		it only works on the ObviviaWrapperData 
public class carraige_return_add extends change_tag_name {
	
	/**
	 * Extends change_tag_name but never calls its tag renaming; the tag text is left as it is.
	 */
	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {
		CheckOptionEventSupport(this.getClass().getName(), "extract_wrapper", _data);
		CheckOptionParameters(this.getClass().getName(), _data, WRAPPER);
		
		// Only the end-tag side of the wrapper gets the newline; text after a start tag is
		// untouched.
		if(!_data.getWrapperData().getIsBeforeTag()) {
			_data.getWrapperData().setAfterText(_data.getWrapperData().getAfterText() + "\n");
		}
		
	}
}
