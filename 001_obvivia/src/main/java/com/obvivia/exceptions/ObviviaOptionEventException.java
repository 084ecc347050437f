package com.obvivia.exceptions;

/**
 *  The ObviviaOptionEventException is thrown when a
 *  ProcessingOption is fired for an event it doesn't support.
 */
public class ObviviaOptionEventException extends ObviviaOptionNotFoundException
{
   /**
    * Constructor for the ObviviaOptionEventException object
    *
    * @param  _optionName  The processing option name
    * @param  _eventName  The event name
    */
   public ObviviaOptionEventException(String _optionName, String _eventName)
   {
      // Builds the message from both names, for example "Foo does not support event
      // navigator_display".
      super(_optionName + " does not support event " + _eventName);
   }
}
