/*
 * Holds one action that an event applies to a target object, either a URI to open or a named
 * action with transition type, delay and duration, with Gson mapping the JSON keys action,
 * transition and uriString to the fields.
 */
package com.alrefen.imcreader.renderer.objects;

import com.google.gson.annotations.SerializedName;

public class EventAction {

	private int objectId;
	@SerializedName("action")
	private String actionType;
	@SerializedName("transition")
	private String transitionType;
	private Float transitionDuration;
	private Integer transitionDelay;

	/**
	 * Only Gson can set this field; both constructors leave it at 0.
	 */
	private int groupId;

	@SerializedName("uriString")
	private String uriPath;

	public EventAction(int objectId, String uriPath){
		this.objectId 	= objectId;
		this.uriPath 	= uriPath;
	}

	public EventAction(int objectId, String actionType, String transition, int transitionDelay, Float transitionDuration){
		this.objectId = objectId;
		this.actionType = actionType;
		this.transitionType = transition;
		this.transitionDelay = transitionDelay;
		this.transitionDuration = transitionDuration;
	}

	public int getObjectId() {
		return objectId;
	}

	public int getGroupId(){
		return groupId;
	}

	public String getActionType(){
		// A missing action is returned as an empty string, so callers can compare it without a
		// null check.
		return actionType!=null?actionType:"";
	}

	public Float getTransitionDuration(){
		return transitionDuration;
	}

	/**
	 * The Integer is unboxed here, so calling this when no delay was set, as after the URI
	 * constructor, throws a NullPointerException.
	 */
	public int getTransitionDelay(){
		return transitionDelay;
	}

	public String getTransitionType(){
		return transitionType;
	}

	public String getUriPath() {
		return uriPath;
	}

	public void setUriPath(String uriPath) {
		this.uriPath = uriPath;
	}
}
