/*
 * Mutable holder of a driver group: id, name, ride score, description, java.sql.Time available and
 * expiry times, and a hide-request string, all set by the constructor.
 */
package com.raltavel.taxiapp.taxiappdriver.bean;

import java.sql.Time;

public class RequestDriverGroup {
    public int id;
    public String name;
    public int rideScore;
    public String groupDescription;
    public Time availableTime;
    public Time expiryTime;
    public String hideRequest;

    public RequestDriverGroup(int id, String name, int rideScore, String groupDescription,
                              Time availableTime, Time expiryTime, String hideRequest) {
        this.id = id;
        this.name = name;
        this.rideScore = rideScore;
        this.groupDescription = groupDescription;
        this.availableTime = availableTime;
        this.expiryTime = expiryTime;
        this.hideRequest = hideRequest;
    }
}
