package com.obvivia.exceptions;

/**
 *  The ObviviaOptionNotFoundException is thrown when a
 *  ProcessingOption cannot be found as a valid option
 *  for the processing context.
 */
public class ObviviaOptionNotFoundException extends ObviviaException
{
   /**
    * Constructor for the ObviviaOptionNotFoundException object
    *
    * @param  message  The exception text
    */
   public ObviviaOptionNotFoundException(String message)
   {
      // The message is passed through unchanged; subclasses here build their own text before
      // calling this.
      super(message);
   }
}
