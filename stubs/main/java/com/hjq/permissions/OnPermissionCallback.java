package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the XXPermissions library's callback (the library is served by no registry here).
 * Only the members that the app calls.
 */
public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
