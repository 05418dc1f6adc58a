/*
 * Stand-in for the permissionhelper library's FragmentManagePermission (no registry here serves the
 * library), written from the app's callers: BaseFragment extends it and is used as an androidx
 * Fragment. No fragment asks for permissions (they ask through HomeActivity), so it adds no members.
 */
package com.thebrownarrow.permissionhelper;

import androidx.fragment.app.Fragment;

public class FragmentManagePermission extends Fragment {
}
