/*
 * Example listener for the primary menu: each chosen item shows a short toast with its id, using
 * the context it was given.
 */
package com.pelrofen.menu;

import android.content.Context;
import android.widget.Toast;

/**
 * 演示：主要菜单的点击，提示点中的菜单项
 */
public class PrimaryMenuItemListener implements PopupListMenu.MenuItemClickListener {

    private Context context;

    public PrimaryMenuItemListener(Context context) {
        this.context = context;
    }

    @Override
    public void OnMenuItemClick(int id) {
        Toast.makeText(context, "主要菜单: " + id, Toast.LENGTH_SHORT).show();
    }
}
