/*
 * Immutable pair of a menu item's id, which PopupMenuItems reports as its item id, and its title.
 */
package com.pelrofen.menu;

/**
 * 弹出菜单的一项：id 和显示的标题
 */
public class MenuItem {

    private int id;
    private String title;

    public MenuItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
