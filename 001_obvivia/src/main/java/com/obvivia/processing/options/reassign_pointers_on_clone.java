/*
 * Replaces the inherited ancestor_as_attribute behaviour, so firing this option always throws
 * ObviviaOptionNotFoundException saying it is not supported for server clone.
 */
package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

public class reassign_pointers_on_clone extends ancestor_as_attribute
{
  @Override
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException 
  {
    throw new ObviviaOptionNotFoundException("Processing option reassign_pointers_on_clone not supported for server clone.");
  }
  
}
