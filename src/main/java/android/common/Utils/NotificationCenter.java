/*
 * Keeps one shared map from an integer key to its observer list; adding, removing and clearing
 * lock the instance, and posting copies the list under the lock, then notifies outside it.
 */
package android.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * In-process notices by number: postNottification calls update(null, data) on each observer of
 * the number, on the calling thread.
 */
public class NotificationCenter {
    private static final NotificationCenter _instance = new NotificationCenter();
    private final HashMap<Integer, ArrayList<Observer>> _observers = new HashMap<Integer, ArrayList<Observer>>();

    public static NotificationCenter getInstance() {
        return _instance;
    }

    public synchronized void addObserver(int key, Observer observer) {
        ArrayList<Observer> observers = _observers.get(key);
        if (observers == null) {
            observers = new ArrayList<Observer>();
            _observers.put(key, observers);
        }
        // An observer already listed for the key, by equals, is not added twice, so it gets each
        // notice once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removeObserver(int key, Observer observer) {
        ArrayList<Observer> observers = _observers.get(key);
        if (observers != null) {
            observers.remove(observer);
        }
    }

    public void postNottification(int key, Object data) {
        ArrayList<Observer> observers;
        synchronized (this) {
            ArrayList<Observer> list = _observers.get(key);
            if (list == null) {
                return;
            }
            // The copy lets observers add or remove observers during dispatch without changing the
            // list being walked; one removed mid-dispatch still gets this notice.
            observers = new ArrayList<Observer>(list);
        }
        for (Observer observer : observers) {
            observer.update(null, data);
        }
    }

    public synchronized void clearObservers() {
        _observers.clear();
    }
}
