package com.obvivia.exceptions;

/**
 *  The ObviviaProcOptParamMissingException is thrown when a
 *  required parameter name for a processing option is missing.
 */
public class ObviviaProcOptParamMissingException extends ObviviaOptionNotFoundException
{
   /**
    * Constructor for the ObviviaProcOptParamMissingException object
    *
    * @param  message  The exception text
    */
   public ObviviaProcOptParamMissingException(String message)
   {
      // Use this constructor when the caller already has the full text.
      super(message);
   }

   /**
    * Constructor for the ObviviaProcOptParamMissingException object
    *
    * @param  _optionName  The processing option name
    * @param  _parameterName  The parameter name
     */
   public ObviviaProcOptParamMissingException(String _optionName, String _parameterName)
   {
      // Builds the message from the option and parameter names, for example "Foo called with empty
      // parameter bar".
      super(_optionName + " called with empty parameter " + _parameterName);
   }
}
