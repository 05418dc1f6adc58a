package com.raltavel.taxiapp.taxiappdriver.bean;

/**
 * One entry of the driver's blacklist from getBlacklist: a client (type "user") or another
 * driver. The car number is "" for entries without one.
 */
public class Blacklist {
    /**
     * BlacklistFragment fills every field from a getBlacklist entry. deleteBlacklist sends back
     * only mobile and type, which together name the entry on the server.
     */
    private String name;
    private String carNo;
    private String mobile;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
