package collaboration.common.emoji;

/**
 * Hears the cells of an emoji grid: an emoji picked, or the delete key.
 */
public interface OnEmojiSelectedListener {
    void onEmojiSelected(Emoji emoji);

    void onEmojiDeleted();
}
