/*
 * Shows a PopupMenuItems list in a focusable PopupWindow next to an anchor view and reports the
 * chosen item's id. The constructor builds the list, colours each row as it is added and sets the
 * background. showMenu measures the width and places the window at one of the anchor's corners.
 * onItemClick dismisses the window and forwards the id, which PopupMenuItems gives as the menu
 * item's own id. The menu key toggles the menu, through showMenuByMenuKey while it is closed and
 * through the list's key listener while it is open.
 */
package com.pelrofen.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 弹出列表菜单。位置：1 左上，2 右上，3 右下，4 左下（指按钮所在的角，
 * 上面的按钮菜单向下弹出，下面的按钮菜单向上弹出，菜单和按钮的左边或右边对齐）。
 * dark 为 true 时是深色的主要菜单，否则是浅色的次要菜单。
 */
public class PopupListMenu implements AdapterView.OnItemClickListener {

    public interface MenuItemClickListener {
        void OnMenuItemClick(int id);
    }

    public static final int LOCATION_LEFT_TOP = 1;
    public static final int LOCATION_RIGHT_TOP = 2;
    public static final int LOCATION_RIGHT_BOTTOM = 3;
    public static final int LOCATION_LEFT_BOTTOM = 4;

    private Context context;
    private PopupMenuItems items;
    private ListView listView;
    private PopupWindow popupWindow;
    private MenuItemClickListener listener;
    private int location = LOCATION_LEFT_TOP;

    public PopupListMenu(Context context, PopupMenuItems items, boolean dark) {
        this.context = context;
        this.items = items;

        View content = LayoutInflater.from(context).inflate(R.layout.popup_list_menu_listview, null);
        listView = (ListView) content.findViewById(R.id.popup_menu_listview);
        final int textColor = dark ? Color.WHITE : Color.BLACK;
        // Rows are coloured when the list adds them, so getView in PopupMenuItems needs no theme;
        // recycled rows keep their colour.
        listView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                ((TextView) child.findViewById(R.id.title)).setTextColor(textColor);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        listView.setAdapter(items);
        listView.setOnItemClickListener(this);
        // 菜单打开时按键落在菜单上，再按菜单键关闭它
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled here; returning true consumes it, and other keys
                // go on to the list.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
                    // popupWindow is read at key time; it is assigned further down in this
                    // constructor, before any key can arrive.
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The last argument makes the window focusable, so the list receives key events, including
        // the menu key handled above.
        popupWindow = new PopupWindow(content, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(context.getResources().getDrawable(
                dark ? R.drawable.menu_dropdown_panel_holo_dark : R.drawable.menu_dropdown_panel_holo_light));
        popupWindow.setOutsideTouchable(true);
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setMenuItemClickListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    public PopupMenuItems getCurrentMenuItems() {
        return items;
    }

    public void showMenu(View anchor) {
        showMenu(anchor, location);
    }

    public void showMenu(View anchor, int location) {
        // A menu that is already open is not shown twice, and an empty menu is not shown at all.
        if (popupWindow.isShowing() || items.getCount() == 0) {
            return;
        }
        int offset = context.getResources().getDimensionPixelSize(R.dimen.popup_menu_offset);
        int[] pos = new int[2];
        anchor.getLocationInWindow(pos);
        View root = anchor.getRootView();
        // Distance from the anchor's right edge to the root's right edge, used as the x offset for
        // Gravity.RIGHT; a root 480 wide with the anchor at x 400 and 80 wide gives 0.
        int right = root.getWidth() - pos[0] - anchor.getWidth();
        // Top of a menu dropped below the anchor: an anchor at y 20 and 48 high, with an offset of
        // 4, gives 72.
        int below = pos[1] + anchor.getHeight() + offset;
        // Distance from the root's bottom to the anchor's top plus the offset, used as the y
        // offset for Gravity.BOTTOM so the menu ends just above the anchor; a root 800 high with
        // the anchor at y 700 and an offset of 4 gives 104.
        int above = root.getHeight() - pos[1] + offset;

        // Measured on every show, because items may have been added or removed since the last one.
        popupWindow.setWidth(measureWidth());
        switch (location) {
        case LOCATION_RIGHT_TOP:
            popupWindow.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, right, below);
            break;
        case LOCATION_RIGHT_BOTTOM:
            popupWindow.showAtLocation(anchor, Gravity.RIGHT | Gravity.BOTTOM, right, above);
            break;
        case LOCATION_LEFT_BOTTOM:
            popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.BOTTOM, pos[0], above);
            break;
        // Any other value, LOCATION_LEFT_TOP included, opens below the anchor and aligns with its
        // left edge.
        default:
            popupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, pos[0], below);
            break;
        }
    }

    public void showMenuByMenuKey(View anchor) {
        showMenuByMenuKey(anchor, location);
    }

    /** 菜单键：菜单没打开就打开，已打开就关闭 */
    public void showMenuByMenuKey(View anchor, int location) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            showMenu(anchor, location);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        popupWindow.dismiss();
        if (listener != null) {
            // id comes from PopupMenuItems.getItemId, so it is the MenuItem id, not the row
            // position.
            listener.OnMenuItemClick((int) id);
        }
    }

    // 最宽的菜单项加上背景的边距，不小于最小宽度
    private int measureWidth() {
        // Starts from the minimum width, so the menu is never narrower than that.
        int width = context.getResources().getDimensionPixelSize(R.dimen.popup_menu_min_width);
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        View itemView = null;
        for (int i = 0; i < items.getCount(); i++) {
            // One row view is reused for every item, since getView fills a convertView it is
            // given, and each row is measured with no size limit.
            itemView = items.getView(i, itemView, listView);
            itemView.measure(spec, spec);
            width = Math.max(width, itemView.getMeasuredWidth());
        }
        Rect padding = new Rect();
        Drawable background = popupWindow.getBackground();
        // The background's padding is added because the window width has to include it around the
        // list.
        background.getPadding(padding);
        return width + padding.left + padding.right;
    }
}
