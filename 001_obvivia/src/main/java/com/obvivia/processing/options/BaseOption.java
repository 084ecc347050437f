package com.obvivia.processing.options;

import com.obvivia.database.DataService;
import com.obvivia.design.ObviviaAttribute;
import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaDocument;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityAttribute;
import com.obvivia.design.ObviviaLoadView;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionEventException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.exceptions.ObviviaOptionProcessTypeException;
import com.obvivia.exceptions.ObviviaProcOptParamMissingException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.processing.WrapperData;

import java.sql.Connection;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Base Template Processing Option class.
 *
 */
public class BaseOption implements ProcOptInterface {
	// Flags indicating what parameters a particular option needs.
	// These must be powers of 2
	public static final int ELEMENT = 1;
	/**
	 * Each flag is a distinct bit so several can be OR-ed into one mask for CheckOptionParameters,
	 * e.g. ELEMENT | DATASERVICE = 5 asks for both an element and a data service.
	 */
	public static final int ATTRIBUTE = 2;
	public static final int DATASERVICE = 4;
	public static final int CONNECTION = 8;
	public static final int LOADVIEW = 16;
	public static final int EDITVIEW = 32;
	public static final int RAWID = 64;
	public static final int VASONTENTITY = 128;
	/**
	 * Selects getOldAttribute, checked as a ObviviaEntityAttribute.
	 */
	public static final int OLDATTRIBUTE = 256;  // This parameter is used to support old (before OBVIVIA_ATTRIBUTE) attributes.
	/**
	 * Checked with the load-view check, so a missing extract view is reported as "ObviviaLoadView".
	 */
	public static final int EXTRACTVIEW = 512;
	public static final int TEXT = 1024;
	public static final int VASONTDOCUMENT = 2048;
	public static final int VASONTCOMPONENT = 4096;
	public static final int VASONTATTRIBUTE = 8192;
	public static final int TARGETENTITY = 16384;
	public static final int VASONTELEMENT = 32768;
	public static final int PARENTENTITY = 65536;
	public static final int WRAPPER = 131072;
	/**
	 * The highest flag is 2^18; a new flag must take the next unused power of two and needs its
	 * own branch in CheckOptionParameters.
	 */
	public static final int TARGETEDITVIEW = 262144;

	public BaseOption () {
	}

	/**
	 * Subclasses override this; reaching the base version means the option has no implementation
	 * and always throws.
	 */
	public void fireProcessingOption(ProcessingOptionData pProcessingOptionData)
										 throws ObviviaOptionNotFoundException {
		
		throw new ObviviaOptionNotFoundException(" fireProcessingOption called from BaseOption for " +
													pProcessingOptionData.getProcessintOption().getName());
	}


	/**
	 * An "optional" method that each Processing option can implement
	 * if the processing should only run in very specific circumstances.  such
	 * as Entity is this kind or the RAW_TYPE doesn't equal this value then
	 * the processing option is not fired and the method returns false.
	 *
	 * @param dsource - Data Service to do stuff with
	 * @param pProcessingOption - The Processing Option to be fired
	 * @param lView - the Load View of the element
	 * @param element - the element being processed
	 * @return true - option is fired, false - option is not fired
	 */
	public boolean DoesProcOptFire(DataService dsource, ObviviaProcessingOption pProcessingOption, ObviviaLoadView lView, Element element) {
		// The base class lets every option fire; subclasses narrow this by entity, raw type and
		// similar conditions.
		return(true);
	}

	
	// Make sure this Processing Option supports the event name(s)
	public void CheckOptionEventSupport(String pOptionName, List pEventNames, ProcessingOptionData pProcOptParams)
												   throws ObviviaOptionNotFoundException {
		String eventName;
		boolean foundOne = false;

		// Fails first on missing data or option, so the loops below can dereference the option
		// safely.
		checkProcessingOptionData(pOptionName, pProcOptParams);

		// A null or empty list finds no match and always throws. All entries are scanned even
		// after a match; each must be a String.
		if (pEventNames != null) {
			for (int nI = 0; nI < pEventNames.size(); nI++) {
				eventName = (String)pEventNames.get(nI);
				// Usage is compared ignoring case; a null usage throws NullPointerException rather
				// than the event exception.
				if (pProcOptParams.getProcessintOption().getUsage().equalsIgnoreCase(eventName)) {
					foundOne = true;
				}
			}
		}
		
		if (!foundOne) {
			// Reports the option's own usage, whereas the single-name overload reports the
			// requested event name.
			throw new ObviviaOptionEventException(pOptionName, pProcOptParams.getProcessintOption().getUsage());
		}
	}

	
	// Make sure this Processing Option supports the event name
	public void CheckOptionEventSupport(String pOptionName, String pEventName, ProcessingOptionData pProcOptParams)
												   throws ObviviaOptionNotFoundException {

		checkProcessingOptionData(pOptionName, pProcOptParams);

		// A null pEventName never matches and throws the event exception.
		if (!pProcOptParams.getProcessintOption().getUsage().equalsIgnoreCase(pEventName))
			throw new ObviviaOptionEventException(pOptionName, pEventName);
	}


