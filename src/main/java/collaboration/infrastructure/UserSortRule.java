/*
 * Sorts directory users by only the first character of the upper-cased pinyin sort key of their
 * name. Users whose names share an initial compare equal.
 */
package collaboration.infrastructure;

import android.common.ChinesePinyinUtility;
import android.text.TextUtils;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.util.Comparator;

public class UserSortRule implements Comparator<DirectoryUser> {

    private static ChinesePinyinUtility chinesePinyinUtility = new ChinesePinyinUtility();

    @Override
    public int compare(DirectoryUser objUser1, DirectoryUser objUser2) {
        String user1String = chinesePinyinUtility.getSortKey(objUser1.name).toUpperCase();
        String user2String = chinesePinyinUtility.getSortKey(objUser2.name).toUpperCase();

        if (TextUtils.isEmpty(user1String) || TextUtils.isEmpty(user2String)) {
            // Returns -1 when only the first key is empty, 1 when only the second is, and 0 when
            // both are, which puts users with an empty key first.
            return TextUtils.isEmpty(user1String) ? (TextUtils.isEmpty(user2String) ? 0 : -1) : 1;
        } else if (user1String.charAt(0) != user2String.charAt(0)) {
            // Example: keys "LI" and "WANG" compare 'L' < 'W' and return -1.
            return user1String.charAt(0) > user2String.charAt(0) ? 1 : -1;
        } else {
            return 0;
        }
    }

}
