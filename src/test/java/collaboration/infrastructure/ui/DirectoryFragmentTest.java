/*
 * Runs DirectoryFragment inside a BaseActivity against the shared StubServer with a signed-in user
 * and two colleagues. It checks the sectioned list and that deleting the one frequent contact
 * works from the long-press menu. It also checks the search button and both share choices, moving
 * the clock forward before each button so the debounce accepts the tap. The @After method resets
 * that debounce, because its time is kept in a static field.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.common.Guid;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.ui.andbase.AbViewUtil;
import collaboration.infrastructure.ui.share.ShareContentActivity;
import stubserver.StubServer;
import testsupport.Wait;

/** The company directory hosted in an activity, its frequent contacts, search entry and invitations. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryFragmentTest {
    /** The buttons' debounce keeps the last tap's time in a static field; later tests start their clock afresh. */
    @After
    public void forgetTheLastTap() throws Exception {
        // The field is private and static, so it is read by reflection and set on a null instance.
        Field last = AbViewUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    @Test
    public void browsesColleaguesAndInvitesMore() {
        // The server's state is shared between tests, so it is cleared before any user is signed
        // up.
        StubServer.shared().reset();
        Colleagues.signIn(2, "王五");
        Colleagues.add("13700000002", 1, "张三");
        Guid li = Colleagues.add("13700000003", 2, "李四");
        // Marks that colleague as frequent before the fragment loads, so the frequent list shows
        // one entry.
        CollaborationHeart.directoryRepository.addFraquentUserCount(new ArrayList<>(Arrays.asList(li)));

        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        // The container needs an id for the fragment transaction to target.
        container.setId(0x7f0f0001);
        host.setAbContentView(container);
        DirectoryFragment fragment = new DirectoryFragment();
        host.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        // Runs the commit now, so the fragment's views exist before the waits that follow.
        host.getSupportFragmentManager().executePendingTransactions();

        // two letter sections, their users, and the last header with the invite button
        Wait.until(() -> host.findViewById(R.id.pinnedListView) != null
                && ((ListView) host.findViewById(R.id.pinnedListView)).getCount() == 5);
        ListView frequent = (ListView) host.findViewById(R.id.frequent_user_list);
        assertEquals(1, frequent.getCount());
        // The long-click listener is called directly; it opens a menu dialog whose first entry
        // deletes the contact.
        frequent.getOnItemLongClickListener().onItemLongClick(frequent, null, 0, 0);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView delete = (ListView) menu.findViewById(R.id.list_menu);
        delete.performItemClick(null, 0, 0);
        assertEquals(0, frequent.getCount());

        // Moves the clock forward so the debounce does not drop this tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.findViewById(R.id.iface_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.findViewById(R.id.iface_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Position 0 of the share dialog sends an SMS with the share text and closes the dialog.
        fragment.onItemClick(null, null, 0, 0);
        // The dialog is dismissed and the intent started on the main looper, so a short idle is
        // needed before checking them.
        Wait.idleFor(50);
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals(host.getString(R.string.share_msm), sms.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.findViewById(R.id.iface_share).performClick();
        // Position 4 opens ShareContentActivity with its own share text.
        fragment.onItemClick(null, null, 4, 4);
        Intent weibo = shadowOf(host).getNextStartedActivity();
        assertEquals(ShareContentActivity.class.getName(), weibo.getComponent().getClassName());
        assertEquals(host.getString(R.string.share_sina), weibo.getStringExtra("shareText"));

        host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        // Removing the fragment must leave it no longer added.
        assertTrue(fragment.isDetached() || !fragment.isAdded());
    }
}
