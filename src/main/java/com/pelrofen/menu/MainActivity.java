/*
 * Shows one list of thirteen menu items through two PopupListMenu instances, each opened from
 * corner buttons. All four buttons route through onClick, which picks the menu and location
 * constant by view id. The hardware menu key opens the primary menu at the top-right button. The
 * two menus differ in the boolean passed to PopupListMenu and in their item click listeners. The
 * menus and buttons are assigned in onCreate, so it must run before onClick or onKeyUp.
 */
package com.pelrofen.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity implements View.OnClickListener {

    Button rightBottomButton;// 右下角按钮
    Button leftBottomButton;// 左下角按钮
    Button leftTopButton;// 左上角按钮
    Button rightTopButton;// 右上角按钮
    PopupListMenu primaryMenu;// 主要菜单
    PopupListMenu secondaryMenu;// 次要菜单

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 弹出项
        PopupMenuItems items = new PopupMenuItems(this);
        // Ids 1 to 13 are unique but some labels repeat (items 2, 6 and 10, for example), so only
        // the id tells those items apart.
        items.addMenuItem(new MenuItem(1, "我是"));
        items.addMenuItem(new MenuItem(2, "我是sss"));
        items.addMenuItem(new MenuItem(3, "我是fffff"));
        items.addMenuItem(new MenuItem(4, "我是fhh"));
        items.addMenuItem(new MenuItem(5, "我是jjjj"));
        items.addMenuItem(new MenuItem(6, "我是sss"));
        items.addMenuItem(new MenuItem(7, "我是add"));
        items.addMenuItem(new MenuItem(8, "我是ad"));
        items.addMenuItem(new MenuItem(9, "我是a"));
        items.addMenuItem(new MenuItem(10, "我是sss"));
        items.addMenuItem(new MenuItem(11, "我是fffff"));
        items.addMenuItem(new MenuItem(12, "我是hhh"));
        items.addMenuItem(new MenuItem(13, "我是jjjj"));

        // 4个位置按钮
        rightBottomButton = (Button) findViewById(R.id.right_bottom);
        leftBottomButton = (Button) findViewById(R.id.left_bottom);
        rightTopButton = (Button) findViewById(R.id.right_top);
        leftTopButton = (Button) findViewById(R.id.left_top);
        rightBottomButton.setOnClickListener(this);
        leftBottomButton.setOnClickListener(this);
        rightTopButton.setOnClickListener(this);
        leftTopButton.setOnClickListener(this);

        // 主要菜单，其中左上和右下按钮使用
        primaryMenu = new PopupListMenu(this, items, true);
        primaryMenu
                .setMenuItemClickListener(new PrimaryMenuItemListener(this));

        // 次要菜单，右上和左下按钮使用
        secondaryMenu = new PopupListMenu(this, items, false);
        secondaryMenu
                .setMenuItemClickListener(new SecondaryMenuItemListener(this));
    }

    @Override
    public void onClick(View view) {
        // Views whose ids match none of the four buttons are ignored.
        int viewId = view.getId();
        if (viewId == R.id.right_bottom) {
            primaryMenu.showMenu(rightBottomButton, PopupListMenu.LOCATION_RIGHT_BOTTOM);
        } else if (viewId == R.id.left_bottom) {
            secondaryMenu.showMenu(leftBottomButton, PopupListMenu.LOCATION_LEFT_BOTTOM);
        } else if (viewId == R.id.right_top) {
            secondaryMenu.showMenu(rightTopButton, PopupListMenu.LOCATION_RIGHT_TOP);
        } else if (viewId == R.id.left_top) {
            primaryMenu.showMenu(leftTopButton, PopupListMenu.LOCATION_LEFT_TOP);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the primary menu anchored at the top-right button, although a
            // click on that button opens the secondary menu.
            primaryMenu.showMenuByMenuKey(rightTopButton, PopupListMenu.LOCATION_RIGHT_TOP);
            // Returning true consumes the key so the default handling is skipped; other keys go to
            // the superclass.
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

}
