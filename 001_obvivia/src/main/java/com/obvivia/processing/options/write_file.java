package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

/** Processing option write_file; currently performs no action.
 */
public class write_file extends BaseOption {

  /** Constructs a <code>write_file</code> object. */
  public write_file() {
    super();
  }

  /**
   * Calls the Obvivia write_file processing option.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

  }

}
