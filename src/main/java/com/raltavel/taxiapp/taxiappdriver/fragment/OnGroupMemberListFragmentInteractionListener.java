/*
 * Host callback receiving an action string, position, driver group and one of that group's members
 * from a member list.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;

public interface OnGroupMemberListFragmentInteractionListener {
    void onGroupMemberListFragmentInteraction(String action, int index, DriverGroups.DriverGroup driverGroup, DriverGroups.DriverGroupMember driverGroupMember);
}
