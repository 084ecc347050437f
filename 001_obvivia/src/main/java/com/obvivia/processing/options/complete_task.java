package com.obvivia.processing.options;

import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;
import com.obvivia.utilities.DataUtilities;

import java.util.Vector;

import org.jdom.Element;

/**
 * complete_task.java <p>
 *
 * This Processing Option adds a complete_task entry (entity id and argument) to the asynch parameters of the load image.
 * Used with:
 * <b> Element:</b> <br/>
 * [ load_entity_post  ] <br/>
 * <p>
 * <b>Specific Behavior</b> <br/>
 *   Parameters:
 *     The raw text of the last parameter is used as the task argument. If it is empty nothing is added.
 *
 *
 */
public class complete_task extends BaseOption {

    public void fireProcessingOption(ProcessingOptionData _data) throws
            ObviviaOptionNotFoundException {

        CheckOptionEventSupport("complete_task", "load_entity_post", _data);
        CheckOptionParameters("complete_task", _data, 21);
        ObviviaParameters params = _data.getProcessintOption().getParameters();
        if (params != null) {
            Vector victor = params.getParameters();
            // get the last argument
            if ((victor != null) && (victor.size() > 0)) {
                // Only the last parameter's raw text is used; any earlier parameters are ignored.
                ObviviaParameter param = (ObviviaParameter) victor.get(victor.size() - 1);
                if (param != null) {
                    String argumentText = param.getRaw();
                    if ((argumentText != null) && (argumentText.length() > 0)) {
                        Double entityId = DataUtilities.getEntityId(_data.getElement());
                        // Entities without a positive id are skipped, so no task is queued before
                        // an entity id has been assigned.
                        if ((entityId != null) && (entityId > 0)) {
                            try {
                                // Loads the stored asynch parameters first so the new entry is
                                // appended to them, and the update writes back the whole set.
                                _data.getDataService().RetrieveAsynchParameters(_data.getDataService().getLoadImageId());
                                Element eleTask = new Element("complete_task");
                                Element eleEntityId = new Element("entityid");
                                eleEntityId.addContent(entityId.toString());
                                eleTask.addContent(eleEntityId);
                                Element eleArgument = new Element("argument");
                                eleArgument.addContent(argumentText);
                                eleTask.addContent(eleArgument);
                                _data.getDataService().AddElementsToRootAsynchParams(eleTask);
                                // Each firing runs its own read, append and write to the database
                                // for the load image.
                                _data.getDataService().UpdateAsynchParametersInDB(_data.getDataService().getConnection(), _data.getDataService().getLoadImageId());
                            } catch (Exception ex) {
                                throw new ObviviaOptionNotFoundException(
                                        "Error in complete_task processing option : " +
                                        ex.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }
}
