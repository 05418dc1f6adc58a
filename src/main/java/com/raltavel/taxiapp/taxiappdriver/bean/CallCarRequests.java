/*
 * Turns JSON rows describing ride call requests into CallCarRequest objects for one driver. The
 * array form of fromJson walks the rows in order and hands each one, with a default request driver
 * id of -1, to CallCarRequest.fromJson. That method reads the ride fields and decides whether the
 * row is a group request and whether the driver is in that group. It then shifts the start times
 * of group requests for drivers outside the group, builds a label string and parses the nested
 * group and blacklist arrays before calling the constructor. The static ITEMS list and ITEM_MAP
 * are filled together by addItem.
 */
package com.raltavel.taxiapp.taxiappdriver.bean;

import android.text.TextUtils;
import android.util.Log;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static holder for the request list and the JSON conversion helpers; CallCarRequest below is the
 * value type they produce.
 */
public class CallCarRequests {

    /**
     * Requests in insertion order; addItem writes here and to ITEM_MAP in the same call, so both
     * hold the same objects.
     */
    public static final List<CallCarRequest> ITEMS = new ArrayList<CallCarRequest>();

    /**
     * Index of the same requests keyed by the id turned into a decimal string, for example id 42
     * becomes the key "42".
     */
    public static final Map<String, CallCarRequest> ITEM_MAP = new HashMap<String, CallCarRequest>();

    private static final int COUNT = 25;

    private static final String TAG = CallCarRequests.class.getName();

    /**
     * Fallback for requestDurationSecond, in seconds, used when either the start time or the
     * expiry time could not be parsed.
     */
    private static final int NON_GROUP_DELAY_INTERVIAL  = 10;

