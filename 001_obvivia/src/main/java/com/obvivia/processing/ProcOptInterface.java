package com.obvivia.processing;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;

import org.jdom.Element;

/**
 * Implementations are loaded by simple class name from the options package and need a public
 * no-argument constructor.
 */
public interface ProcOptInterface
{
   /**
    * Fire ProcessingOption
    *
    * @param _optionData  The option data
    * @exception ObviviaOptionNotFoundException  thrown if the processing option is not valid
    */
   public void fireProcessingOption(ProcessingOptionData _optionData) throws ObviviaOptionNotFoundException;

   /**
    * Whether this ProcessingOption fires for this Obvivia
    *
    * @param _dataService  The dataservice
    * @param _option  The processing option
    * @param _obvivia  The Obvivia
    * @param _wholeObvivia  The Obvivia XML Tree
    * @return true if the option fires
    */
   public boolean DoesProcOptFire(DataService _dataService, ObviviaProcessingOption _option, ObviviaLoadView _obvivia, Element _wholeObvivia);
}
