/*
 * Loads emoji groups from a zip asset, keeps them in the static emojiGroups list, and renders chat
 * text so that a [name] token matching an emoji's text shows as an inline image. initialize or
 * reloadEmojis copies the asset into the app's files directory, unzips it into a Motions folder,
 * builds one EmojiGroup per subfolder from its config.json and sorts the groups by position.
 * getSpanned then HTML-encodes the message, turns newlines into br tags and replaces known tokens
 * with img tags. One of two ImageGetters resolves each tag back to the emoji file. Lookups walk
 * emojiGroups, so a load must run before any text is rendered.
 */
package collaboration.common.emoji;

import android.common.DensityUtils;
import android.common.StorageUtility;
import android.common.ZipFileUtils;
import android.common.log.Logger;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import collaboration.common.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Emoji {
    private final static String fileName = "Motions.zip";
    /**
     * Token name matched between brackets in message text, and reused as the img src.
     */
    public String text;

    /**
     * Set by the file-path constructor; sourceId and previewId are set instead by the resource-id
     * constructor, which the delete key uses.
     */
    public String sourcePath;
    public int sourceId;

    public int previewId;
    public String previewPath;
    public EmojiType type;

    /**
     * Display bounds in pixels, copied from the owning group and used by the show-size image
     * getter.
     */
    public int width;
    public int height;

    public static ArrayList<EmojiGroup> emojiGroups;
    /**
     * Files directory recorded by each load; loadTabPaths depends on it having been set.
     */
    private static File emojiDirectoryPath;

    public Emoji(String sourcePath, String name, String previewPath, EmojiType type) {
        this.sourcePath = sourcePath;
        this.text = name;
        this.previewPath = previewPath;
        this.type = type;
    }

    public Emoji(int sourceId, String name, int previewId, EmojiType type) {
        this.sourceId = sourceId;
        this.text = name;
        this.previewId = previewId;
        this.type = type;
    }

    public static void initialize(Context context) {
        // Loads only when nothing is loaded yet, whereas reloadEmojis always rebuilds the list.
        if (emojiGroups == null || emojiGroups.size() <= 0) {
            emojiGroups = loadTabsAndEmojis(context);
        }
    }

    public static void reloadEmojis(Context context) {
        emojiGroups = loadTabsAndEmojis(context);
    }

    private static ArrayList<EmojiGroup> loadTabsAndEmojis(Context context) {
        ArrayList<EmojiGroup> emojiGroups = new ArrayList<EmojiGroup>();

        File emojiDirectory = null;
        File emojiZipFile = null;
        emojiDirectoryPath = context.getApplicationContext().getFilesDir();
        emojiZipFile = new File(emojiDirectoryPath, fileName);
        try {
            // The asset is copied on every load; a failed copy is only logged, and loading goes on
            // with whatever zip or folder is already present.
            StorageUtility.copyFile(context.getApplicationContext().getAssets().open(fileName), emojiZipFile);
        } catch (IOException e) {
            Logger.error("Emoji", "Failed to copy zip file to app directory", e);
        }
        emojiDirectory = new File(emojiDirectoryPath, "Motions");
        // Extraction happens only when the Motions folder is missing, so an existing folder is
        // used as it stands.
        if (!emojiDirectory.exists()) {
                ZipFileUtils.unzip(new File(emojiDirectoryPath, fileName), emojiDirectoryPath);
        }

        if (emojiDirectory != null && emojiDirectory.exists() && emojiDirectory.isDirectory()) {
            for (File tabFile : emojiDirectory.listFiles()) {
                emojiGroups.add(EmojiGroup.generateEmojiGroup(tabFile.getAbsolutePath()));
            }
        }

        // Groups are ordered by their configured Position; Collections.sort is stable, so equal
        // positions keep the listing order.
        Collections.sort(emojiGroups, new EmojiTabSortRule());

        return emojiGroups;
    }

    public static ArrayList<String> loadTabPaths(Context context) {
        ArrayList<String> emojiGroupPath = new ArrayList<>();

        // Unzips every time into the directory recorded by the last load, then lists each
        // subfolder path without reading its config.
        ZipFileUtils.unzip(new File(emojiDirectoryPath, fileName), emojiDirectoryPath);

        File emojiDirectory = new File(emojiDirectoryPath, "Motions");

        if (emojiDirectory != null && emojiDirectory.exists() && emojiDirectory.isDirectory()) {
            for (File tabFile : emojiDirectory.listFiles()) {
                emojiGroupPath.add(tabFile.getAbsolutePath());
            }
        }

        return emojiGroupPath;
    }

    // Placeholder emoji used to fill empty grid cells
    public static Emoji getBlankEmoji() {
        return new Emoji("", "", "", EmojiType.BLANK);
    }

    public static Emoji getDeleteEmoji() {
            // Uses one drawable resource for both source and preview, so the grid shows it by
            // resource id rather than from a file.
            return  new Emoji(R.drawable.delete_emoji_selector, "", R.drawable.delete_emoji_selector, EmojiType.DELETE);
    }

    /**
     * Exact, case-sensitive match against each group's emojis in sorted group order; the first hit
     * wins, and null means the token is not a known emoji.
     */
    public static Emoji getEmojiByTextInEmojiGroups(String emojiText) {
        for (EmojiGroup emojiGroup : emojiGroups) {
            for (Emoji emoji : emojiGroup.emojis) {
                if (emoji.text.equals(emojiText)) {
                    return emoji;
                }
            }
        }
        return null;
    }

    public static Spanned getSpanned(String message) {
        return getSpanned(message, true);
    }

    public static Spanned getSpanned(String message, boolean withEmojiShowSize) {
        // Encoding comes first so that angle brackets typed by the user stay literal text and only
        // the img tags added below are read as HTML.
        message = TextUtils.htmlEncode(message);
        String result = "";
        if (!TextUtils.isEmpty(message)) {
            // For example "hi\nyou" becomes "hi<br>you"; the br after the last line is stripped
            // again below.
            String[] parts = message.split("\n");
            for (String part : parts) {
                part += "<br>";
                result += part;
            }
            if (result.endsWith("<br>")) {
                result = result.substring(0, result.length() - "<br>".length());
            }
        }
        message = decodeEmoji(result);

        return Html.fromHtml(message, withEmojiShowSize ? new ImageGetterWithEmojiShowSize() : new ImageGetterWithEmojiDefaultSize(), null);
    }

    /**
     * Scans once, buffering the characters that follow an open bracket. On a closing bracket with
     * a known name, the bracket already written is deleted and an img tag appended, so with
     * "smile" loaded "a[smile]b" becomes "a<img src="smile">b", while an unknown "[x]" is written
     * back unchanged. An unclosed token at the end is appended after its bracket.
     */
    private static String decodeEmoji(String message) {
        boolean start = false;
        StringBuilder emojiString = new StringBuilder();
        StringBuilder result = new StringBuilder();
        for (char b : message.toCharArray()) {
            if (b == '[') {
                start = true;
                result.append(emojiString);
                result.append(b);

                emojiString = new StringBuilder();
            } else if (start && b != ']') {
                emojiString.append(b);
            } else if (b == ']' && start) {
                String emojiStringResult = emojiString.toString();
                Emoji emoji = null;
                if (!TextUtils.isEmpty(emojiStringResult)) {
                    emoji = getEmojiByTextInEmojiGroups(emojiStringResult);
                }
                if (emoji != null) {
                    String emojiStr = "<img src=\"" + emojiString.toString() + "\">";
                    // Removes the open bracket that was appended when the token began.
                    result.deleteCharAt(result.length() - 1);
                    result.append(emojiStr);
                } else {
                    result.append(emojiStringResult + "]");
                }
                emojiString = new StringBuilder();
                start = false;
            } else {
                result.append(b);
            }
        }

        if (start) {
            result.append(emojiString);
        }

        return result.toString();
    }

    /**
     * Sizes each image to the group's configured width and height; an unknown name or an
     * unreadable file yields null.
     */
    private static class ImageGetterWithEmojiShowSize implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Emoji emoji = getEmojiByTextInEmojiGroups(source);
            Drawable drawable = null;
            if (emoji != null && !TextUtils.isEmpty(emoji.sourcePath)) {
                drawable = Drawable.createFromPath(emoji.sourcePath);
                if (drawable != null) {
                    drawable.setBounds(0, 0, emoji.width, emoji.height);
                }
            }

            return drawable;
        }
    }

    private static class ImageGetterWithEmojiDefaultSize implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            Emoji emoji = getEmojiByTextInEmojiGroups(source);
            Drawable drawable = null;
            if (emoji != null && !TextUtils.isEmpty(emoji.sourcePath)) {
                drawable = Drawable.createFromPath(emoji.sourcePath);
                if (drawable != null) {
                    // Scales the file's intrinsic size to 30 percent, so a 100 by 80 image is
                    // drawn at 30 by 24.
                    int width = (int) (drawable.getIntrinsicWidth() * 0.3);
                    int height = (int) (drawable.getIntrinsicHeight() * 0.3);
                    drawable.setBounds(0, 0, width, height);
                }
            }

            return drawable;
        }
    }

    /**
     * One tab of emojis read from a folder's config.json; width and height are the display size
     * its emojis share, and lineCount sets the grid rows in EmojiAdapter.
     */
    public static class EmojiGroup {
        public String tabName;
        public int position;
        public boolean isAttachment;
        public String path;
        public int width;
        public int height;
        public int lineCount;
        public ArrayList<Emoji> emojis;

        /**
         * On a read or parse error the failure is logged, and the group is returned with whatever
         * fields were set so far, possibly with no emojis.
         */
        public static EmojiGroup generateEmojiGroup(String filePath) {
            EmojiGroup emojiGroup = new EmojiGroup();
            emojiGroup.path = filePath;
            emojiGroup.emojis = new ArrayList<>();

            try {
                File configFile = new File(new File(emojiGroup.path), "config.json");
                String configJsonString = StorageUtility.convertInputStreamToString(new FileInputStream(configFile));
                JSONObject configJson = new JSONObject(configJsonString);
                emojiGroup.tabName = configJson.optString("Name");
                emojiGroup.position = configJson.optInt("Position");
                emojiGroup.isAttachment = configJson.optBoolean("Attachment");
                emojiGroup.width = configJson.optInt("ShowWidth");
                emojiGroup.height = configJson.optInt("ShowHeight");
                emojiGroup.lineCount = configJson.optInt("LineCount");

                // A missing or non-positive size in the config falls back to 20 dp square.
                if (emojiGroup.width <= 0 || emojiGroup.height <= 0) {
                    emojiGroup.width = DensityUtils.dp2px(20.0F);
                    emojiGroup.height = DensityUtils.dp2px(20.0F);
                }

                JSONArray emojiArray = configJson.optJSONArray("Motions");
                // An Attachment group marks every emoji as GIF, otherwise NORMAL.
                EmojiType type = emojiGroup.isAttachment ? EmojiType.GIF: EmojiType.NORMAL;
                for (int i = 0; i < emojiArray.length(); i++) {
                    JSONObject emojiJson = emojiArray.optJSONObject(i);
                    String previewString = emojiJson.optString("Preview");
                    // An empty preview stays empty, so EmojiGridAdapter falls back to the motion
                    // file.
                    if (!TextUtils.isEmpty(previewString)) {
                        previewString = StorageUtility.combinePath(emojiGroup.path, previewString);
                    }

                    Emoji e = new Emoji(StorageUtility.combinePath(emojiGroup.path, emojiJson.optString("Motion")), emojiJson.optString("Text"), previewString, type);
                    e.width = emojiGroup.width;
                    e.height = emojiGroup.height;

                    emojiGroup.emojis.add(e);
                }
            } catch (IOException e) {
                Logger.error("Emoji", "Failed to read json in file " + emojiGroup.path, e);
            } catch (JSONException e) {
                Logger.error("Emoji", "Failed to parse json.", e);
            }
            return emojiGroup;
        }
    }

    public static class EmojiTabSortRule implements Comparator<EmojiGroup> {

        // Sorts groups by ascending position
        @Override
        public int compare(EmojiGroup emojiGroup1, EmojiGroup emojiGroup2) {
            return Integer.compare(emojiGroup1.position, emojiGroup2.position);
        }
    }

    /**
     * BLANK pads grid pages, and DELETE marks the delete key that EmojiAdapter inserts.
     */
    public enum EmojiType {
        NORMAL,
        GIF,
        DELETE,
        BLANK,
    }
}
