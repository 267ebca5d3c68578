package android.common;

import android.icu.text.Transliterator;

/** Sort keys of names: Chinese characters become pinyin (without tones), other text stays. */
public class ChinesePinyinUtility {
    private final Transliterator _transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    /** "" for a null or empty name. Example: "张三" gives "zhang san". */
    public String getSortKey(String name) {
        return name == null ? "" : _transliterator.transliterate(name);
    }
}
