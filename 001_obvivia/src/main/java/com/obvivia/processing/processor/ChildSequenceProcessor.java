package com.obvivia.processing.processor;

import com.obvivia.design.ObviviaComponent;
import com.obvivia.design.ObviviaElement;
import com.obvivia.design.ObviviaLoadView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Fills in a missing obvivia.sequence attribute on each child, numbering children within each nav
 * order group from 1 in document order.
 */
public class ChildSequenceProcessor {
  
  private NestedAfterPlacementProcessor nestedAfterProcessor = new NestedAfterPlacementProcessor();
  private NestedBeforePlacementProcessor nestedBeforeProcessor = new NestedBeforePlacementProcessor();
  
  public ChildSequenceProcessor() {
  }
  
  /**
   *  Returns the design element for the given content if it is an Element,
   *  otherwise null.
   */
  private ObviviaElement findDesignElement(ObviviaLoadView _design, Content _content) {
    ObviviaElement designElement =  null;
    if( _content != null && _content instanceof Element ) {
      Element element = (Element)_content;
      designElement = _design.find(element);
    }
    return designElement;
  }
  
  private String getPlacementOf(ObviviaLoadView _design, Content _content) {
    ObviviaElement designElement = this.findDesignElement(_design,_content);
    if( designElement != null ) {
      return designElement.getPlacement();
    }
    return "";
  }
  
  /**
   * Returns null when the list is empty or no child maps to a component. The cast assumes every
   * item in the list is an Element.
   */
  private Hashtable groupByNavOrder(ObviviaLoadView _loadView, List _list) {
    Hashtable hash = null;
    if( _list != null ) {
      for( int nI=0; nI<_list.size(); nI++) {
        Element ele = (Element)_list.get(nI);
        if( ele != null ) {
          ObviviaComponent component = (ObviviaComponent)_loadView.getEditView().findFromElement(ele);
          if( component != null ) {
            if( hash == null ) {
              hash = new Hashtable();
            }
            Integer navOrder = new Integer(component.getNavOrder());
            if( hash.containsKey(navOrder)) {
              Vector victor = (Vector)hash.get(navOrder);
              if( victor != null ) {
                // Appending to the end keeps document order inside each group, and that order
                // defines the sequence numbers.
                victor.add(victor.size(),ele);
              }
            } else {
              Vector victor = new Vector();
              victor.add(0,ele);
              hash.put(navOrder,victor);
            }
          }
        }
      }
    }
    return hash;
  }
  
  private void assignSequence(Hashtable _map) {
    if( _map != null ) {
      Enumeration enumeration = _map.elements();
      while( enumeration.hasMoreElements() ) {
        Vector victor = (Vector)enumeration.nextElement();
        if( victor != null ) {
          for( int nI=0; nI<victor.size(); nI++) {
            Element ele = (Element)victor.get(nI);
            String prevSeq = ele.getAttributeValue("obvivia.sequence");
            // An existing non-empty sequence is kept, but it still uses up its position, so
            // numbers in one group can repeat or leave gaps.
            if( prevSeq == null || prevSeq.length() == 0 ) {
              // The number is the 1-based position within the nav order group, not among all
              // siblings; for example three children sharing one nav order get 1, 2 and 3.
              String sequence = Integer.toString(nI+1);
              ele.setAttribute("obvivia.sequence",sequence);
            }
          }
        }
      }
    }
  }
  
  /**
   *  This  method performs the sequencing on THIS element
   *  and on each child element that is present...
   *  The children are grouped in a hashtable by nav order.
   *  Then each child group is sequenced, setting a missing obvivia.sequence attribute.
   *  Then the method is called recursively on each child element
   */
  public void processSequenceChildren(ObviviaLoadView _loadView, Element _element) {
    
    // Sequences this element's children first, then recurses, so the whole subtree is done
    // depth-first.
    Hashtable map = this.groupByNavOrder(_loadView, _element.getChildren());
    this.assignSequence(map);
    
    List list = _element.getChildren();
    for (int nI = 0; nI < list.size(); nI++) {
      Element childElement = (Element)list.get(nI);
      this.processSequenceChildren(_loadView,childElement);
    }
  }
  
  /**
   *  This  method will just try to resequence each child element
   */
  public void reSequenceChildren(ObviviaLoadView _loadView, Element _element) {
    Hashtable map = this.groupByNavOrder(_loadView, _element.getChildren());
    this.assignSequence(map);
  }
  
}
