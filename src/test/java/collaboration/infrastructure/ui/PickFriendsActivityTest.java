/*
 * Drives PickFriendsActivity through its letter-grouped user list, its organization tab, its
 * frequent-contacts tab and its search, against StubServer seeded before each test with the
 * signed-in user and two colleagues. Each test builds an intent with intent() and opens it with
 * open(), which waits until the pinned list holds its four rows. It then taps rows by position and
 * reads the result intent set by the submit button or by a single-choice tap. The signed-in user
 * is passed in withoutUsers, so the lists show only the two colleagues.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.common.Guid;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import collaboration.infrastructure.CollaborationHeart;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.ui.andbase.PickFriendsType;
import collaboration.infrastructure.ui.util.LoginConfiguration;
import stubserver.StubServer;
import testsupport.Wait;

/** Picking contacts from the users, the organization and the frequent contacts, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PickFriendsActivityTest {
    /**
     * Ids of the signed-in user and the two colleagues that signIn() adds; tests compare them with
     * the ids found in result intents and in the frequent-user store.
     */
    private Guid me, zhang, li;

    @Before
    public void signIn() {
        // Resetting first leaves the server with only the users added here, so the pinned list has
        // exactly the four rows open() waits for.
        StubServer.shared().reset();
        me = Colleagues.signIn(2, "王五");
        // The two colleagues sort under different letters, which gives the header, user, header,
        // user layout that the tapped positions rely on.
        zhang = Colleagues.add("13900000002", 1, "张三");
        li = Colleagues.add("13900000003", 2, "李四");
    }

    /**
     * Builds the chat-type picker intent; single chooses between finishing on the first tap and
     * collecting picks for the submit button, and withoutUsers keeps the signed-in user out of the
     * lists.
     */
    private Intent intent(boolean single) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickFriendsActivity.class);
        intent.putExtra("isSingleSelected", single);
        intent.putExtra("PickType", PickFriendsType.toInt(PickFriendsType.iChat));
        intent.putExtra("withoutUsers", new ArrayList<>(Arrays.asList(me)));
        return intent;
    }

    /** Opens the picker and waits for the users: 0 header L, 1 李四, 2 header Z, 3 张三. */
    private PickFriendsActivity open(Intent intent) {
        PickFriendsActivity activity = Robolectric.buildActivity(PickFriendsActivity.class, intent).setup().get();
        // The users load asynchronously, so the list may be absent or short at first; a count of 4
        // means both headers and both users are in place.
        Wait.until(() -> list(activity, R.id.pinnedListView) != null && list(activity, R.id.pinnedListView).getCount() == 4);
        return activity;
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static void tap(ListView list, int position) {
        // performItemClick calls the list's item click listener directly, so no row view has to
        // exist; the position doubles as the id.
        list.performItemClick(null, position, position);
    }

    private static Button submit(Activity activity) {
        return (Button) activity.findViewById(R.id.submit);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<DirectoryUser> picked(Activity activity) {
        // The submit button's result carries the picks as a serializable list under users; single
        // choice uses the user extra instead, as singleChoiceReturnsTheTappedUser reads it.
        return (ArrayList<DirectoryUser>) shadowOf(activity).getResultIntent().getSerializableExtra("users");
    }

    /** The row's user's own avatar, addressed by the image base that the main screen stores at start. */
    private static void showsItsAvatar(ListView list, int position) {
        // The base is set before getView so the row builds its avatar address from the StubServer
        // image base; calling getView builds a fresh row whose image load the wait then watches.
        LoginConfiguration.setQiniuBaseUrl(RuntimeEnvironment.getApplication(), StubServer.shared().imageBaseUrl());
        ImageView avatar = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.avatar);
        // the server stand-in's avatars are one plain colour
        Wait.until(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(20, 20) == 0xff3f7fbf);
    }

    @Test
    public void picksColleaguesAndCountsThemAsFrequent() {
        PickFriendsActivity activity = open(intent(false));
        // Position 3 is zhang's row in the layout open() waits for.
        showsItsAvatar(list(activity, R.id.pinnedListView), 3);
        tap(list(activity, R.id.pinnedListView), 3);
        // The submit label counts the picks, so one tap gives 确定(1).
        assertEquals("确定(1)", submit(activity).getText().toString());
        submit(activity).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(zhang, picked(activity).get(0).id);
        // Submitting also records the picks in the frequent-user store, so zhang becomes its first
        // entry.
        assertEquals(zhang, CollaborationHeart.directoryRepository.getFrequentUser().get(0).id);
    }

    @Test
    public void singleChoiceReturnsTheTappedUser() {
        PickFriendsActivity activity = open(intent(true));
        // In single-choice mode the multi_user_detail strip is GONE, and a tap on a user row
        // finishes the activity at once.
        assertEquals(View.GONE, activity.findViewById(R.id.multi_user_detail).getVisibility());
        // Position 1 is li's row.
        tap(list(activity, R.id.pinnedListView), 1);
        assertTrue(activity.isFinishing());
        assertEquals(li, ((DirectoryUser) shadowOf(activity).getResultIntent().getSerializableExtra("user")).id);
    }

    @Test
    public void usersAlreadyInTheTalkStayPickedUnlessMerged() {
        // With zhang in selectedUsers and justAddEnable set, submit starts disabled, a tap on
        // zhang leaves it disabled, and the returned list holds only the newly tapped li.
        Intent add = intent(false).putExtra("selectedUsers", new ArrayList<>(Arrays.asList(zhang))).putExtra("justAddEnable", true);
        PickFriendsActivity activity = open(add);
        assertFalse(submit(activity).isEnabled());
        tap(list(activity, R.id.pinnedListView), 3);
        assertFalse("a user already in the talk can't be unpicked", submit(activity).isEnabled());
        tap(list(activity, R.id.pinnedListView), 1);
        submit(activity).performClick();
        assertEquals(1, picked(activity).size());
        assertEquals(li, picked(activity).get(0).id);

        // With Merge instead, submit is enabled from the start, and tapping the preselected zhang
        // ends with an empty result list.
        PickFriendsActivity merge = open(intent(false).putExtra("selectedUsers", new ArrayList<>(Arrays.asList(zhang))).putExtra("Merge", true));
        assertTrue(submit(merge).isEnabled());
        tap(list(merge, R.id.pinnedListView), 3);
        submit(merge).performClick();
        assertEquals("merging may return no one", 0, picked(merge).size());
    }

    @Test
    public void searchFindsColleaguesByNameOrPinyinButNotExcludedOnes() {
        PickFriendsActivity activity = open(intent(false));
        SearchView search = (SearchView) activity.findViewById(R.id.search_view);
        // Submitting the query fills pick_user_filter_list; the pinyin zhang matches only zhang's
        // name.
        search.setQuery("zhang", true);
        ListView results = list(activity, R.id.pick_user_filter_list);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getCount());
        showsItsAvatar(results, 0);
        tap(results, 0);
        assertEquals("确定(1)", submit(activity).getText().toString());
        // The signed-in user's own name finds no one, because withoutUsers excludes that user from
        // search results as well.
        search.setQuery("王", true);
        assertEquals(0, results.getCount());
    }

    @Test
    public void picksFromTheOrganization() {
        PickFriendsActivity activity = open(intent(false));
        ((RadioGroup) activity.findViewById(R.id.segment_text)).check(R.id.button_two);
        // Checking button_two switches to the organization tab, whose list starts at the top level
        // with two entries.
        ListView organization = list(activity, R.id.organization_list);
        Wait.until(() -> organization.getCount() == 2);
        // Tapping a department replaces the list with its contents; the wait ends when a single
        // DirectoryUser row is shown.
        tap(organization, 0);
        Wait.until(() -> organization.getCount() == 1 && organization.getItemAtPosition(0) instanceof DirectoryUser);
        tap(organization, 0);
        assertEquals("确定(1)", submit(activity).getText().toString());
        // organization_path leads back to the top level, from which the second department is
        // opened.
        activity.findViewById(R.id.organization_path).performClick();
        Wait.until(() -> organization.getCount() == 2);
        tap(organization, 1);
        Wait.until(() -> organization.getCount() == 1 && organization.getItemAtPosition(0) instanceof DirectoryUser);
        // Pick-all adds that department's user to the one already picked, giving 确定(2), so picks
        // are kept while browsing.
        activity.findViewById(R.id.organization_pick_all).performClick();
        assertEquals("确定(2)", submit(activity).getText().toString());
    }

    @Test
    public void picksAFrequentContact() {
        // Records li as a frequent contact before the activity opens, so the frequent tab has one
        // row.
        CollaborationHeart.directoryRepository.addFraquentUserCount(new ArrayList<>(Arrays.asList(li)));
        PickFriendsActivity activity = open(intent(false));
        ((RadioGroup) activity.findViewById(R.id.segment_text)).check(R.id.button_three);
        // button_three shows the frequent tab; with a row present, the user_no_data placeholder is
        // GONE.
        ListView frequent = list(activity, R.id.frequent_user_list);
        assertEquals(1, frequent.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.user_no_data).getVisibility());
        tap(frequent, 0);
        assertEquals("确定(1)", submit(activity).getText().toString());
    }
}