    /**
     * On a duplicate id the list keeps both entries, while the map keeps only the later one
     * because put replaces the earlier value.
     */
    private static void addItem(CallCarRequest item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id + "", item);
    }

    /**
     * Builds a header plus one extra line per unit of position, so position 2 gives the header and
     * two lines; zero or a negative position gives the header alone.
     */
    private static String makeDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    /**
     * Keeps the array order one-to-one, and a JSONException from any row ends the whole call
     * without a partial list. Passing -1 as driverId turns off the group member checks in the
     * per-row parser.
     */
    public static List<CallCarRequest> fromJson(JSONArray json, int driverId, Set<Integer> allGroup, int extraSeconds, int extraArrivalInterval)
            throws JSONException {
        List<CallCarRequest> dataResult = new ArrayList<>();
        int size = json.length();
        Log.d(TAG, "convert JSONArray to CallCarRequest size=" + size);
        for (int i = 0; i < size; i++) {
            dataResult.add(CallCarRequests.fromJson(json.getJSONObject(i), driverId, allGroup, extraSeconds, extraArrivalInterval));
        }

        return dataResult;
    }

    /**
     * Wraps one JSON object with -1 as the default request driver id, so an item without
     * request_driver_id ends up with -1.
     */
    public static CallCarRequest fromJson(JSONObject item, int driverId, Set<Integer> allGroup, int extraSeconds, int extraArrivalInterval) throws JSONException {
        return CallCarRequest.fromJson(item, driverId, -1, allGroup, extraSeconds, extraArrivalInterval);
    }

    /**
     * One parsed request. The final fields are fixed at construction, while status, the group
     * fields, the dates and the lists stay public and can be changed later.
     */
    public static class CallCarRequest {
        public final int id;
        public final String content;
        public final String details;
        public final String customerNo;

        /**
         * Whole seconds from the computed start time to the expiry time. It can be negative when
         * expiry comes first, and it falls back to 10 when either time is missing.
         */
        public final int requestDurationSecond; //Second
        /**
         * 0 for any row with a driver group, or a "G" call; 1 for "P"; 2 for "C" without a group;
         * 3 for any other call type.
         */
        public final int requestType;
        public final String bookingTime;
        public final String fromAddr;
        public final String toAddr;
        public final String tunnelOption;
        public final String peopleOption;

        /**
         * Not set by the constructor, so every new request starts at 0 until a caller assigns it.
         */
        public int arrivalInterval = 0;
        public String status;
        public String requestOption;
        public String driverGroup;
        public int driverGroupId;
        public final String carArea;
        public final String requestTimeStr;
        public Date expiryTime;
        /**
         * Filled only by the constructor's parse of requestTimeStr, so it holds the unshifted
         * request time even when availableTime was moved later.
         */
        public Date requestTime;
        /**
         * Equals the raw request time for non-group requests and for the driver's own group; for
         * other drivers on a group request it is the shifted time.
         */
        public Date availableTime;
        /**
         * Set only for group requests, always to the shifted time, even when the driver is a
         * member; null for the rest.
         */
        public Date publicAvailableTime;

        public final int requestDriverId;
        public final String requestDriverMobile;
        public final String requestDriverName;
        public final String clientName;

        public final int acceptDriverId;
        public final String acceptDriverMobile;
        public final String acceptDriverName;
        public List<RequestDriverGroup> requestDriverGroupList;

        public final String isFavorite;
        public final int paymentOption;
        public final String requestDriverCarArea;
        public int selectedScore;
        public List<RequestBlacklist> requestBlacklistList;

        /**
         * Group id that marks the driver as a member of a "C" call that carries no driver group of
         * its own, when allGroup contains it.
         */
        public static final int DEFAULT_DRIVER_GROUP = 57;

        /**
         * Stores the arguments as given. The only derived value is requestTime, which is parsed
         * from requestTimeStr.
         */
        public CallCarRequest(int id, int requestType, String content, String details, String customerNo,
                              int requestDurationSecond, String bookingTime, String status, String requestOption,
                              String fromAddr, String toAddr, String tunnelOption, String driverGroup, int driverGroupId, String carArea,
                              Date expiryTime, String callType, String requestTimeStr, int requestDriverId, String requestDriverMobile, String requestDriverName,
                              Date availableTime, int acceptDriverId, String acceptDriverMobile, String acceptDriverName, String clientName,
                              String peopleOption, String requestDriverCarArea, Date publicAvailableTime, List<RequestDriverGroup> requestDriverGroupList,
                              String isFavorite, List<RequestBlacklist> requestBlacklistList, int selectedScore, int paymentOption) {
            // Both formats use the device's default time zone. They are created for each call, so
            // no instance is shared between threads.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            SimpleDateFormat plainDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            this.id = id;
            this.content = content;
            this.details = details;
            this.requestType = requestType;
            this.customerNo = customerNo;
            this.requestDurationSecond = requestDurationSecond;
            this.bookingTime = bookingTime;
            this.status = status;
            this.requestOption = requestOption;
            this.fromAddr = fromAddr;
            this.toAddr = toAddr;
            this.tunnelOption = tunnelOption;
            this.driverGroup = driverGroup;
            this.driverGroupId = driverGroupId;
            this.carArea = carArea;
            this.requestTimeStr = requestTimeStr;
            this.expiryTime = expiryTime;
            this.availableTime = availableTime;
            this.requestDriverId = requestDriverId;
            this.requestDriverMobile = requestDriverMobile;
            this.requestDriverName = requestDriverName;
            this.acceptDriverId = acceptDriverId;
            this.acceptDriverMobile = acceptDriverMobile;
            this.acceptDriverName = acceptDriverName;
            this.clientName = clientName;
            this.peopleOption = peopleOption;
            this.requestDriverCarArea = requestDriverCarArea;
            this.publicAvailableTime = publicAvailableTime;
            this.requestDriverGroupList = requestDriverGroupList;
            this.isFavorite = isFavorite;
            this.requestBlacklistList = requestBlacklistList;
            this.selectedScore = selectedScore;
            this.paymentOption = paymentOption;

            // The trimmed length picks the format: 23 characters matches the pattern with
            // milliseconds and 19 the plain one. Any other length, or a parse failure, leaves
            // requestTime null, and a failure also prints the stack trace.
            if(requestTimeStr != null){
                if(requestTimeStr.trim().length() == 23) {
                    try {
                        this.requestTime = isoFormat.parse(requestTimeStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if(requestTimeStr.trim().length() == 19) {
                    try {
                        this.requestTime = plainDateFormat.parse(requestTimeStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        public String toString() {
            return content;
        }


        /**
         * Same as the full overload with no time shift, so a non-member's available time equals
         * the request time.
         */
        public static CallCarRequest fromJson(JSONObject item, int driverId, int defaultRequestDriverId, Set<Integer> allGroup) throws JSONException {
            return fromJson(item, driverId, defaultRequestDriverId, allGroup, 0, 0);
        }

        /**
         * Reads the ride fields and works out group membership. It shifts the start times, builds
         * the label text, parses the nested arrays and then calls the constructor. Missing
         * optional keys get defaults, while missing required keys throw JSONException.
         * extraSeconds is boxed, so a null value would fail when it is unboxed for a group
         * request.
         */
        public static CallCarRequest fromJson(JSONObject item, int driverId, int defaultRequestDriverId, Set<Integer> allGroup, Integer extraSeconds, int extraArrivalInterval) throws JSONException {
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            SimpleDateFormat plainDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Takes "id" first, then "ride_id", then 0, so a row with neither key gets id 0.
            int id;
            if(item.has("id")){
                id = item.getInt("id");
            } else if(item.has("ride_id")){
                id = item.getInt("ride_id");
            } else {
                id = 0;
            }

            // These getString and getInt calls have no has check, so a row without any of these
            // keys throws JSONException and, in the array overload, aborts the whole batch.
            String customerNo = item.getString("user_mobile");
            String fromAddr = item.getString("pickup_address");
            String toAddr = item.getString("drop_address");
            String remark;

            String dropAddr2;
            if(item.has("drop_address2")){
                dropAddr2 = item.getString("drop_address2");
            } else {
                dropAddr2 = null;
            }

            // A non-empty second drop address is joined to toAddr with a fixed connecting label,
            // so both stops show in one string.
            if (dropAddr2 != null && dropAddr2.length() > 0) {
                toAddr += " 再去 " + dropAddr2;
            }

            String status = item.getString("status");
            String requestTime = item.getString("request_time");

            String carArea = item.getString("carArea");
            int tunnel = item.getInt("tunnel");

            String resvToday;
            if(item.has("resvToday")) {
                resvToday = item.getString("resvToday");
            } else {
                resvToday = "";
            }

            String resvTmr;
            if(item.has("resvTmr")) {
                resvTmr = item.getString("resvTmr");
            } else {
                resvTmr = "";
            }

            // normal_price wins over normalPrice whenever it is present, even if its value is JSON
            // null, because the else-if is then skipped. "Y" and "N" map to true and false, and
            // other values go through getBoolean, which throws if it cannot read a boolean.
            // normalPrice is read only as a boolean, and null stays when neither key gives a
            // value.
            Boolean normalPrice = null;
            if (item.has("normal_price")) {
                if (!item.isNull("normal_price")) {
                    if (TextUtils.equals(item.getString("normal_price"), "Y") || TextUtils.equals(item.getString("normal_price"), "N")) {
                        normalPrice = TextUtils.equals(item.getString("normal_price"), "Y");
                    } else {
                        normalPrice = item.getBoolean("normal_price");
                    }

                }
            } else if (item.has("normalPrice")) {
                if (!item.isNull("normalPrice")) {
                    normalPrice = item.getBoolean("normalPrice");
                }
            }

            // "Y" or "N" strings map to true or false, and anything else must be readable by
            // getBoolean; a missing key leaves false.
            Boolean hasPet = false;
            if(item.has("hasPet")) {

                if (TextUtils.equals(item.getString("hasPet"), "Y") || TextUtils.equals(item.getString("hasPet"), "N")) {
                    hasPet = TextUtils.equals(item.getString("hasPet"), "Y");
                } else {
                    hasPet = item.getBoolean("hasPet");
                }
            }

            // Defaults to one stop; only 2 or 3 later add a stop label to the description.
            Long noOfStop = new Long(1);
            if(item.has("no_of_stop")) {
                noOfStop = item.getLong("no_of_stop");
            }

            Long tipsValue = new Long(0);
            if(item.has("tipsValue")) {
                tipsValue = item.getLong("tipsValue");
            }

            Boolean accessible = false;
            if(item.has("accessible")) {
                if (TextUtils.equals(item.getString("accessible"), "Y") || TextUtils.equals(item.getString("accessible"), "N")) {
                    accessible = TextUtils.equals(item.getString("accessible"), "Y");
                } else {
                    accessible = item.getBoolean("accessible");
                }
            }

            if(item.has("remark")) {
                remark = item.getString("remark");
            } else {
                remark = "";
            }

            // Defaults to 1; only the value 5 later chooses a different people label.
            Long people = new Long(1);
            if (item.has("people")) {
                people = item.getLong("people");
            }


            String callType = item.getString("call_type");
            String expiryTime = item.getString("expiry_time");

            // -1 stands for no group. The log line fires only when neither driver_group nor
            // fDriverGroup is present, but the value is -1 in both cases.
            int fDriverGroup;
            if (item.has("driver_group")) {
                fDriverGroup = item.getInt("driver_group");
            } else {
                if (!item.has("fDriverGroup")) {
                    Log.d(TAG, "no driver_group or fDriverGroup in " + item);
                }
                fDriverGroup = -1;
            }

            // isGroupRequest becomes true for any row with a group and for "C" calls. isMyGroup
            // only ever flips from false to true, so later checks can grant membership but never
            // take it away.
            boolean isGroupRequest = false;
            boolean isMyGroup = false;
            if (fDriverGroup != -1 ) {
                // Any driver_group_members entry whose driver_id equals driverId with status 0 or
                // 1 marks membership. Other statuses, or duplicate entries with them, do not undo
                // an earlier match.
                if (driverId != -1 && item.has("driver_group_members")) {
                    JSONArray driverGroupMemberList = item.getJSONArray("driver_group_members");
                    for (int i = 0; i < driverGroupMemberList.length(); i++) {
                        JSONObject driverGroupMemberJSON = driverGroupMemberList.getJSONObject(i);
                        if (driverGroupMemberJSON.getInt("driver_id") == driverId) {
                            int memberStatus = driverGroupMemberJSON.getInt("status");
                            if (memberStatus == 0 || memberStatus == 1) {
                                isMyGroup = true;
                            }
                        }
                    }
                }
                isGroupRequest = true;
            } else if (callType.equals("C") && driverId != -1 && item.has("driver_group_members")) {
                JSONArray driverGroupMemberList = item.getJSONArray("driver_group_members");
                for (int i = 0; i < driverGroupMemberList.length(); i++) {
                    JSONObject driverGroupMemberJSON = driverGroupMemberList.getJSONObject(i);
                    if (driverGroupMemberJSON.getInt("driver_id") == driverId) {
                        int memberStatus = driverGroupMemberJSON.getInt("status");
                        if (memberStatus == 0 || memberStatus == 1) {
                            isMyGroup = true;
                        }
                    }
                }
            }

            String driverGroupName;
            if(item.has("driver_group_name")) {
                driverGroupName = item.getString("driver_group_name");
            } else {
                driverGroupName = "";
            }

            // Falls back to the caller's default, which the outer fromJson sets to -1.
            int requestDriverId;
            if(item.has("request_driver_id")) {
                requestDriverId = item.getInt("request_driver_id");
            } else {
                requestDriverId = defaultRequestDriverId;
            }


            String requestDriverMobile;
            if(item.has("request_driver_mobile")) {
                requestDriverMobile = item.getString("request_driver_mobile");
            } else {
                requestDriverMobile = "";
            }

            String requestDriverName;
            if(item.has("requestDriverName")) {
                requestDriverName = item.getString("requestDriverName");
            } else {
                requestDriverName = "";
            }

            String requestDriverCarArea;
            if(item.has("request_driver_car_area")) {
                requestDriverCarArea = item.getString("request_driver_car_area");
            } else {
                requestDriverCarArea = "";
            }

            String clientName;
            if(item.has("client_name")) {
                clientName = item.getString("client_name");
            } else {
                clientName = "";
            }

            // request type: 0 group, 1 public, 2 call type "C", 3 other
            int requestType;

            // Switching on a string throws NullPointerException on null. getString returns a
            // string here, so the default branch covers any unknown code.
            switch (callType) {
                case "P" :
                    requestType = 1;
                    break;
                case "C" :
                    // For example a "C" row with no driver_group counts as the driver's own when
                    // allGroup contains 57.
                    if(fDriverGroup == -1 && allGroup.contains(DEFAULT_DRIVER_GROUP)){
                        isMyGroup = true;
                    }
                    requestType = 2;
                    isGroupRequest = true;
                    break;
                case "G" :
                    requestType = 0;
                    // Here membership comes from the caller's allGroup set. For a "G" row without
                    // a group, fDriverGroup is -1, so the check asks whether allGroup contains -1.
                    if (driverId != -1 && allGroup.contains(fDriverGroup)) {
                        isMyGroup = true;
                    }
                    break;
                default:
                    requestType = 3;
            }

            // A group id overrides the call type, so for example a "P" row with driver_group 12
            // ends with requestType 0, not 1.
            if(fDriverGroup != -1){
                requestType = 0;
            }


            // Uses the same length rules as the constructor, so an expiry string of any other
            // length leaves expiryTimeDate null.
            Date expiryTimeDate = null;
            if(expiryTime != null){
                if(expiryTime.trim().length() == 23){
                    try {
                        expiryTimeDate = isoFormat.parse(expiryTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if(expiryTime.trim().length() == 19) {
                    try {
                        expiryTimeDate = plainDateFormat.parse(expiryTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d(TAG, "isGroupRequest=" + isGroupRequest + ", isMyGroup=" + isMyGroup);
            // Works out when this driver may see the request (availableTime) and when everyone may
            // (publicAvailableTime), both from request_time.
            Date availableTimeDate = null;
            Date publicAvailableTimeDate = null;
            //get the CallCar booking time
            if(requestTime != null){
                if(requestTime.trim().length() == 23){
                    try {
                        publicAvailableTimeDate = null;
                        if (isGroupRequest) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(isoFormat.parse(requestTime));
                                // The two offsets add up, so extraArrivalInterval 30 and
                                // extraSeconds 10 move the time 40 seconds after the request time.
                                calendar.add(Calendar.SECOND, extraArrivalInterval);
                                calendar.add(Calendar.SECOND, extraSeconds);

                                // Members see the request at the raw request time, while others
                                // wait until the shifted time.
                                if(isMyGroup){
                                    availableTimeDate = isoFormat.parse(requestTime);
                                    Log.d(TAG, "availableTime=requestTime");
                                } else {
                                    availableTimeDate = calendar.getTime();
                                    Log.d(TAG, "availableTime"+availableTimeDate+",requestTime :"+requestTime);
                                }
                                // For group requests the public time is the shifted time even for
                                // members, so members get the head start.
                                publicAvailableTimeDate = calendar.getTime();
                            } else {
                                publicAvailableTimeDate = null;
                                availableTimeDate = isoFormat.parse(requestTime);
                                Log.d(TAG, "availableTime=requestTime");
                            }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if(requestTime.trim().length() == 19){
                    try {
                        publicAvailableTimeDate = null;
                        availableTimeDate = null;
                        if (isGroupRequest) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(plainDateFormat.parse(requestTime));
                            calendar.add(Calendar.SECOND, extraArrivalInterval);
                            calendar.add(Calendar.SECOND, extraSeconds);

                            if(isMyGroup){
                                availableTimeDate = plainDateFormat.parse(requestTime);
                                Log.d(TAG, "availableTime=requestTime"+requestTime);
                            } else {
                                availableTimeDate = calendar.getTime();
                                Log.d(TAG, "availableTime"+availableTimeDate+",requestTime :"+requestTime);
                            }
                            publicAvailableTimeDate = calendar.getTime();
                        } else {
                            availableTimeDate = plainDateFormat.parse(requestTime);
                            Log.d(TAG, "availableTime=requestTime");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Chooses one of three fixed price labels: unknown when normalPrice is null, otherwise
            // true or false. The parts below append to this label.
            String description;
            if (normalPrice == null) {
                description = "公司價";
            } else if (normalPrice) {
                description = "千足金";
            } else {
                description = "九仔";
            }

            // A positive tip adds "+" and the number, so 20 gives "+20"; zero or a negative tip
            // adds nothing.
            if (tipsValue != null && tipsValue > 0) {
                description += "+" + tipsValue.toString();
            }

            String peopleOption;
            // Any value other than 5, including 0, 1 or a negative count, gives the default label.
            if (people == null || people <= 1) {
                peopleOption = "4人";
            } else if (people == 5) {
                peopleOption = "5人";
            } else {
                peopleOption = "4人";
            }

            String tunnelOption = "";
            // NT and TOWN map tunnel codes 0 to 3 to area-specific labels, with 0 meaning no
            // preference. LANTAU always gets the no-preference label. Any other area adds no area
            // label and leaves tunnelOption empty.
            switch (carArea) {
                case "NT":
                    description += " 綠的";
                    tunnelOption = "";
                    switch (tunnel) {
                        case 0:
                            tunnelOption = "無所謂";
                            break;
                        case 1:
                            tunnelOption = "高速";
                            break;
                        case 2:
                            tunnelOption = "城隧";
                            break;
                        case 3:
                            tunnelOption = "大欖";
                            break;
                        default:
                            tunnelOption = "";
                    }
                    break;
                case "LANTAU":
                    description += " 大嶼山";
                    tunnelOption = "無所謂";
                    break;
                case "TOWN":
                    description += " 紅的";
                    tunnelOption = "";
                    switch (tunnel) {
                        case 0:
                            tunnelOption = "無所謂";
                            break;
                        case 1:
                            tunnelOption = "紅隧";
                            break;
                        case 2:
                            tunnelOption = "東隧";
                            break;
                        case 3:
                            tunnelOption = "西隧";
                            break;
                        default:
                            tunnelOption = "";
                    }
                    break;
                default:
                    description += "";
                    tunnelOption = "";
            }
            // The tunnel label is appended unless it is the no-preference label. An empty option
            // still appends a single space.
            if (!tunnelOption.contains("無所謂")) {
                description += " " + tunnelOption;
            }

            // A count of 2 adds the two-stop label and 3 adds the three-or-more label; larger
            // counts add nothing.
            if (noOfStop != null && noOfStop > 1) {
                if (noOfStop == 2) {
                    description += " 2站";
                }

                if (noOfStop == 3) {
                    description += " >3站";
                }
            }

            // The pet and accessibility flags add inline HTML bold red font tags, so in those
            // cases the description is HTML text.
            if (hasPet) {
                description += " <b><font color='red'>" + "竉物" + "</font></b>";
            }

            if (accessible) {
                description += " <b><font color='red'>" + "無障礙" + "</font></b>";
            }

            // A non-empty remark is appended last after a fixed prefix label.
            if (remark != null && remark.length() > 0) {
                description += " 特別要求:" + remark;
            }

            // When both reservation fields are non-empty, the tomorrow value overwrites the today
            // value.
            String bookingTime = "";
            if(resvToday != null && resvToday.length() > 0) {
                bookingTime = "預約今日" + resvToday;
            }

            if(resvTmr != null && resvTmr.length() > 0) {
                bookingTime = "預約明日" + resvTmr;
            }

            // Missing payment gives option 0.
            int paymentOption = 0;
            if(item.has("payment")) {
                paymentOption = item.getInt("payment");
            }


            Date requestTimeDate = null;
            // Stays at NON_GROUP_DELAY_INTERVIAL unless both the start and expiry dates parse
            // below.
            int durationSecond = NON_GROUP_DELAY_INTERVIAL;
            // Parses expiry_time again under the same length rules, so expiryTimeDate ends with
            // the same value as after the earlier block.
            if(expiryTime != null) {
                try {
                    if (expiryTime.trim().length() == 23) {
                        try {
                            expiryTimeDate = isoFormat.parse(expiryTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (expiryTime.trim().length() == 19) {

                        try {
                            expiryTimeDate = plainDateFormat.parse(expiryTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                    Log.d(TAG, ex.getMessage());
                }

            }

            // Finds the start time the duration is measured from, using the same shift rules as
            // availableTime: raw for members and for non-group requests, shifted for others. For a
            // null request time nothing is computed.
            try {
                Log.d(TAG, "isGroupRequest=" + isGroupRequest + ", isMyGroup=" + isMyGroup);
                //get the CallCar booking time
                if (requestTime == null) {

                } else if (requestTime.trim().length() == 23) {
                    try {
                        if (isGroupRequest) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(isoFormat.parse(requestTime));
                            calendar.add(Calendar.SECOND, extraArrivalInterval);
                            calendar.add(Calendar.SECOND, extraSeconds);

                            if(isMyGroup){
                                requestTimeDate = isoFormat.parse(requestTime);
                                Log.d(TAG, "startTime=requestTime");
                            } else {
                                requestTimeDate = calendar.getTime();
                                Log.d(TAG, "startTime"+requestTimeDate+",requestTime :"+requestTime);
                            }
                        } else {
                            requestTimeDate = isoFormat.parse(requestTime);
                            Log.d(TAG, "startTime=requestTime");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (requestTime.trim().length() == 19) {
                    try {
                        if (isGroupRequest) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(plainDateFormat.parse(requestTime));
                            calendar.add(Calendar.SECOND, extraArrivalInterval);
                            calendar.add(Calendar.SECOND, extraSeconds);


                            if(isMyGroup){
                                requestTimeDate = plainDateFormat.parse(requestTime);
                                Log.d(TAG, "startTime=requestTime");
                            } else {
                                requestTimeDate = calendar.getTime();
                                Log.d(TAG, "startTime"+requestTimeDate+",requestTime :"+requestTime);
                            }
                        } else {
                            requestTimeDate = plainDateFormat.parse(requestTime);
                            Log.d(TAG, "startTime=requestTime");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
            }

            // For example, an expiry 90 seconds after the request gives 90 for a member. A
            // non-member with a 40-second shift gets 50, and a shift past the expiry gives a
            // negative value.
            if(requestTimeDate != null && expiryTimeDate != null) {
                long durationMillis = expiryTimeDate.getTime() - requestTimeDate.getTime();
                long durationLongSecond = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
                // The seconds are truncated toward zero, and the int cast keeps only the low 32
                // bits of the long.
                durationSecond = (int) durationLongSecond;
            }

            // A missing driver_groups key gives an empty list, not null. Each entry must have id,
            // available_time and expiry_time or the whole parse throws.
            List<RequestDriverGroup> requestDriverGroupList = new ArrayList<>();
            JSONArray requestDriverGroups;
            if(item.has("driver_groups")) {
                requestDriverGroups = item.getJSONArray("driver_groups");
            } else {
                requestDriverGroups = new JSONArray();
            }

            for (int i = 0; i < requestDriverGroups.length(); i++) {
                JSONObject requestDriverJsonObject = requestDriverGroups.getJSONObject(i);
                int groupId = requestDriverJsonObject.getInt("id");
                String name;
                if(requestDriverJsonObject.has("name")) {
                    name = requestDriverJsonObject.getString("name");
                } else {
                    name = "";
                }

                int rideScore;
                if(requestDriverJsonObject.has("ride_score")) {
                    rideScore = requestDriverJsonObject.getInt("ride_score");
                } else {
                    rideScore = 0;
                }

                String groupDescription;
                if(requestDriverJsonObject.has("group_description")) {
                    groupDescription = requestDriverJsonObject.getString("group_description");
                } else {
                    groupDescription = "";
                }


                String availableTimeString = requestDriverJsonObject.getString("available_time");
                // Replacing "T" with a space lets ISO-style expiry strings parse with the plain
                // pattern. parse(String) ignores trailing text such as milliseconds.
                // available_time gets no such replacement, so a "T" form fails to parse there and
                // leaves the value null.
                String expiryTimeString = requestDriverJsonObject.getString("expiry_time").replace("T", " ");
                Time availableTime = null;
                try {
                    // Wraps the parsed instant in java.sql.Time, keeping the full millisecond
                    // value. A parse failure prints the stack trace and leaves null.
                    availableTime = new Time(plainDateFormat.parse(availableTimeString).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Time expiryTimeTime = null;

                try {
                    expiryTimeTime = new Time(plainDateFormat.parse(expiryTimeString).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Defaults to "N" when the entry has no hide_request key.
                String hideRequest;
                if(requestDriverJsonObject.has("hide_request")) {
                    hideRequest = requestDriverJsonObject.getString("hide_request");
                } else {
                    hideRequest = "N";
                }

                requestDriverGroupList.add(new RequestDriverGroup(groupId, name, rideScore, groupDescription, availableTime, expiryTimeTime, hideRequest));
            }


            // A missing black_list key gives an empty list. Each entry needs owner_id, while
            // mobile, name, car_no and type default to empty strings.
            List<RequestBlacklist> requestBlacklistList = new ArrayList<>();
            JSONArray blacklistArray = new JSONArray();

            if(item.has("black_list")) {
                blacklistArray = item.getJSONArray("black_list");
            }

            for(int i = 0; i < blacklistArray.length(); i++){
                JSONObject blackJsonObject = blacklistArray.getJSONObject(i);

                int ownerId = blackJsonObject.getInt("owner_id");
                String mobile;
                if(blackJsonObject.has("mobile")) {
                    mobile = blackJsonObject.getString("mobile");
                } else {
                    mobile = "";
                }

                String name;
                if(blackJsonObject.has("name")) {
                    name = blackJsonObject.getString("name");
                } else {
                    name = "";
                }

                String carNo;
                if(blackJsonObject.has("car_no")) {
                    carNo = blackJsonObject.getString("car_no");
                } else {
                    carNo = "";
                }

                String type;
                if(blackJsonObject.has("type")) {
                    type = blackJsonObject.getString("type");
                } else {
                    type = "";
                }

                requestBlacklistList.add(new RequestBlacklist(mobile, name, carNo, type, ownerId));
            }

            // Content and details are empty. The accept driver is -1 with empty mobile and name,
            // isFavorite is "N" and selectedScore is 0. The label text goes in as requestOption
            // and the raw request_time string as requestTimeStr.
            return new CallCarRequest(id, requestType, "", "", customerNo,
                    durationSecond, bookingTime, status, description, fromAddr, toAddr, tunnelOption, driverGroupName, fDriverGroup, carArea, expiryTimeDate, callType, requestTime, requestDriverId, requestDriverMobile, requestDriverName, availableTimeDate,
                    -1, "", "", clientName,
                    peopleOption, requestDriverCarArea, publicAvailableTimeDate, requestDriverGroupList, "N", requestBlacklistList, 0, paymentOption);

        }
    }
}
