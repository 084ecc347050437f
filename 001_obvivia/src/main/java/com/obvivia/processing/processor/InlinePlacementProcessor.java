/*
 * Rewrites a parent's content during conform so each inline child is preceded by a numbered marker
 * tag and carries a matching sequence attribute. processConformElement first scans the children
 * for any design element flagged inline, and leaves the parent alone if none is found. Otherwise
 * it moves every original content node to the end once, using getInline to build each marker. The
 * other interface methods do nothing, and both phase flags are false.
 */
package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaEditView;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;

public class InlinePlacementProcessor extends ObviviaBaseProcessor implements ObviviaProcessor {
  
  
  public void processPersistElement(ObviviaEditView _design, Element _element) {
    
  }
  
  public void processConformAttribute(ObviviaLoadView _design, Attribute _attribute) {
    
  }
  
  /**
   * Builds only the opening tag as a string; for example, a wrapper tag of span and sequence 2
   * give <span TGID="2">. It is added to the parent as text content, not as an element.
   */
  public String getInline(ObviviaComponent _component, int sequence) {
    Integer iSequence = new Integer(sequence);
    return new StringBuffer("<").append(_component.getWrapper().getTag())
                    .append(" TGID=\"").append(iSequence.toString()).append("\">").toString();
  }
  
  public boolean getIsPreProcess() {
    return false;
  }
  
  public boolean getIsPostProcess() {
    return false;
  }
  
  public void processConformElement(ObviviaLoadView _design, Element _element) {
    
    // Determine whether any child element is an inline element
    boolean areThereInlines = false;
    Iterator itr = _element.getChildren().iterator();
    while( itr.hasNext() ) {
      Element childElement = (Element)itr.next();
      if (childElement == null) continue;
      ObviviaElement obviviaElement = _design.find(childElement);
      if( obviviaElement != null && obviviaElement.isInline()) {
        areThereInlines = true;
        break;
      }
    }

    
    if( areThereInlines ) {
      int sequence=1;
      List contents = _element.getContent();
      _element.setAttribute("obvivia.inlineparent","y");
      // The count is taken before the loop because contents is a live list that grows as markers
      // and moved nodes are appended; reading index 0 on each pass then visits each original node
      // exactly once.
      int nOriginalCount = contents.size();
      // Move each original content to the end, inserting an inline marker before inline children
      for( int i=0; i<nOriginalCount; i++ ) {
        Content content = (Content)contents.get(0);
        if( content instanceof Text ) {
          content.detach();
          _element.addContent(content.getValue());
        } else if( content instanceof Element ) {
          Element childElement = (Element)content;
          ObviviaElement obviviaElement = _design.find(childElement);
          if( obviviaElement != null && obviviaElement.isInline() ) {
            ObviviaComponent childComponent = obviviaElement.getComponent();
            childElement.detach();
            // The marker and obvivia.inline.sequence share the same number, starting at 1 per
            // parent, which pairs each inline child with its TGID marker.
            childElement.setAttribute("obvivia.inline.sequence", Integer.toString(sequence));
            _element.addContent(getInline(childComponent, sequence++));
            _element.addContent(childElement);
          } else {
            content.detach();
            _element.addContent(content);
          }
        } else {
          content.detach();
          _element.addContent(content);
        }
      }
    }
  }
}