	// Make sure this Processing Option supports the Process Type(s)
	public void CheckOptionProcessTypeSupport(String pOptionName, List pProcessTypes, ProcessingOptionData pProcOptParams)
												   throws ObviviaOptionNotFoundException {
   	    Integer processType;
		boolean foundOne = false;

		checkProcessingOptionData(pOptionName, pProcOptParams);

		// A null or empty list always throws. Each entry must be an Integer; a null entry throws
		// NullPointerException on unboxing.
		if (pProcessTypes != null) {
		    for (int nI = 0; nI < pProcessTypes.size(); nI++) {
			    processType = (Integer)pProcessTypes.get(nI);
  			    if (pProcOptParams.getProcessType() == processType.intValue()) {
				    foundOne = true;
			    }
		    }
		}

		if (!foundOne) {
			throw new ObviviaOptionProcessTypeException(pOptionName, pProcOptParams.getProcessType());
		}
	}


	// Make sure this Processing Option supports the Process Type
	public void CheckOptionProcessTypeSupport(String pOptionName, int pnProcessType, ProcessingOptionData pProcOptParams)
												   throws ObviviaOptionNotFoundException {

		checkProcessingOptionData(pOptionName, pProcOptParams);

  	    // Exact integer match; the exception carries the expected type, not the actual one.
  	    if (pProcOptParams.getProcessType() != pnProcessType)
			throw new ObviviaOptionProcessTypeException(pOptionName, pnProcessType);
	}


	// Check any Processing Option parameters indicated in the flags
	public void CheckOptionParameters(String pOptionName, ProcessingOptionData pProcOptParams, int pnParamFlags)
												throws ObviviaProcOptParamMissingException {

		// Only the bits set in pnParamFlags are checked, in the fixed order below, and the first
		// missing parameter throws; unknown bits are ignored. A mask of 0 checks nothing beyond
		// the data itself.
		checkProcessingOptionData(pOptionName, pProcOptParams);

		// Bits are tested with "> 0"; this stays correct because no flag uses the sign bit.
		if ((pnParamFlags & ATTRIBUTE) > 0) {
  			checkAttribute(pOptionName, pProcOptParams.getAttribute());
		}
		if ((pnParamFlags & ELEMENT) > 0) {
			checkElement(pOptionName, pProcOptParams.getElement());
		}
		if ((pnParamFlags & DATASERVICE) > 0) {
			checkDataService(pOptionName, pProcOptParams.getDataService());
		}
		if ((pnParamFlags & CONNECTION) > 0) {
			checkConnection(pOptionName, pProcOptParams.getConnection());
		}
		if ((pnParamFlags & LOADVIEW) > 0) {
  			checkLoadView(pOptionName, pProcOptParams.getLoadView());
		}
		if ((pnParamFlags & EDITVIEW) > 0) {
  			checkEditView(pOptionName, pProcOptParams.getEditView());
		}
		if ((pnParamFlags & RAWID) > 0) {
			checkOriginalRawId(pOptionName, pProcOptParams.getOriginalRawId());
		}
		if ((pnParamFlags & VASONTENTITY) > 0) {
			checkObviviaEntity(pOptionName, pProcOptParams.getObviviaEntity());
		}
		if ((pnParamFlags & OLDATTRIBUTE) > 0) {
  			checkObviviaEntityAttribute(pOptionName, pProcOptParams.getOldAttribute());
		}
		if ((pnParamFlags & EXTRACTVIEW) > 0) {
			checkLoadView(pOptionName, pProcOptParams.getExtractView());
		}
		if ((pnParamFlags & TEXT) > 0) {
			checkText(pOptionName, pProcOptParams.getText());
		}
		if ((pnParamFlags & VASONTDOCUMENT) > 0) {
  			checkObviviaDocument(pOptionName, pProcOptParams.getObviviaDoc());
		}
		if ((pnParamFlags & VASONTCOMPONENT) > 0) {
			checkObviviaComponent(pOptionName, pProcOptParams.getObviviaComponent());
		}
		if ((pnParamFlags & VASONTATTRIBUTE) > 0) {
			checkObviviaAttribute(pOptionName, pProcOptParams.getObviviaAttribute());
		}
		if ((pnParamFlags & VASONTELEMENT) > 0) {
			checkObviviaElement(pOptionName, pProcOptParams.getObviviaElement());
		}
		if ((pnParamFlags & TARGETENTITY) > 0) {
			checkTargetObviviaEntity(pOptionName, pProcOptParams.getTargetObviviaEntity());
		}
		if ((pnParamFlags & PARENTENTITY) > 0) {
			checkParentObviviaEntity(pOptionName, pProcOptParams.getParentObviviaEntity());
		}
		if ((pnParamFlags & WRAPPER) > 0) {
			checkWrapperData(pOptionName, pProcOptParams.getWrapperData());
		}
		if ((pnParamFlags & TARGETEDITVIEW) > 0) {
			checkTargetEditView(pOptionName, pProcOptParams.getTargetEditView());
		}
	}


