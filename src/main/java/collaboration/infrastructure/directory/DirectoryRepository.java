/*
 * Serves directory users and organizations through a three-level lookup: an in-memory table, then
 * a local database row, then an asynchronous request on the injected HTTP engine. A database hit
 * is reported to the caller at once. If that row is older than thirty minutes, a network refresh
 * still runs, so the same caller can get onSuccess twice: first with isFromNetwork false, then
 * true. Concurrent requests for one id share a single network call, because their callbacks are
 * queued under _sync and notified together when the call ends. Frequent-contact scores are also
 * kept in the database, growing by 100 per recorded use.
 */
package collaboration.infrastructure.directory;

import android.common.Guid;
import android.common.Storage;
import android.common.http.HttpEngine;
import android.common.http.HttpEngineCallback;
import android.common.http.HttpInvokeItem;
import android.content.Context;

import collaboration.infrastructure.directory.models.DirectoryGroup;
import collaboration.infrastructure.directory.models.DirectoryOrganization;
import collaboration.infrastructure.directory.models.DirectoryUser;
import collaboration.infrastructure.directory.models.FrequentUser;
import collaboration.infrastructure.invokeitems.GetOrganization;
import collaboration.infrastructure.invokeitems.GetUserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class DirectoryRepository {
    /**
     * Freshness window for database rows: 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes.
     */
    private static final long expiredInMilliseconds = 1000 * 60 * 30;

    private DirectoryDB _directoryDB;
    private HttpEngine _http;
    /**
     * Memory cache checked before the database. Nothing in this class removes entries, so a user
     * held here is returned without any age check.
     */
    private Hashtable<Guid, DirectoryUser> _users = new Hashtable<Guid, DirectoryUser>();
    /**
     * Callbacks waiting on an in-flight user fetch. A key being present means a request is already
     * outstanding for that id. The map is read and changed only inside _sync.
     */
    private HashMap<Guid, ArrayList<OnUserData>> _loadingUsers = new HashMap<Guid, ArrayList<OnUserData>>();
    private Hashtable<Guid, DirectoryOrganization> _organizations = new Hashtable<Guid, DirectoryOrganization>();
    private HashMap<Guid, ArrayList<OnOrganizationData>> _loadingOrganizations = new HashMap<Guid, ArrayList<OnOrganizationData>>();
    private Hashtable<Guid, DirectoryGroup> _groups = new Hashtable<Guid, DirectoryGroup>();
    private HashMap<Guid, ArrayList<OnGroupData>> _loadingGroups = new HashMap<Guid, ArrayList<OnGroupData>>();
    /**
     * Lock for the loading maps only; the Hashtable caches rely on their own synchronized methods.
     */
    private Object _sync = new Object();

    /**
     * Opens the database wrapper over the given storage; every network fetch goes through the
     * supplied engine.
     */
    public DirectoryRepository(Context context, Storage dbStorage, HttpEngine directoryHttpEngine) {
        this._directoryDB = new DirectoryDB(context, dbStorage);
        this._http = directoryHttpEngine;
    }

    /**
     * isFromNetwork is false for memory or database results and true after a server response.
     * onFailure is called only when a network fetch fails.
     */
    public interface OnUserData {
        void onSuccess(DirectoryUser output, boolean isFromNetwork);

        void onFailure();
    }

    public interface OnOrganizationData {
        void onSuccess(DirectoryOrganization output, boolean isFromNetwork);

        void onFailure();
    }

    public interface OnGroupData {
        void onSuccess(DirectoryGroup output, boolean isFromNetwork);

        void onFailure();
    }

    /**
     * The memory hit answers immediately and ends the call. A database hit is cached in memory and
     * answered, then ends the call only if fresh. Otherwise the callback joins or starts a network
     * fetch.
     */
    public void getUser(final Guid userId, final OnUserData onUserData) {
        DirectoryUser user = this._users.get(userId);
        if (user != null) {
            onUserData.onSuccess(user, false);
        } else {
            DirectoryDB.UserRow userRow = this._directoryDB.getUser(userId);
            if (userRow != null) {
                user = userRow.user;
                this._users.put(userId, user);
                onUserData.onSuccess(user, false);

                // Example: with now at 5,000,000 ms, validTime is 3,200,000. A row updated at
                // 4,000,000 is fresh and ends here. A row at 3,000,000 falls through to a refresh
                // after the caller already received the stale copy.
                long validTime = new Date().getTime() - expiredInMilliseconds;
                if (userRow.updatedTime.getTime() > validTime)
                    return;
            }

            // Deduplicates fetches: a second caller for an id already loading just appends its
            // callback and returns without a new request.
            synchronized (this._sync) {
                ArrayList<OnUserData> callbacks = this._loadingUsers.get(userId);
                if (callbacks != null) {
                    callbacks.add(onUserData);
                    return;
                }
                callbacks = new ArrayList<OnUserData>();
                callbacks.add(onUserData);
                this._loadingUsers.put(userId, callbacks);
            }

            final GetUserInfo invokeItem = new GetUserInfo(userId);
            // The callbacks below can run while other callers are registering, which is why the
            // loading map is touched only under _sync.
            this._http.invokeAsync(
                    invokeItem,
                    3,
                    true,
                    new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean present) {

                            DirectoryUser userFromNetwork = invokeItem.getOutput();

                            // Result is stored in the database and memory before the waiters are
                            // told, so later getUser calls are answered from the cache.
                            _directoryDB.setUser(userFromNetwork);
                            _users.put(userId, userFromNetwork);

                            ArrayList<OnUserData> callbacks;
                            synchronized (_sync) {
                                // Removing the list ends the in-flight state. Because _users was
                                // updated first, a caller arriving after this finds the user in
                                // memory instead of starting another fetch.
                                callbacks = _loadingUsers.remove(userId);
                            }
                            // Waiters are notified outside the lock, so a callback can call back
                            // into the repository without holding _sync.
                            for (OnUserData data : callbacks)
                                data.onSuccess(userFromNetwork, true);
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean present) {
                            // Every queued waiter gets onFailure. This includes one that was
                            // already handed a stale database copy through onSuccess.
                            ArrayList<OnUserData> callbacks;
                            synchronized (_sync) {
                                callbacks = _loadingUsers.remove(userId);
                            }
                            for (OnUserData onUserData : callbacks)
                                onUserData.onFailure();
                        }
                    });
        }
    }

    /**
     * Same memory, database and network flow as getUser, applied to organizations with their own
     * cache and waiter map.
     */
    public void getOrganization(final Guid organizationId, final OnOrganizationData onOrganizationData) {
        DirectoryOrganization organization = this._organizations.get(organizationId);
        if (organization != null) {
            onOrganizationData.onSuccess(organization, false);
        } else {
            DirectoryDB.OrganizationRow organizationRow = this._directoryDB.getOrganization(organizationId);
            if (organizationRow != null) {
                organization = organizationRow.organization;
                this._organizations.put(organizationId, organization);
                onOrganizationData.onSuccess(organization, false);

                long validTime = new Date().getTime() - expiredInMilliseconds;
                if (organizationRow.updatedTime.getTime() > validTime)
                    return;
            }

            synchronized (this._sync) {
                ArrayList<OnOrganizationData> callbacks = this._loadingOrganizations.get(organizationId);
                if (callbacks != null) {
                    callbacks.add(onOrganizationData);
                    return;
                }
                callbacks = new ArrayList<OnOrganizationData>();
                callbacks.add(onOrganizationData);
                this._loadingOrganizations.put(organizationId, callbacks);
            }

            final GetOrganization invokeItem = new GetOrganization(organizationId);
            this._http.invokeAsync(
                    invokeItem,
                    3,
                    true,
                    new HttpEngineCallback() {
                        @Override
                        public void handleSuccess(HttpInvokeItem item, boolean present) {

                            DirectoryOrganization organizationFromNetwork = invokeItem.getOutput();

                            _directoryDB.setOrganization(organizationFromNetwork);
                            _organizations.put(organizationId, organizationFromNetwork);

                            ArrayList<OnOrganizationData> callbacks;
                            synchronized (_sync) {
                                callbacks = _loadingOrganizations.remove(organizationId);
                            }
                            for (OnOrganizationData data : callbacks)
                                data.onSuccess(organizationFromNetwork, true);
                        }

                        @Override
                        public void handleFailure(HttpInvokeItem item, boolean present) {
                            ArrayList<OnOrganizationData> callbacks;
                            synchronized (_sync) {
                                callbacks = _loadingOrganizations.remove(organizationId);
                            }
                            for (OnOrganizationData onOrganizationData : callbacks)
                                onOrganizationData.onFailure();
                        }
                    });
        }
    }

    /**
     * 将 User 缓存到内存和数据库
     */
    public void updateFrequentUsers(DirectoryUser _user){
        // Ignores a null user or one with a null or empty id. It writes both memory and database
        // and leaves frequent-contact scores untouched.
        if(_user!= null && !Guid.isNullOrEmpty(_user.id)){
            _users.put(_user.id,_user);
            this._directoryDB.setUser(_user);
        }
    }

    /**
     * Returns the frequent-contact list as the database supplies it.
     */
    public ArrayList<FrequentUser> getFrequentUser(){

        ArrayList<FrequentUser> users = new ArrayList<FrequentUser>();
       users =  _directoryDB.getFrequentContactss();



        return users;
    }

    /**
     * Runs the database's updateFrequentContacts step once, then adds 100 to each listed id's
     * score. An unseen id starts at 100, so an id listed twice ends 200 higher.
     */
    public void addFraquentUserCount(ArrayList<Guid> userIds){
        if(userIds!= null && userIds.size()>0){
            this._directoryDB.updateFrequentContacts();
            for (Guid userId : userIds){
                FrequentUser frequentUser = _directoryDB.getFrequentContacts(userId);
                if (frequentUser == null){
                    frequentUser = new FrequentUser();
                    frequentUser.id = userId;
                    frequentUser.count = 100;
                }else{
                    frequentUser.count += 100;
                }
                // Timestamp is in whole seconds since the epoch, because milliseconds are divided
                // by 1000.
                frequentUser.updatedTime = System.currentTimeMillis()/1000;
                _directoryDB.setFrequentContacts(frequentUser);

            }
        }
    }

    /**
     * Single-id form of the list method. It always runs updateFrequentContacts first, then starts
     * a new entry at 100 or adds 100 to an existing one.
     */
    public void addFrequentUserCount (Guid userId){

        this._directoryDB.updateFrequentContacts();

            FrequentUser frequentUser = _directoryDB.getFrequentContacts(userId);
            if(frequentUser == null){
                frequentUser = new FrequentUser();
                frequentUser.id = userId;
                frequentUser.count = 100;
            }else {
                frequentUser.count+=100;
            }
            frequentUser.updatedTime = System.currentTimeMillis()/1000;
            _directoryDB.setFrequentContacts(frequentUser);
    }

    //删除点击次数数据
    public boolean deleteFrequentUser(Guid userId){
       // True when the database reports at least one row removed for the id, false when it reports
       // zero.
       int countNum = _directoryDB.deteleFrequentContacts(userId);
       if(countNum>0){
           return true;
       }
        return false;
    }
}
