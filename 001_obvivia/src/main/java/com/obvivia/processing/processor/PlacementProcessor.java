/*
 * Routes each conformed element by its design placement: after and before placement go to the
 * matching sub-processor, then inline processing follows for every element the load view knows.
 * The three sub-processors are created once per instance and reused. Persist and attribute
 * handling do nothing.
 */
package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;

import org.jdom.Attribute;
import org.jdom.Element;

public class PlacementProcessor extends ObviviaBaseProcessor implements ObviviaProcessor {
  
  private AfterPlacementProcessor afterProcessor = new AfterPlacementProcessor();
  private BeforePlacementProcessor beforeProcessor = new BeforePlacementProcessor();
  private InlinePlacementProcessor inlineProcessor = new InlinePlacementProcessor();
  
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
    
    // Determine if this Element needs to look for special placement instructions
    // Set some information if necessary
    ObviviaElement obviviaElement = _design.find(_element);
    
    // An element with no design counterpart gets neither placement nor inline processing.
    if( obviviaElement != null ) {
      String placeString = obviviaElement.getPlacement();
      if( placeString != null ) {
        // Placement is compared without regard to case; null or any value other than a or b skips
        // both sub-processors but still reaches the inline step.
        if( placeString.equalsIgnoreCase("a") ) {
          afterProcessor.processConformElement(_design, _element);
        } else if( placeString.equalsIgnoreCase("b") ) {
          beforeProcessor.processConformElement(_design, _element);
        }
      }
      inlineProcessor.processConformElement(_design, _element);
    }
    
  }
}
