/*
 * Pairs an Action class with its ids and one lazily created shared instance.
 */
package com.brarovik.hspos.action;

class ActionEntry{
	Class actionClass;
	int[] actionIds;
	
	Action action;
	
	ActionEntry(Class actionClass, int ... actionIds) {
		this.actionClass = actionClass;
		this.actionIds = actionIds;
	}
}
