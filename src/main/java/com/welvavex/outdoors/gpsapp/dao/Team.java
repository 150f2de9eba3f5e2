/*
 * Groups users under a team with a local id, a server id and a name, keeping members in one list.
 * Lookups scan that list in insertion order and return the first match or null. Calling
 * invalidateMembers and then removeInvalidMembers drops each member whose isValid reports false at
 * that point.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A logical collection of users
 *
 */
public class Team {
    
    /**
     * Marks an id or serverId not yet assigned; both fields start with it.
     */
    public static final int UNINITIALIZED = -1;
    
    private int id = UNINITIALIZED;
    private int serverId = UNINITIALIZED;

    private String name;
    private final ArrayList<User> members = new ArrayList<User>();
    
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setServerId(int id) {
        this.serverId = id;
    }

    public int getServerId(){
        return this.serverId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Find member by local id
     * @param id
     * @return the member
     */
    public User findMember(int id) {
        for (User user : members) {
            if (user.getId() == id) {
                return user;
            }
        }
        return null;
    }

    public void invalidateMembers(){
        for (User user : members) {
            user.invalidate();
        }
    }

    public void removeInvalidMembers(){
        // Removal goes through the iterator because removing inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<User> iter = members.iterator();
        while(iter.hasNext()) {
            User user = iter.next();
            if(!user.isValid()) {
                iter.remove();
            }
        }
    }

    public ArrayList<User> getMembers() {
        // Returns the list itself, so callers that change it change this team's members.
        return members;
    }

    public User getMemberByServerId(int userServerId) {
        // An empty list only logs a developer warning; the search still runs and yields null.
        checkMemberInfoAvailabilityOrWarn();
        if (members != null) {
            for (User user : members) {
                if (user.getServerId() == userServerId)
                    return user;
            }
        }
        return null;
    }

    public void addMember(User user){
        members.add(user);
    }
    
    public boolean isMemberInfoAvailable(){
        // A team with zero members counts as having no member info.
        return !members.isEmpty();
    }
    
    private void checkMemberInfoAvailabilityOrWarn(){
        if(!isMemberInfoAvailable()) {
            Debug.notifyDeveloperIssue("User", "Members has not been initialized for this user!", true);
        }
    }
}
