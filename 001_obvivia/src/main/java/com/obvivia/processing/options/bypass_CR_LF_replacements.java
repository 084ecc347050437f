package com.obvivia.processing.options;

//----------------------------------------------------------------------- 
// Purpose Flag to skip replacing the CR+LF in the attribute/component
//		   with a space
// Type			Option
// Parameters	None.
// Events Used  none.
//-----------------------------------------------------------------------
public class bypass_CR_LF_replacements extends BaseOption  {

	/* This is a flag we check for - if the flag is set we don't do the replacements */
	
}
