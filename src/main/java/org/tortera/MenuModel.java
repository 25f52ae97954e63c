package org.tortera;

/**
 * One row of the drawer's expandable list: a group header or a link. Compared by identity, so two
 * headers with the same name stay two keys of the child map.
 */
public class MenuModel {

    public String menuName;
    public String url;
    public boolean isGroup;
    public boolean hasChildren;

    public MenuModel() {
    }

    public MenuModel(String menuName, String menuIcon, boolean isGroup, boolean hasChildren, String url) {
        this.menuName = menuName;
        this.url = url;
        this.isGroup = isGroup;
        this.hasChildren = hasChildren;
    }
}
