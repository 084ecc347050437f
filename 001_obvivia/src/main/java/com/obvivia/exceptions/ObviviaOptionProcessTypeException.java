package com.obvivia.exceptions;

import com.obvivia.processing.ProcessingOptionData;

/**
 *  The ObviviaOptionProcessTypeException is thrown when a
 *  ProcessingOption is fired for a process type it doesn't support.
 */
public class ObviviaOptionProcessTypeException extends ObviviaOptionNotFoundException
{
   /**
    * Constructor for the ObviviaOptionProcessTypeException object
    *
    * @param  _optionName  The processing option name
    * @param  _processType  The processing type
     */
   public ObviviaOptionProcessTypeException(String _optionName, int _processType)
   {
      // The message has to be built in a static helper, because a constructor may run no
      // statements before the super call.
      super(buildMessage(_optionName, _processType));
   }

   private static String buildMessage(String _optionName, int _processType)
   {
      String processName = "unknown";
      // Only the clone and load process types get a readable name; any other value reads as
      // "unknown".
      if (_processType == ProcessingOptionData.CLONE_PROCESS_TYPE)
      {
         processName = "clone";
      }
      else if (_processType == ProcessingOptionData.LOAD_PROCESS_TYPE)
      {
         processName = "load";
      }
      // Gives, for example, "Foo does not support load processing types".
      return _optionName + " does not support " + processName + " processing types";
   }
}
