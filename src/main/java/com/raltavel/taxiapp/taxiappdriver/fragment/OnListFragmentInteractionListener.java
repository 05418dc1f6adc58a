/*
 * Host callback receiving a fragment name and the call-car request chosen in that list.
 */
package com.raltavel.taxiapp.taxiappdriver.fragment;

import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;

public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(String fragmentName, CallCarRequests.CallCarRequest callCarRequest);
}
