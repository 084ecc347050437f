package com.obvivia.processing.options;

import com.obvivia.design.ObviviaRawClass;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaEntity;
import com.obvivia.design.ObviviaEntityFactory;
import com.obvivia.design.ObviviaParameter;
import com.obvivia.design.ObviviaParameters;
import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcOptInterface;
import com.obvivia.processing.ProcessingOptionData;

import java.util.Vector;

/**
 * This processing option is used to add the pointee content to a pointer node when cloning.
 * If the product or collection being cloned matches one of the parameters, the pointee
 * entity is looked up and added as a child of the pointer node.
 */
public class use_pointee_content extends BaseOption implements ProcOptInterface {

  /**
   * Constructor
   */
  public use_pointee_content() {
  }
  
  /**
   * Calls the Obvivia use_pointee_content processing option.
   */
  public void fireProcessingOption(ProcessingOptionData _data) throws ObviviaOptionNotFoundException {

    // Runs only for clone processes on the clone_src_retrieved event; the Check calls reject
    // anything else.
    CheckOptionProcessTypeSupport("use_pointee_content", ProcessingOptionData.CLONE_PROCESS_TYPE, _data);
    CheckOptionEventSupport("use_pointee_content", "clone_src_retrieved", _data);
    CheckOptionParameters("use_pointee_content", _data, 172);
    
    // The parameter values are compared against the edit view being cloned.
    ObviviaParameter crPrm;
    Vector prms;
    ObviviaParameters prmsObj = _data.getProcessintOption().getParameters();
    ObviviaEditView vView = _data.getEditView();

    // Find a product or collection parameter matching the current edit view.
    boolean foundAMatch = false;
    if( prmsObj != null ) {
      prms = prmsObj.getParameters();
      for (int nI = 0; nI < prms.size(); nI++) {
        crPrm = (ObviviaParameter)prms.get(nI);
        if (crPrm == null) continue;
        if (crPrm.getName().equalsIgnoreCase("product") ||
            crPrm.getName().equalsIgnoreCase("collection")) {
          String prodIdString = crPrm.getValue();
          // Product and collection ids are compared numerically with the edit view id, so "12" and
          // "12.0" both match. A non-numeric value throws NumberFormatException.
          if (prodIdString != null && Double.parseDouble(prodIdString) == vView.getId().doubleValue()) {
            foundAMatch = true;
            break;
          }
        }
      }
    }
    
    if (foundAMatch) {
      ObviviaEntityFactory vef = new ObviviaEntityFactory(_data.getConnection());
      ObviviaEntity originalChildEntity = _data.getObviviaEntity();
      if (originalChildEntity != null) {
        try {
          // Keep the pointer node and add the pointee entity as its child.
          originalChildEntity.setRawClass(ObviviaRawClass.POINTER);
          Double pointeeId = vef.getPointerData(originalChildEntity);
          // A null or non-positive pointee id leaves the pointer node without the added child.
          if (pointeeId != null && pointeeId > 0) {
            ObviviaEntity newChildEntity = vef.getEntityFromId(pointeeId);
            if (newChildEntity != null) {
              originalChildEntity.addChildObviviaEntity(newChildEntity);
            }
          }
        }
        catch (Exception ex) {
          throw new ObviviaOptionNotFoundException(ex.getMessage());
        }
      }
    }
  }
  
  
}