	/**
	 * Check the ObviviaAttribute in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pObviviaAttribute - the attribute to check; if null an Exception is thrown.
	 */
	private void checkObviviaAttribute(String pOptionName, ObviviaAttribute pObviviaAttribute)
												 throws ObviviaProcOptParamMissingException {
		// Check for obvivia attribute
		if (pObviviaAttribute == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaAttribute");
	}


	/**
	 * Check the state of the ProcessingOptionData passed in.
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pProcOptParams - if it or its processing option is null then throw a Exception.
	 * @throws ObviviaProcOptParamMissingException
	 */
	private void checkProcessingOptionData(String pOptionName, ProcessingOptionData pProcOptParams)
											throws ObviviaProcOptParamMissingException {
		// Every public check calls this first, so both null data and a null option become a
		// missing-parameter exception.
		if (pProcOptParams == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ProcessingOptionData");

		if (pProcOptParams.getProcessintOption() == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ProcessingOption");
	}


	/**
	 * Check the Element in ProcessingOptionData
	 */
	private void checkElement(String pOptionName, Element pElement)
																   throws ObviviaProcOptParamMissingException {
		// Check for Element
		if (pElement == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Element");
	}


	/**
	 * Check the Attribute in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pAttribute - the attribute to check; if null an Exception is thrown.
	 */
	private void checkAttribute(String pOptionName, Attribute pAttribute)
																   throws ObviviaProcOptParamMissingException {
		// Check for Attribute
		if (pAttribute == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Attribute");
	}

	/**
	 * Check the load view in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pLView - the load view to check; if null an Exception is thrown.
	 */
	private void checkLoadView(String pOptionName, ObviviaLoadView pLView)
																   throws ObviviaProcOptParamMissingException {
		// Check for load view
		if (pLView == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaLoadView");
	}


	/**
	 * Check the edit view in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pEditView - the edit view to check; if null an Exception is thrown.
	 */
	private void checkEditView(String pOptionName, ObviviaEditView pEditView)
																   throws ObviviaProcOptParamMissingException {
		// Check for edit view
		if (pEditView == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaEditView");
	}


	/**
	 * Check the original raw id in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pOldRawId - the raw id to check; if null an Exception is thrown.
	 */
	private void checkOriginalRawId(String pOptionName, Double pOldRawId) throws ObviviaProcOptParamMissingException {
		// Check for original raw id
		if (pOldRawId == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Original Raw ID");
	}

	/**
	 * Check the database connection in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pConnection - the connection to check; if null an Exception is thrown.
	 */
	private void checkConnection(String pOptionName, Connection pConnection)
											   throws ObviviaProcOptParamMissingException {
		// Check for database connection
		if (pConnection == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Connection");
	}

	/**
	 * Check the data service in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pDataService - the data service to check; if null an Exception is thrown.
	 */
	private void checkDataService(String pOptionName, DataService pDataService)
												 throws ObviviaProcOptParamMissingException {
		// Check for data service
		if (pDataService == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "DataService");
	}

	/**
	 * Check the ObviviaEntity in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pEntity - the entity to check; if null an Exception is thrown.
	 */
	private void checkObviviaEntity(String pOptionName, ObviviaEntity pEntity)
												   throws ObviviaProcOptParamMissingException {

		// Check for Entity
		if (pEntity == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaEntity");
	}

	/**
	 * Check the target ObviviaEntity in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pTargetEntity - the target entity to check; if null an Exception is thrown.
	 */
	private void checkTargetObviviaEntity(String pOptionName, ObviviaEntity pTargetEntity)
														 throws ObviviaProcOptParamMissingException {
		if (pTargetEntity == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "TargetObviviaEntity");
	}
	
	/**
	 * Check target edit view
	 * 
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pTargetEditView - the target edit view to check; if null an Exception is thrown.
	 */
	private void checkTargetEditView(String pOptionName, ObviviaEditView pTargetEditView) throws ObviviaProcOptParamMissingException {
	    if (pTargetEditView == null) {
	        throw new ObviviaProcOptParamMissingException(pOptionName, "TargetEditView");
        }
    }	

	/**
	 * Check the ObviviaEntityAttribute in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pEntityAttribute - the entity attribute to check; if null an Exception is thrown.
	 */
	private void checkObviviaEntityAttribute(String pOptionName, ObviviaEntityAttribute pEntityAttribute)
													 throws ObviviaProcOptParamMissingException {

		// Check for Entity Attribute
		if (pEntityAttribute == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaEntityAttribute");
	}


	/**
	 * Check the ObviviaDocument in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pDoc - the document to check; if null an Exception is thrown.
	 */
	private void checkObviviaDocument(String pOptionName, ObviviaDocument pDoc)
												 throws ObviviaProcOptParamMissingException {
		// Check for obvivia document
		if (pDoc == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaDocument");
	}


	/**
	 * Check the ObviviaComponent in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pComp - the component to check; if null an Exception is thrown.
	 */
	private void checkObviviaComponent(String pOptionName, ObviviaComponent pComp)
												 throws ObviviaProcOptParamMissingException {
		// Check for obvivia component
		if (pComp == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaComponent");
	}


	/**
	 * Check the ObviviaElement in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pVe - the element to check; if null an Exception is thrown.
	 */
	private void checkObviviaElement(String pOptionName, ObviviaElement pVe)
												 throws ObviviaProcOptParamMissingException {
		// Check for obvivia element
		if (pVe == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "ObviviaElement");
	}


	/**
	 * Check the Text String in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pText - the text to check; if null an Exception is thrown.
	 */
	private void checkText(String pOptionName, String pText)
												 throws ObviviaProcOptParamMissingException {
		// Check for text
		if (pText == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Text String");
	}


	/**
	 * Check the WrapperData in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pWrapper - the wrapper data to check; if null an Exception is thrown.
	 */
	private void checkWrapperData(String pOptionName, WrapperData pWrapper)
												 throws ObviviaProcOptParamMissingException {
		// Check for WrapperData
		if (pWrapper == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Wrapper data");
	}


	/**
	 * Check the parent ObviviaEntity in ProcessingOptionData
	 *
	 * @param pOptionName - Option name to be checking parameters for.
	 * @param pEntity - the parent entity to check; if null an Exception is thrown.
	 */
	private void checkParentObviviaEntity(String pOptionName, ObviviaEntity pEntity)
												   throws ObviviaProcOptParamMissingException {

		// Check for Parent Entity
		if (pEntity == null)
			throw new ObviviaProcOptParamMissingException(pOptionName, "Parent Entity");
	}


	/**
	 * Tries to find a parameter in the procedure parameter list.
	 *
	 * @param pObviviaProcessingOptionData - The ProcessingOptionData that contains both the parameters and the procedure that contains
   	 *										the parameters.
	 * @param pParameterName - name of the parameter to look up.
	 * @return the parameter value, or null if the option has no parameters
	 */
	protected String getParameterString(ProcessingOptionData pObviviaProcessingOptionData, String pParameterName)
	{
		// A null option throws here because this helper skips checkProcessingOptionData.
		String apValue = null;
		
		ObviviaParameters params = pObviviaProcessingOptionData.getProcessintOption().getParameters();
		if (params != null) {
			// Returns null when the option has no parameter list; what happens for an unknown name
			// depends on getParameterValueString.
			apValue = params.getParameterValueString(pParameterName);
		}
		
		return(apValue);
	}


	/**
	 * Tries to find a parameter in the procedure parameter list.
	 *
	 * @param pObviviaProcessingOptionData - The ProcessingOptionData that contains both the parameters and the procedure that contains
   	 *										the parameters.
	 * @param pParameterName - name of the parameter to look up.
	 * @return the parameter value as a Double, or null if it is missing or empty
	 */
	protected Double getParameterDouble(ProcessingOptionData pObviviaProcessingOptionData, String pParameterName)
	{
		Double           apValueDouble = null;
		String           apValueString = null;
		ObviviaParameters params        = pObviviaProcessingOptionData.getProcessintOption().getParameters();

		if (params != null) {
			apValueString = params.getParameterValueString(pParameterName);
			
			// An empty string is treated like a missing value and gives null instead of a parse
			// error.
			if ((apValueString != null) && (apValueString.length() > 0)) {
				// Text that is not numeric throws NumberFormatException, for example "abc"; "2.5"
				// gives 2.5.
				apValueDouble = new Double(apValueString);
			}
		}
		
		return(apValueDouble);
	}

}
