/*
 * Holds one source entity and component paired with one target entity and component. It is a plain
 * value holder with no checks, so any of the four may stay null, and the no-argument constructor
 * leaves all of them null until the setters are called.
 */
package com.obvivia.design;

public class ObviviaClonePointer  {
	
	private ObviviaEntity sourceEntity;
	private ObviviaEntity targetEntity;
	private ObviviaComponent targetComponent;
	private ObviviaComponent sourceComponent;
	
	public ObviviaClonePointer(){}
	/**
	 * Routes each argument through its setter, in the order source entity, source component,
	 * target entity, target component.
	 */
	public ObviviaClonePointer(ObviviaEntity _sourceEntity, ObviviaComponent _sourceComponent, ObviviaEntity _targetEntity, ObviviaComponent _targetComponent){
	
		setSourceEntity(_sourceEntity);
		setSourceComponent(_sourceComponent);
		setTargetEntity(_targetEntity);
		setTargetComponent(_targetComponent);
	}
	
	public ObviviaEntity getSourceEntity() {
		return sourceEntity;
	}

	public void setSourceEntity(ObviviaEntity _sourceEntity) {
		sourceEntity = _sourceEntity;
	}

	public ObviviaEntity getTargetEntity() {
		return targetEntity;
	}

	public void setTargetEntity(ObviviaEntity _targetEntity) {
		targetEntity = _targetEntity;
	}
	public void setTargetComponent(ObviviaComponent _targetComponent) {
		targetComponent = _targetComponent;
	}
	public ObviviaComponent getTargetComponent() {
		return targetComponent;
	}

	public ObviviaComponent getSourceComponent() {
		return sourceComponent;
	}

	public void setSourceComponent(ObviviaComponent sourceComponent) {
		this.sourceComponent = sourceComponent;
	}

}
