/*
 * fireProcessingOption has an empty body, so firing this option performs no event or parameter
 * checks and changes nothing.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

public class protect extends BaseOption implements ProcOptInterface
{
  public protect() 
  {
  }
  
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
  }
  
}
