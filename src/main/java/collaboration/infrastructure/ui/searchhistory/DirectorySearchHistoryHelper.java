package collaboration.infrastructure.ui.searchhistory;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The directory's search keywords, newest first, kept in the app's preferences.
 */
public class DirectorySearchHistoryHelper {
    private static final int MAX_KEYS = 50;
    private static DirectorySearchHistoryHelper instance;
    private final Context _context;
    private final SharedPreferences _preferences;

    private DirectorySearchHistoryHelper(Context context) {
        _context = context;
        _preferences = context.getSharedPreferences("DirectorySearchHistory", Context.MODE_PRIVATE);
    }

    /**
     * One helper for the application (a new one if the application was created again).
     */
    public static synchronized DirectorySearchHistoryHelper getInstance(Context context) {
        if (instance == null || instance._context != context.getApplicationContext()) {
            instance = new DirectorySearchHistoryHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Puts the keyword first; a keyword searched before moves up instead of repeating.
     */
    public synchronized void addKey(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        List<String> keys = load();
        keys.remove(keyword.trim());
        keys.add(0, keyword.trim());
        JSONArray array = new JSONArray();
        for (int i = 0; i < keys.size() && i < MAX_KEYS; i++) {
            array.put(keys.get(i));
        }
        _preferences.edit().putString("Keys", array.toString()).apply();
    }

    /**
     * The ten newest keywords that contain the typed text (all of them for empty text).
     */
    public synchronized List<String> loadTopTenKey(String text) {
        String typed = text == null ? "" : text.trim().toLowerCase();
        List<String> found = new ArrayList<String>();
        for (String key : load()) {
            if (found.size() < 10 && key.toLowerCase().contains(typed)) {
                found.add(key);
            }
        }
        return found;
    }

    private List<String> load() {
        List<String> keys = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(_preferences.getString("Keys", "[]"));
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
        } catch (Exception e) {
            // an unreadable history starts again empty
        }
        return keys;
    }
}
