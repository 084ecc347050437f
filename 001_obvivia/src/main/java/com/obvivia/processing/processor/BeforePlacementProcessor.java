/*
 * Handles before placement during conform by passing the element to the load view's
 * findSpecialPlacement; PlacementProcessor calls it when an element's placement is "b". Persist
 * and attribute handling do nothing, and both phase flags are false.
 */
package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaLoadView;

import org.jdom.Attribute;
import org.jdom.Element;

public class BeforePlacementProcessor extends ObviviaBaseProcessor implements ObviviaProcessor {
  
  
  public void processPersistElement(ObviviaEditView _design, Element _element) {
    
  }
  
  public void processConformAttribute(ObviviaLoadView _design, Attribute _attribute) {
    
  }
  
  public boolean getIsPreProcess() {
    return false;
  }
  
  public boolean getIsPostProcess() {
    return false;
  }
  
  public void processConformElement(ObviviaLoadView _design, Element _element) {
    
    _design.findSpecialPlacement(_element);
    
  }
}
