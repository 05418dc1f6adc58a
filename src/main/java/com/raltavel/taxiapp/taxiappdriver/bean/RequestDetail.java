/*
 * Serializable history entry holding a time, two text lines, a link and an accepted address.
 * RequestHistoryDetailAdapter shows the address or the link and appends the link to a Google Maps
 * place URL.
 */
package com.raltavel.taxiapp.taxiappdriver.bean;

import java.io.Serializable;

public class RequestDetail implements Serializable {
    private String time;
    private String line1;
    private String line2;
    private String link;
    private String acceptAddress;


    public RequestDetail( String time, String line1, String line2, String link, String acceptAddress ) {
        this.time = time;
        this.line1 = line1;
        this.line2 = line2;
        this.link = link;
        this.acceptAddress = acceptAddress;
    }

    public String getTime() {
        return time;
    }

    public String getDetail1() {
        return line1;
    }

    public String getDetail2() {
        return line2;
    }

    public String getLink() {  return link; }

    public String getAcceptAddress() {  return acceptAddress; }
}
