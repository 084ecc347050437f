package com.obvivia.processing.options;

/**
 *
 * This processing option adds the languages to the languageHash when this class is made available to the
 * HierarchyEditView object.
 * <p>Title: ComponentLangAttributes</p>
 */

public class component_lang_attribs extends BaseOption implements com.obvivia.processing.ProcOptInterface {

	public component_lang_attribs() {
		super();
	}

	/**
	 * Each "language" parameter has the form name|ruleRelationId, and the pair is stored in the
	 * edit view's language hash. For example "en|12" maps "en" to 12.0.
	 */
	public void fireProcessingOption(	com.obvivia.processing.ProcessingOptionData _data
										) throws com.obvivia.exceptions.ObviviaOptionNotFoundException
	{

		//check for support of the event---
		CheckOptionEventSupport("component_lang_attribs", "lookup_data", _data);

		//check the processing option parameters now that we know the process is supported
		CheckOptionParameters("component_lang_attribs", _data, EDITVIEW);

		//extract the processing and language
		if (_data.getProcessintOption().getParameters() != null) {

			java.util.Vector paramList = _data.getProcessintOption().getParameters().getParameters();

			if (paramList != null) {

				java.util.Enumeration enumeration = paramList.elements();

				if (enumeration != null) {

					while (enumeration.hasMoreElements()) {

						com.obvivia.design.ObviviaParameter param = (com.obvivia.design.ObviviaParameter)
																															enumeration.nextElement();

						// The parameter name is matched without regard to case, and every matching
						// parameter is processed, so later duplicates replace earlier ones.
						if (param != null && "language".equalsIgnoreCase(param.getName())) {

							//get the value
							String value = param.getValue();

							if (value != null) {

								// The delimiter set is the two characters backslash and pipe, so
								// either one splits tokens.
								java.util.StringTokenizer st = new java.util.StringTokenizer(value, "\\|");

								String languageName = null;
								String ruleRelationIdString = null;

								while (st.hasMoreTokens()) {

									// Only the first two tokens are used, and any extra tokens are
									// ignored.
									if (languageName == null) languageName = st.nextToken();

									else if (ruleRelationIdString == null) ruleRelationIdString = st.nextToken();

									else break;

								}

								//make the Double out of the rule_relation_id
								if (languageName != null && ruleRelationIdString != null) {

									// A non-numeric id throws NumberFormatException, which is not
									// caught here.
									Double ruleRelationId = Double.valueOf(ruleRelationIdString);

									_data.getEditView().getLanguageHash().put(languageName, ruleRelationId);

								}

							}
						}
					}
				}
			}
		}
	}
}
