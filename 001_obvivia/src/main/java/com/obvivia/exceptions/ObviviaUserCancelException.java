package com.obvivia.exceptions;

/**
 *  The ObviviaUserCancelException is thrown when a
 *  user cancels a request.
 */
public class ObviviaUserCancelException extends ObviviaException
{
   /**
    * Constructor for the ObviviaUserCancelException object
    *
    * @param  message  The exception text
    */
   public ObviviaUserCancelException(String message)
   {
      // The message is passed through unchanged to ObviviaException.
      super(message);
   }
}
