package com.brarovik.hspos.bank;

/**
 * One row of MenuRegistry: the row id, the parent row and the button that opens it there, and
 * either a transaction type (eventId) or a screen layout with its title and tag.
 */
public class MenuEvent {
	public final int id, parentId, buttonId, eventId, layoutId;
	public final String title, tag;
	/** The names the controller and the screens read: the type to start, the menu that Back returns to, the submenu layout. */
	public final int transType, menuId, subMenuId, androidId, menuNodeId, parentNodeId;

	public MenuEvent(int id, int parentId, int buttonId, int eventId, int layoutId, String title, String tag) {
		this.id = menuNodeId = id;
		this.parentId = menuId = parentNodeId = parentId;
		this.buttonId = buttonId;
		this.eventId = transType = eventId;
		this.layoutId = subMenuId = androidId = layoutId;
		this.title = title;
		this.tag = tag;
	}
}
