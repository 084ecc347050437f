package com.obvivia.exceptions;

/**
 *  The ObviviaCheckOutException is thrown when a
 *  checkout request cannot be completed for some reason.
 */
public class ObviviaCheckOutException extends ObviviaException
{
   /**
    * Constructor for the ObviviaCheckOutException object
    *
    * @param  message  The exception text
    */
   public ObviviaCheckOutException(String message)
   {
      // The message is passed through unchanged to ObviviaException.
      super(message);
   }
}
