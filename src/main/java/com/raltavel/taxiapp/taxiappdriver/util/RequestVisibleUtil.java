package com.raltavel.taxiapp.taxiappdriver.util;

import android.text.TextUtils;

import com.raltavel.taxiapp.taxiappdriver.HomeActivity;
import com.raltavel.taxiapp.taxiappdriver.bean.Blacklist;
import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests.CallCarRequest;
import com.raltavel.taxiapp.taxiappdriver.bean.DriverGroups.DriverGroup;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestBlacklist;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestDriverGroup;

import java.sql.Time;
import java.util.List;

/**
 * Decides which live requests from other drivers this driver sees and may take. The callers
 * always count the driver's own requests themselves.
 */
public class RequestVisibleUtil {

    /**
     * A request is hidden when:
     * - its customer is on the driver's client blacklist (HomeActivity.clientBlackList), or
     * - its black_list names this driver's mobile (entries of type "user" are clients, not
     *   drivers, and are skipped), or
     * - none of its driver groups is open now ([availableTime, expiryTime), the same window the
     *   list uses for the score label) and seeable: a group the driver belongs to, or, once the
     *   server time reaches the request's availableTime (non-members of its group see it only
     *   after the group transition interval), a public group (-1 or 57) or a group that does not
     *   hide its requests (hide_request "Y") from non-members. availableTime is worked out from
     *   the request's first group only, so a member of any of its other groups sees it at once
     *   too.
     */
    public static boolean isRequestVisible(CallCarRequest request, List<DriverGroup> driverGroups, HomeActivity homeActivity, String mobile) {
        // The client blacklist is checked before any group, so a blacklisted customer's request
        // stays hidden even in the driver's own group. A null clientBlackList would throw here.
        for (Blacklist blacklist : homeActivity.clientBlackList) {
            if (TextUtils.equals(blacklist.getMobile(), request.customerNo)) {
                return false;
            }
        }

        // A null list means no driver is excluded by the request itself.
        if (request.requestBlacklistList != null) {
            for (RequestBlacklist requestBlacklist : request.requestBlacklistList) {
                // TextUtils.equals treats two nulls as equal, so an entry without a mobile matches
                // a null mobile.
                if (!"user".equals(requestBlacklist.getType()) && TextUtils.equals(requestBlacklist.getMobile(), mobile)) {
                    return false;
                }
            }
        }

        Time serverTime = ServerTimeUtil.getInstance().getServerTime();
        // No availableTime means available at once. The bound is inclusive, so at exactly
        // availableTime the request is available.
        boolean isAvailable = request.availableTime == null || !serverTime.before(request.availableTime);

        // An empty group list leaves the request hidden.
        for (RequestDriverGroup requestDriverGroup : request.requestDriverGroupList) {
            boolean isPublic = isPublicGroup(requestDriverGroup.id);
            // Belonging to a public group does not count as membership. For example, a member of
            // group 57 sees the request only once isAvailable holds, like everyone else.
            if (isOpen(requestDriverGroup, serverTime)
                    && ((!isPublic && isMyGroup(requestDriverGroup.id, driverGroups))
                    || (isAvailable && (isPublic || !"Y".equals(requestDriverGroup.hideRequest))))) {
                // The first group that passes is enough; the order of the groups does not matter.
                return true;
            }
        }
        return false;
    }

    /**
     * The tapped row has written its group into request.driverGroupId. Only a public request
     * (group -1 or 57) or one of the driver's own groups may be taken; the score check follows in
     * the caller.
     */
    public static boolean canRequestSendToServer(CallCarRequest request, List<DriverGroup> driverGroups, HomeActivity homeActivity, String mobile) {
        // Only the group id decides here. Blacklists and open windows are not checked again when a
        // request is taken.
        return isPublicGroup(request.driverGroupId) || isMyGroup(request.driverGroupId, driverGroups);
    }

    private static boolean isPublicGroup(int groupId) {
        // Both ids count as public. DEFAULT_DRIVER_GROUP is the 57 named above.
        return groupId == -1 || groupId == CallCarRequest.DEFAULT_DRIVER_GROUP;
    }

    private static boolean isMyGroup(int groupId, List<DriverGroup> driverGroups) {
        // A linear scan. An empty list means no group is the driver's.
        for (DriverGroup driverGroup : driverGroups) {
            if (driverGroup.id == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start inclusive, expiry exclusive. A window whose times could not be parsed is never open.
     */
    private static boolean isOpen(RequestDriverGroup requestDriverGroup, Time serverTime) {
        // At serverTime equal to expiryTime the window is already closed; at availableTime it is
        // already open.
        return requestDriverGroup.availableTime != null && requestDriverGroup.expiryTime != null
                && !serverTime.before(requestDriverGroup.availableTime) && serverTime.before(requestDriverGroup.expiryTime);
    }
}
