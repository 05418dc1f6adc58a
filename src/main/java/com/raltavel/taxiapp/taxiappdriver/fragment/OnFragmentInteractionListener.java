package com.raltavel.taxiapp.taxiappdriver.fragment;

import android.net.Uri;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnFragmentInteractionListener {
    /**
     * Called with a Uri that names the navigation step, such as the HomeActivity constants used by
     * the fragments.
     */
    void onFragmentInteraction(Uri uri);
}
