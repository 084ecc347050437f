/*
 * Treats the design's own id as the root entity's id. getRootEntity looks that id up in the
 * inherited map and returns null when no id is set, while findFromElement always returns null.
 */
package com.obvivia.design;

public class ObviviaEntityTree extends ObviviaDesign {
    public ObviviaEntityTree(){
        super();
    }

    public ObviviaEntityTree(Double _rootEntityId){
        super();
        setId(_rootEntityId);
    }

    public ObviviaEntity getRootEntity(){
        Double rootId = getId();
        if (rootId != null) {
            return (ObviviaEntity) getMap().get(rootId);
        }
        return null;
    }

    public Object findFromElement(Object _element){
            return null;
    }

}
