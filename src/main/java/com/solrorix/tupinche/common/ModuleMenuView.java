/*
 * Describes a module's drawer entry as one main menu plus sub-menus. A DrawerMenu takes its icon
 * from a resource id, a Drawable, a resource name with package, or a URL.
 */
package com.solrorix.tupinche.common;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ModuleMenuView {
	public static class DrawerMenu {
		public int resId;
		public String menuText;
		public Drawable icon;

		public String resName;
		public String packageName;

		public String iconUrl;

		public DrawerMenu(int id, String text) {
			resId = id;
			menuText = text;
		}

		public DrawerMenu(Drawable drawable, String text) {
			icon = drawable;
			menuText = text;
		}

		public DrawerMenu(String resName, String menuText, String packageName) {
			this.resName = resName;
			this.menuText = menuText;
			this.packageName = packageName;
		}

		/**
		 * The two-string form treats its first argument as an icon URL, while the three-string
		 * form above treats it as a resource name. Fields that a constructor skips stay null or 0.
		 */
		public DrawerMenu(String iconUrl, String menuText) {
			this.iconUrl = iconUrl;
			this.menuText = menuText;
		}
	}

	public ArrayList<DrawerMenu> subMenus;
	public DrawerMenu mainMenu;

	public ModuleMenuView(DrawerMenu mainMenu, ArrayList<DrawerMenu> subMenus) {
		this.mainMenu = mainMenu;
		this.subMenus = subMenus;
	}
}
