/*
 * Builds a FragmentsTabHost by hand in a plain FragmentActivity and switches between two tabs,
 * each backed by its own fragment class. The layout holds the tabs and tabcontent ids that TabHost
 * looks for, plus a separate container whose id setup receives. The test checks that a fragment is
 * created only when its tab is first chosen and that it gets its tab's arguments. A fragment left
 * behind is hidden rather than removed, and choosing its tab again shows the same instance. A
 * listener records the tab changes it hears.
 */
package com.solrorix.tupinche.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTabHostTest {
	public static class FirstFragment extends Fragment {
	}

	public static class SecondFragment extends Fragment {
	}

	@Test
	public void eachTabShowsItsOwnFragmentAndKeepsItWhileAnotherIsChosen() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		FragmentsTabHost host = new FragmentsTabHost(activity, null);
		// TabHost needs children with the ids android.R.id.tabs and android.R.id.tabcontent; the
		// fragments are placed in realContent instead.
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		TabWidget tabs = new TabWidget(activity);
		tabs.setId(android.R.id.tabs);
		FrameLayout tabContent = new FrameLayout(activity);
		tabContent.setId(android.R.id.tabcontent);
		FrameLayout realContent = new FrameLayout(activity);
		realContent.setId(View.generateViewId());
		column.addView(tabs);
		column.addView(tabContent);
		column.addView(realContent);
		host.addView(column);
		activity.setContentView(host);

		FragmentManager manager = activity.getSupportFragmentManager();
		host.setup(activity, manager, realContent.getId());
		Bundle args = new Bundle();
		// Only the second tab gets arguments, so the first fragment is created with none.
		args.putString("k", "v");
		host.addTab(host.newTabSpec("行程").setIndicator("行程"), FirstFragment.class, null);
		host.addTab(host.newTabSpec("消息").setIndicator("消息"), SecondFragment.class, args);
		final List<String> heard = new ArrayList<String>();
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				heard.add(tabId);
			}
		});
		// As MainActivity does; on a device the first addTab has already chosen this tab.
		host.setCurrentTabByTag("行程");
		// Pending transactions run before each lookup, because switching tabs only queues them.
		manager.executePendingTransactions();
		Fragment first = manager.findFragmentByTag("行程");
		assertTrue(first instanceof FirstFragment);
		assertFalse(first.isHidden());
		// The second tab's fragment does not exist until its tab is chosen.
		assertNull(manager.findFragmentByTag("消息"));

		host.setCurrentTabByTag("消息");
		manager.executePendingTransactions();
		Fragment second = manager.findFragmentByTag("消息");
		assertTrue(second instanceof SecondFragment);
		assertEquals("v", second.getArguments().getString("k"));
		assertFalse(second.isHidden());
		// Leaving a tab hides its fragment and keeps it in the manager.
		assertTrue(first.isHidden());

		host.setCurrentTab(0);
		manager.executePendingTransactions();
		// Returning to the first tab shows the same instance instead of creating a new one.
		assertSame(first, manager.findFragmentByTag("行程"));
		assertFalse(first.isHidden());
		assertTrue(second.isHidden());
		// The tab already chosen is not heard again.
		assertEquals(Arrays.asList("消息", "行程"), heard);
	}
}
