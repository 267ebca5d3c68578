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
        assertEquals("", gif.emojis.get(1).previewPath);

        Emoji smile = Emoji.getEmojiByTextInEmojiGroups("微笑");
        assertTrue(new File(smile.sourcePath).isFile());
        assertEquals(60, smile.width);
        assertNull(Emoji.getEmojiByTextInEmojiGroups("无此"));

        Spanned text = Emoji.getSpanned("你好[微笑][无此]");
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertTrue(text.toString().endsWith("[无此]"));
    }
}
