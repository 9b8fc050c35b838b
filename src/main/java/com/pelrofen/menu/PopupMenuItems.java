/*
 * Holds the popup menu's items in order and serves them as the adapter for PopupListMenu's list.
 * Each change calls notifyDataSetChanged so an attached list redraws, and getItemId returns each
 * item's own id, which PopupListMenu passes on to its listener.
 */
package com.pelrofen.menu;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 弹出菜单的菜单项，也是菜单列表的 Adapter
 */
public class PopupMenuItems extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();

    public PopupMenuItems(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addMenuItem(MenuItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** 返回 id 对应菜单项的位置，没有则返回 -1 */
    public int findItemIndex(int id) {
        // Linear search in which the first match wins; with duplicate ids, removeItem takes out
        // only the first of them.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public void removeItem(int id) {
        int index = findItemIndex(id);
        if (index != -1) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the given row when there is one; otherwise it inflates a new row with parent's
        // layout params, without attaching it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.popup_list_menu_item, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(items.get(position).getTitle());
        return convertView;
    }
}
