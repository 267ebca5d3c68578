/*
 * Loads the emoji groups from the app's asset into the static Emoji.emojiGroups and checks their
 * order, types, files and lookups, and that getSpanned replaces only known bracketed names with
 * image spans. The second test reuses the first group to show how EmojiAdapter splits a group into
 * pages, with each page keeping its last cell for the delete key.
 */
package collaboration.common.emoji;

import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    @Test
    public void theAssetGivesTheTabsInOrderAndTheirEmojisShowInText() {
        // emojiGroups is static, so each test reloads it rather than depending on the order the
        // tests run in.
        Emoji.reloadEmojis(RuntimeEnvironment.getApplication());

        assertEquals(2, Emoji.emojiGroups.size());
        Emoji.EmojiGroup normal = Emoji.emojiGroups.get(0);
        Emoji.EmojiGroup gif = Emoji.emojiGroups.get(1);
        assertEquals("默认", normal.tabName);
        assertEquals(6, normal.emojis.size());
        assertEquals(Emoji.EmojiType.NORMAL, normal.emojis.get(0).type);
        assertEquals("动图", gif.tabName);
        assertEquals(Emoji.EmojiType.GIF, gif.emojis.get(0).type);
        assertTrue(new File(gif.emojis.get(0).previewPath).isFile());
        // A GIF without a preview has an empty previewPath, not null.
        assertEquals("", gif.emojis.get(1).previewPath);

        Emoji smile = Emoji.getEmojiByTextInEmojiGroups("微笑");
        assertTrue(new File(smile.sourcePath).isFile());
        assertEquals(60, smile.width);
        // An unknown name returns null instead of throwing.
        assertNull(Emoji.getEmojiByTextInEmojiGroups("无此"));

        Spanned text = Emoji.getSpanned("你好[微笑][无此]");
        // Only the known name becomes an ImageSpan; the unknown one stays as plain bracketed text.
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertTrue(text.toString().endsWith("[无此]"));
    }

    @Test
    public void aGroupFillingAPageWithItsDeleteKeyGoesOnToASecondPage() {
        Emoji.reloadEmojis(RuntimeEnvironment.getApplication());
        Emoji.EmojiGroup six = new Emoji.EmojiGroup();
        six.emojis = Emoji.emojiGroups.get(0).emojis;
        six.lineCount = 2;
        six.width = six.height = 60;
        // A six-cell page holds five emojis plus the delete key, so six emojis need two pages.
        EmojiAdapter adapter = new EmojiAdapter(RuntimeEnvironment.getApplication(), true);
        // two lines of three cells: six cells, the last of each page being the delete key
        adapter.initialize(246, six, null);

        assertEquals(6, six.emojis.size());
        assertEquals(2, adapter.getCount());
        android.view.View page = (android.view.View) adapter.instantiateItem(new android.support.v4.view.ViewPager(RuntimeEnvironment.getApplication()), 1);
        android.widget.GridView grid = (android.widget.GridView) page.findViewById(collaboration.common.R.id.emoji_grid);
        // The second page starts with the sixth emoji, at index 5, because the first page held
        // indices 0 to 4.
        assertEquals(six.emojis.get(5), grid.getAdapter().getItem(0));
    }
}
