/*
 * Stand-in for the permissionhelper library's PermissionResult (no registry here serves the library),
 * written from the app's callers (HomeActivity, VerifyNoActivity): only the members they use.
 */
package com.thebrownarrow.permissionhelper;

/**
 * Answer to askCompactPermission(s): all asked permissions granted, at least one denied, or at least
 * one denied with "don't ask again" (the system will no longer show the dialog for it).
 */
public interface PermissionResult {

    void permissionGranted();

    void permissionDenied();

    void permissionForeverDenied();
}
