/*
 * Covers the directory search in two steps. SearchActivity rejects an empty keyword, keeps a
 * history of keywords and starts ResultDirectoryActivity with the keyword. That activity lists the
 * matching users and exposes its name-or-pinyin matcher. The intent captured from the first search
 * is reused to build the result activity, so both halves share one keyword.
 */
package collaboration.infrastructure.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import collaboration.infrastructure.directory.models.DirectoryUser;
import stubserver.StubServer;
import testsupport.Wait;

/** Searching the directory, its history, and the matching users. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    public void searchesKeepsTheKeywordAndShowsWhoMatches() {
        // The server is reset and seeded so that two of the three colleagues have names whose
        // pinyin starts with zhang.
        StubServer.shared().reset();
        Colleagues.signIn(2, "王五");
        Colleagues.add("13600000002", 1, "张三");
        Colleagues.add("13600000003", 2, "张小明");
        Colleagues.add("13600000004", 2, "李四");

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.search_button).performClick();
        // An empty keyword gives this toast.
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        EditText keyword = (EditText) search.findViewById(R.id.search_keyword);
        keyword.setText("zhang");
        search.findViewById(R.id.search_button).performClick();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals("zhang", results.getStringExtra("Keyword"));
        keyword.setText("li");
        search.findViewById(R.id.search_button).performClick();
        // Typing zh filters the history to keywords that start with it, so of zhang and li only
        // zhang remains.
        keyword.setText("zh");
        ListView history = (ListView) search.findViewById(R.id.history);
        assertEquals(1, history.getCount());
        assertEquals("zhang", history.getItemAtPosition(0));

        ResultDirectoryActivity result = Robolectric.buildActivity(ResultDirectoryActivity.class, results).setup().get();
        ListView users = (ListView) result.findViewById(R.id.user_list);
        // The users arrive asynchronously, and the adapter is set once they are in.
        Wait.until(() -> users.getAdapter() != null);
        // Both colleagues whose pinyin starts with zhang match; the one filed under li does not.
        assertEquals(2, users.getCount());
        assertEquals(View.GONE, result.findViewById(R.id.user_no_data).getVisibility());

        DirectoryUser ming = (DirectoryUser) users.getItemAtPosition(0);
        // The result order isn't relied on, so the test takes whichever of the two rows holds the
        // name being checked.
        ming = ming.name.equals("张小明") ? ming : (DirectoryUser) users.getItemAtPosition(1);
        // matches accepts part of the Chinese name and an upper-case pinyin prefix, and rejects an
        // unrelated pinyin.
        assertEquals(true, ResultDirectoryActivity.matches(ming, "小明"));
        assertEquals(true, ResultDirectoryActivity.matches(ming, "ZHANGXIAO"));
        assertEquals(false, ResultDirectoryActivity.matches(ming, "li"));
        // The result screen's title is the keyword.
        assertEquals("zhang", ((TextView) result.getTitleBar().getTitleTextButton()).getText().toString());
    }
}
