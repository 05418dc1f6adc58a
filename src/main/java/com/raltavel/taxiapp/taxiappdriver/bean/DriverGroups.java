/*
 * Turns a JSON array of groups into three shared static lists: groups the driver owns, groups the
 * driver has joined or is waiting on, and all others. updateDriverGroup clears the lists and
 * passes each element to toDriverGroup. toDriverGroup reads the group's fields, sorts its members
 * into accepted and waiting lists, works out the driver's status and adds the group to exactly one
 * list. applyGroup moves an available group to the applied list in memory only.
 */
package com.raltavel.taxiapp.taxiappdriver.bean;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the driver groups split into own, applied and available groups.
 */
public class DriverGroups {

    /**
     * The list objects never change, only their contents, so other code can keep references to
     * them across updates.
     */
    public static final List<DriverGroup> myGroups = new ArrayList<>();
    public static final List<DriverGroup> appliedGroups = new ArrayList<>();
    public static final List<DriverGroup> availableGroups = new ArrayList<>();

    private static final int COUNT = 25;

    private static final String TAG = DriverGroups.class.getName();

    /**
     * Clearing first makes each call a full replacement. If a JSONException is thrown midway, the
     * lists hold only the groups parsed before the bad element.
     */
    public static void updateDriverGroup(int myDriverId, JSONArray groups) throws JSONException {
        myGroups.clear();
        appliedGroups.clear();
        availableGroups.clear();
        Log.d(TAG, "updateDriverGroup myDriverId=" + myDriverId);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject json = groups.getJSONObject(i);
            toDriverGroup(json, myDriverId);
        }
    }

    private static void toDriverGroup(JSONObject json, int myDriverId) throws JSONException {
        // getInt and getString throw JSONException when a key is missing. Only hide_request is
        // optional; it defaults to an empty string.
        final int ownerId = json.getInt("owner_id");
        final int groupId = json.getInt("id");
        final String name = json.getString("group_name");
        final String desc = json.getString("group_description");
        final String groupImageUrl = json.getString("group_image_file");
        final String ownerMobile = json.getString("owner_mobile");
        final int membershipFee = json.getInt("membershipFee");
        final String hideRequest = json.has("hide_request") ? json.getString("hide_request") : "";
        // Ownership comes before membership: a group the driver owns goes to myGroups even if the
        // driver is also listed as a member.
        final boolean isMyGroup = (ownerId == myDriverId);
        boolean isAppliedGroup = false;

        List<DriverGroupMember> members = new ArrayList<>();
        List<DriverGroupMember> waitingMember = new ArrayList<>();
        int status = 0;
        if (json.has("members")) {
            JSONArray membersJson = json.getJSONArray("members");
            for (int j = 0; j < membersJson.length(); j++) {
                JSONObject memberJson = membersJson.getJSONObject(j);

                final int driverId = memberJson.getInt("driver_id");
                // The owner is skipped, so the owner never appears in the members or waiting
                // lists.
                if (driverId == ownerId) {
                    continue;
                }
                final String driverName = memberJson.getString("driver_name");
                final String carNo = memberJson.getString("member_car_no");
                final String mobile = memberJson.getString("driver_mobile");
                final int memberStatus = memberJson.getInt("status");
                new DriverGroup(groupId, name, ownerMobile, desc, groupImageUrl, members, waitingMember, status, hideRequest, (long) membershipFee);
                // Status 1 is an accepted member and 2 a waiting one; either marks the group as
                // applied when the entry is the driver's own. Example: myDriverId 7, owner 3,
                // entries {3,1}, {7,2}, {9,1} give members [9], waiting [7] and status 2, and the
                // group goes to appliedGroups.
                if (memberStatus == 1) {
                    if (driverId == myDriverId) {
                        isAppliedGroup = true;
                        status = 1;
                    }
                    DriverGroupMember member = new DriverGroupMember(driverId, driverName, carNo, mobile);
                    members.add(member);
                } else if (memberStatus == 2) {
                    if (driverId == myDriverId) {
                        isAppliedGroup = true;
                        status = 2;
                    }
                    DriverGroupMember member = new DriverGroupMember(driverId, driverName, carNo, mobile);
                    waitingMember.add(member);
                }else if (memberStatus == 0) {
                    // Status-0 entries are listed as members only in groups the driver does not
                    // own; only the current driver's own entry sets status to 0.
                    if(!isMyGroup) {
                        DriverGroupMember member = new DriverGroupMember(driverId, driverName, carNo, mobile);
                        members.add(member);
                        if (driverId == myDriverId) {
                            status = 0;
                        }
                    }
                } else {
                    // Any other status is logged, and that member goes into neither list.
                    Log.d(TAG, "unknown memberStatus=" + memberStatus);
                }
            }
        }
        // Receives the member lists built above as they are, without copying them.
        DriverGroup group = new DriverGroup(groupId, name, ownerMobile, desc, groupImageUrl, members, waitingMember, status, hideRequest, (long) membershipFee);
        if (isMyGroup) {
            myGroups.add(group);
        } else if (isAppliedGroup) {
            appliedGroups.add(group);
        } else {
            availableGroups.add(group);
        }
    }

    /**
     * index refers to the current positions in availableGroups; an out-of-range index throws
     * IndexOutOfBoundsException before anything changes.
     */
    public static void applyGroup(int driverId, int index) {
        DriverGroup group = availableGroups.remove(index);
        group.status = 2;
        appliedGroups.add(group);
    }

    /**
     * A driver group with its members and waiting list.
     */
    public static class DriverGroup {
        public final int id;
        public final String name;
        public final String ownerMobile;
        public final String desc;
        public final String groupImageUrl;
        public final List<DriverGroupMember> members;
        public final List<DriverGroupMember> waitingList;
        public final String hideRequest;
        public final Long membershipFee;

        public int status; //0=not join, 1=accepted,2=waiting

        /**
         * The parameter order is not the field order: ownerMobile comes before desc, and status
         * comes before hideRequest.
         */
        public DriverGroup(int id, String name, String ownerMobile, String desc, String groupImageUrl, List<DriverGroupMember> members, List<DriverGroupMember> waitingList, int status, String hideRequest, Long membershipFee) {
            this.id = id;
            this.name = name;
            this.ownerMobile = ownerMobile;
            this.groupImageUrl = groupImageUrl;
            this.desc = desc;
            this.members = members;
            this.status = status;
            this.waitingList = waitingList;
            this.hideRequest = hideRequest;
            this.membershipFee = membershipFee;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A member of a driver group.
     */
    public static class DriverGroupMember {
        public final int id;
        public final String driverName;
        public final String carNo;
        public final String mobile;

        public DriverGroupMember(int id, String driverName, String carNo, String mobile) {
            this.id = id;
            this.driverName = driverName;
            this.carNo = carNo;
            this.mobile = mobile;
        }
    }
}
