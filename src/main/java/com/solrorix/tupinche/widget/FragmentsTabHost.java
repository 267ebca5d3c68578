package com.solrorix.tupinche.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * A TabHost whose tabs are fragments shown in the container given to setup. A tab's fragment is
 * made the first time the tab is chosen and is then hidden and shown again, so it keeps its
 * state while the user switches tabs.
 */
public class FragmentsTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;
	private OnTabChangeListener onTabChangeListener;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public FragmentsTabHost(Context context) {
		super(context);
	}

	public FragmentsTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must come before the first addTab.
	 */
	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
		super.setOnTabChangedListener(this);
	}

	/**
	 * Adds a tab showing a new instance of clss, made with args; the first tab added is chosen.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context);
			}
		});
		TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
		// After the activity was re-created the manager holds the tab's old fragment.
		info.fragment = fragmentManager.findFragmentByTag(info.tag);
		tabs.add(info);
		addTab(tabSpec);
	}

	/**
	 * The listener hears each change after the new tab's fragment is put in place.
	 */
	@Override
	public void setOnTabChangedListener(OnTabChangeListener listener) {
		onTabChangeListener = listener;
	}

	@Override
	public void onTabChanged(String tabId) {
		showTab(tabId);
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(tabId);
		}
	}

	private void showTab(String tabId) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (TabInfo tab : tabs) {
			if (tab.tag.equals(tabId)) {
				if (tab.fragment == null) {
					tab.fragment = Fragment.instantiate(context, tab.clss.getName(), tab.args);
					transaction.add(containerId, tab.fragment, tab.tag);
				} else {
					transaction.show(tab.fragment);
				}
			} else if (tab.fragment != null && !tab.fragment.isHidden()) {
				transaction.hide(tab.fragment);
			}
		}
		transaction.commit();
	}
}
