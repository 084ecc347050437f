package com.obvivia.exceptions;

/**
 *  The ObviviaSimultaneousLoadException is thrown when a
 *  load request cannot be completed when another
 *  load request is still in progress.
 */
public class ObviviaSimultaneousLoadException extends ObviviaException
{
   /**
    * Constructor for the ObviviaSimultaneousLoadException object
    *
    * @param  message  The exception text
    */
   public ObviviaSimultaneousLoadException(String message)
   {
      // The message is passed through unchanged to ObviviaException.
      super(message);
   }
}
