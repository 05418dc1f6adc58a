package com.raltavel.taxiapp.taxiappdriver.bean;

/**
 * A locally stored ride that is still PENDING or ACCEPTED, as polled with getRideStatus. The DAO
 * fills id, status and addresses; the driver name and accept location are set only once another
 * driver has taken a PENDING ride, and stay null until then.
 */
public class PendingStatusRequest {
    /**
     * This is a primitive int, so a bean whose id was never set reads 0, not null.
     */
    private int rideId;
    private String status;
    private String fromAddr;
    private String toAddr;
    /**
     * Read both of these with a null check: they stay null for a PENDING ride that no other driver
     * has taken.
     */
    private String acceptLocation;
    private String driverName;

    public int getRideId() {
        return rideId;
    }

    public void setRideId(int rideId) {
        this.rideId = rideId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFromAddr() {
        return fromAddr;
    }

    public void setFromAddr(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    public String getToAddr() {
        return toAddr;
    }

    public void setToAddr(String toAddr) {
        this.toAddr = toAddr;
    }

    public String getAcceptLocation() {
        return acceptLocation;
    }

    public void setAcceptLocation(String acceptLocation) {
        this.acceptLocation = acceptLocation;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }
}
