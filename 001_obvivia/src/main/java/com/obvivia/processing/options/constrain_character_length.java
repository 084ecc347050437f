package com.obvivia.processing.options;

import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaException;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.processing.ObviviaProcessingOption;
import com.obvivia.utilities.DataUtilities;

import java.util.Vector;

import org.jdom.Element;

/**
 * If the processing option is supported then this class tests for a minimum and maximum length based on two arguments,
 *	the minimum and maximum number of valid characters allowed. If the test fails the input is flagged as needing
 *		attention by setting the obvivia.incomplete attribute, on the element for a ProcessingOptionData.LOAD_PROCESS_TYPE
 *		and on the entity for a ProcessingOptionData.CLONE_PROCESS_TYPE.
 *
 * @package	com.obvivia.processing.options
 * @see		com.obvivia.processing.options.BaseOption
 */

public class constrain_character_length extends BaseOption {

	/**
	 * If the processing option is supported tests the element/entity for character length, if out of range
	 *	add supported action
	 *
	 *	@param data ProcessingOptioNData the data to be tested
	 *	@throw ObviviaOptionNotFoundexception if the the option is not supported or the length specification is invalid throw the exception
	 **/

	public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

		//set up the parameter-vector for checking of processing types supported.
		Vector supportedProcesses = new Vector(2);

		//add the supported processing types
		supportedProcesses.add(
													new Integer(ProcessingOptionData.CLONE_PROCESS_TYPE));

		// Both clone and load are accepted, and any other process type is rejected by the check
		// below.
		supportedProcesses.add(
													new Integer(ProcessingOptionData.LOAD_PROCESS_TYPE));


		//check for support of the process type
		this.CheckOptionProcessTypeSupport(

															"constrain_charater_length",
															supportedProcesses,
															_data
															);
		// check for support of the event ---
		this.CheckOptionEventSupport(					"constrain_charater_length",
																"validation",
																_data);

		//get the processing option
		ObviviaProcessingOption option = _data.getProcessintOption();

		//get the parameters object
		ObviviaParameters params = option.getParameters();

		//if there are no parameters throw an exception, this option requires two parameters - the minimum and maximum length
		if (params == null)
			throw new ObviviaOptionNotFoundException(
																		"constrain_charater_length.fireProcessingOption could not find parameters for the processing option");
		else {

			//get the length constraints and save em
			Vector constraints = getLengthConstraints(params);

			//get the low end of the range
			Integer min = (Integer) constraints.get(0);

			//get the high end of the range
			Integer max = (Integer) constraints.get(1);

			//operate on load data
			if (_data.getProcessType() == ProcessingOptionData.LOAD_PROCESS_TYPE) {

				//check the options before proceeding <-- two args
				this.CheckOptionParameters(
																"constrain_charater_length",
																_data,
																13);

				//get the data of the element, could be in text as CDATA
				Element element = _data.getElement();

				// Length is counted in Java chars, so a supplementary character counts as two.
				String text = DataUtilities.getTextFromElement(element);

				// Missing text counts as length zero, so it fails only when min is above zero.
				if (text == null) {

					//if there is no text and the minimum  > 0 then flag the element as incomplete
					if (min.intValue() > 0) 	element.setAttribute("obvivia.incomplete", "yes");
				}
				//check if the text is too short or long
				else 	if ((text.length() < min.intValue()) ||
										 (text.length() > max.intValue()))

						element.setAttribute("obvivia.incomplete", "yes");
			}
			//operate on clone data
			else {

				//check the options parameters
				this.CheckOptionParameters(	"constrain_charater_length",
																 _data, 140);

				//get the entity which is the basis of the property panel
				ObviviaEntity entity = _data.getObviviaEntity();

				//use the connection to instantiate a ObviviaEntityFactory
				ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());

				//if no factory get out throwing appropriate exception
				if (vef == null)
					throw new ObviviaOptionNotFoundException(
																				"Could not create ObviviaEntityFactory while calling constrain_charater_length.fireProcessingOption");
				else {

					// A text access failure is rethrown as an option exception, so the entity is
					// left unflagged.
					try {

						//get the text of the entity
						String text = vef.getTextData(entity);

						// The -100 and 1 arguments to addAttribute are passed through as given.
						if (text == null) {

							//if there is no text and the minimum  > 0 then flag the entity as incomplete
							if (min.intValue() > 0) 	entity.addAttribute(
																															new Double(-100),
																															new Double(1),
																															"obvivia.incomplete",
																															"yes");
						}
						//check if the text is too short or long
						else 	if ((text.length() < min.intValue()) ||
												 (text.length() > max.intValue()))

								entity.addAttribute(
																new Double(-100),
																new Double(1),
																"obvivia.incomplete",
																"yes");
					}
					catch (ObviviaException ex) {
						//if there is an access error rethrow it as an option exception
						throw new ObviviaOptionNotFoundException(ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Given a parameters object, gets the low and high values for min and max content
	 *	@param _params			ObviviaParameters the options ruleset parameters object
	 *	@return Vector with the Integer minimum and maximum
	 *	@throw ObviviaOptionNotFoundException if the reference cannot be found throw an exception
	 **/

	private Vector getLengthConstraints(ObviviaParameters _params) throws ObviviaOptionNotFoundException {

		Vector returnVal = null;

		//get the parameters vector to future process
		Vector param_list = _params.getParameters();

		// Exactly the first two parameters are used in order, min then max, and any further ones
		// are ignored.
		if (param_list == null || param_list.size() < 2)
			throw new ObviviaOptionNotFoundException(
																		"Constrain Length Processing option requires two numeric arguments-notify your administrator");
		else {

			ObviviaParameter param = (ObviviaParameter) param_list.get(0);

			if (param == null)
				throw new ObviviaOptionNotFoundException(
																			"Constrain Length Processing option requires two numeric arguments-notify your administrator");
			else {

				String minString = param.getValue();

				if (minString == null)
					throw new ObviviaOptionNotFoundException(
																				"Constrain Length Processing option requires two numeric arguments-notify your administrator");
				else {

					// A non-integer value throws NumberFormatException, which is not converted to
					// an option exception.
					Integer min = new Integer(minString);

					//add the value to the vector
					returnVal = new Vector();
					returnVal.add(min);

					param = (ObviviaParameter) param_list.get(1);

					//now get the second value
					if (param == null)
						throw new ObviviaOptionNotFoundException(
																					"Constrain Length Processing option requires two numeric arguments-notify your administrator");

					else {

						String maxString = param.getValue();

						if (maxString == null)
							throw new ObviviaOptionNotFoundException(
																						"Constrain Length Processing option requires two numeric arguments-notify your administrator");
						else {

							Integer max = new Integer(maxString);

							// Max must be strictly greater than min, so min=5 and max=5 is
							// rejected, while 3 and 10 accept lengths 3 through 10 inclusive.
							if (max.intValue() <= min.intValue())
								throw new ObviviaOptionNotFoundException(

																							"Constrain Length Processing option requires the second argument to be greater than the first-notify your administrator");

							else {

								//if we get to here we have made it
								returnVal.add(max);
							}
						}
					}
				}
			}
		}


		// When this returns, the vector always holds exactly two Integers, min at index 0 and max
		// at index 1.
		return returnVal;
	}
}
