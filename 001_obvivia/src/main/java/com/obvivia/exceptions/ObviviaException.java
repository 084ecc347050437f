package com.obvivia.exceptions;

/**
 *  The ObviviaException is the base of all exceptions thrown by
 *  ObviviaPD code.
 */
public class ObviviaException extends Exception
{
   /**
    * Constructor for the ObviviaException object
    *
    * @param  message  The exception text
    */
   public ObviviaException(String message)
   {
      // Only the message is kept; the exception carries no cause.
      super(message);
   }
}
