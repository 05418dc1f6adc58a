package com.raltavel.taxiapp.taxiappdriver.bean;

/**
 * One entry of a request's black_list: the driver ownerId has blacklisted this mobile. type
 * "user" marks a client; other types are drivers. Plain fields, so Gson can serialise the request
 * that holds it.
 */
public class RequestBlacklist {
    private String mobile;
    private String name;
    private String carNo;
    private String type;
    private int ownerId;

    /**
     * Only this constructor sets the fields. name, carNo and ownerId have no getters and reach the
     * JSON through Gson's field access.
     */
    public RequestBlacklist(String mobile, String name, String carNo, String type, int ownerId) {
        this.mobile = mobile;
        this.name = name;
        this.carNo = carNo;
        this.type = type;
        this.ownerId = ownerId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getType() {
        return type;
    }
}
