package collaboration.infrastructure.ui.andbase;

/**
 * The module that opened the user picker; travels as the int extra "PickType".
 */
public enum PickFriendsType {
    NONE,
    iChat,
    iTask;

    public static int toInt(PickFriendsType type) {
        switch (type) {
            case iChat:
                return 1;
            case iTask:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 0 (a missing extra) and unknown codes give NONE.
     */
    public static PickFriendsType valueOf(int value) {
        switch (value) {
            case 1:
                return iChat;
            case 2:
                return iTask;
            default:
                return NONE;
        }
    }
}
