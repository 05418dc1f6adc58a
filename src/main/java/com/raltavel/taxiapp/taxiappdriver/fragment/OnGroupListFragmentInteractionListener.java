/*
 * Host callback receiving an action string, list position and driver group from a group list.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups;

public interface OnGroupListFragmentInteractionListener {
    void onGroupListFragmentInteraction(String action, int index, DriverGroups.DriverGroup driverGroup);
}
