/*
 * Keeps ride requests for the driver app in one local SQLite table and turns its rows back into
 * CallCarRequests.CallCarRequest objects. A single lazily built instance hands its table name and
 * column list to BaseDAO, which uses these hooks together with getFromDB, create, delete and
 * preload. Each reader runs a query with a status, creator, id or time filter, sorts by descending
 * id, copies each row into a new object and closes its cursor in a finally block. The writers
 * update single fields by row id, delete groups of finished rows or insert batches. Readers and
 * deleters agree on the status strings "PENDING" and "ACCEPTED" and on the favourite flags "Y" and
 * "N".
 */
package com.raltavel.taxiapp.taxiappdriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.raltavel.taxiapp.taxiappdriver.bean.CallCarRequests;
import com.raltavel.taxiapp.taxiappdriver.bean.PendingStatusRequest;
import com.raltavel.taxiapp.taxiappdriver.bean.RequestDriverGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Concrete BaseDAO for ride requests. It supplies the table name, the column schema, the full
 * read, insert, delete and preload hooks, and adds filtered reads and field updates that callers
 * reach through getInstance().
 */
public class CallCarRequestDAO extends BaseDAO<CallCarRequests.CallCarRequest> {
    /**
     * Shared by every caller, so the formatter fields at the end of the class are shared as well.
     * It stays null until the first getInstance call.
     */
    private static CallCarRequestDAO instance;

    /**
     * Synchronized, so two threads making the first call at the same time cannot each build an
     * instance. After the first call, every call returns the same object.
     */
    public static synchronized CallCarRequestDAO getInstance() {
        if (instance == null) {
            instance = new CallCarRequestDAO();
        }
        return instance;
    }

    @Override
    protected String getTableName() {
        // Each query, update, insert and delete in this class takes the table name from here
        // rather than from a literal. Changing this string moves all of them together.
        return "leave_code";
    }

    /**
     * Column name constants. The SQL filter strings below join these same constants, so a rename
     * here carries into every filter. It must still match the names BaseDAO creates from the
     * columns list.
     */
    private static String COLUMN_ID = "id";
    private static String COLUMN_REQUEST_TYPE = "request_type";
    private static String COLUMN_CONTENT = "content";
    private static String COLUMN_DETAILS = "details";
    private static String COLUMN_CUSTOMER_NO = "customer_no";
    private static String COLUMN_REQUEST_DURATION_SEC = "request_duration_second";
    private static String COLUMN_BOOKING_TIME = "booking_time";
    private static String COLUMN_STATUS = "status";
    private static String COLUMN_REQUEST_OPTION = "request_option";
    private static String COLUMN_FROM_ADDR = "from_addr";
    private static String COLUMN_TO_ADDR = "to_addr";
    private static String COLUMN_TUNNEL= "tunnel";
    private static String COLUMN_DRIVER_GROUP = "driver_group";
    private static String COLUMN_DRIVER_GROUP_ID = "driver_group_id";
    private static String COLUMN_CAR_AREA = "car_area";
    private static String COLUMN_DRIVER_ID = "request_driver_id";
    private static String COLUMN_DRIVER_MOBILE = "request_driver_mobile";
    private static String COLUMN_DRIVER_NAME = "request_driver_name";
    private static String COLUMN_REQUEST_TIME = "request_time";
    private static String COLUMN_ACCEPT_DRIVER_ID = "accept_driver_id";
    private static String COLUMN_ACCEPT_DRIVER_MOBILE = "accept_driver_mobile";
    private static String COLUMN_ACCEPT_DRIVER_NAME = "accept_driver_name";
    private static String COLUMN_CLIENT_NAME = "client_name";
    private static String COLUMN_PEOPLE_OPTION = "people";
    private static String COLUMN_DRIVER_CAR_AREA = "request_driver_car_area";
    private static String COLUMN_SELECTED_SCORE = "within_score";
    private static String COLUMN_IS_FAVORITE = "is_fav";
    private static String COLUMN_PAYMENT_OPTION = "payment_option";

    /**
     * Schema handed to BaseDAO, one entry per column, each with its SQL type. Only the id entry
     * passes true as the third argument. The read and insert code looks columns up by name, not by
     * position in this list.
     */
    private static List<DBColumn> columns = new ArrayList<DBColumn>();
    static {
        // Row id column. The create method fills it from the request's own id, and every update,
        // delete and getRideById matches on it.
        columns.add(new DBColumn(COLUMN_ID, DBColumn.INTEGER, true));
        columns.add(new DBColumn(COLUMN_REQUEST_TYPE, DBColumn.INTEGER, false));
        columns.add(new DBColumn(COLUMN_CONTENT, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_DETAILS, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_CUSTOMER_NO, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_REQUEST_DURATION_SEC, DBColumn.INTEGER, false));
        columns.add(new DBColumn(COLUMN_BOOKING_TIME, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_STATUS, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_REQUEST_OPTION, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_FROM_ADDR, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_TO_ADDR, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_TUNNEL, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_DRIVER_GROUP, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_DRIVER_GROUP_ID, DBColumn.INTEGER, false));
        columns.add(new DBColumn(COLUMN_CAR_AREA, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_DRIVER_ID, DBColumn.INTEGER, false));
        columns.add(new DBColumn(COLUMN_DRIVER_MOBILE, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_DRIVER_NAME, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_REQUEST_TIME, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_ACCEPT_DRIVER_ID, DBColumn.INTEGER, false));
        columns.add(new DBColumn(COLUMN_ACCEPT_DRIVER_MOBILE, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_ACCEPT_DRIVER_NAME, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_CLIENT_NAME, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_PEOPLE_OPTION, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_DRIVER_CAR_AREA, DBColumn.TEXT, false));
        columns.add(new DBColumn(COLUMN_SELECTED_SCORE, DBColumn.INTEGER, false));
        columns.add(new DBColumn(COLUMN_IS_FAVORITE, DBColumn.TEXT, false));
        // Column types must match what the readers call. getInt reads the INTEGER columns, and
        // getString reads the TEXT ones, including the Y/N favourite flag.
        columns.add(new DBColumn(COLUMN_PAYMENT_OPTION, DBColumn.INTEGER, false));

    }

    /**
     * Returns the same static list on every call. A caller that adds to or removes from it changes
     * the schema for every later user of this DAO.
     */
    @Override
    public List<DBColumn> getColumns() {
        return columns;
    }


    /**
     * Full read used through BaseDAO. There is no selection, so every row in the table comes back,
     * highest id first.
     */
    @Override
    protected List<CallCarRequests.CallCarRequest> getFromDB(SQLiteDatabase db, Context context) {
        // Newest first by id. Rows with ids 3, 7 and 5 come back as 7, 5, 3. Every reader in this
        // class uses the same order.
        String orderBy = COLUMN_ID + " DESC";
        // Passing null for the selection and its arguments returns all rows. The projection comes
        // from BaseDAO.
        Cursor cursor = db.query(getTableName(), getProjection(), null, null, null, null, orderBy);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            // On an empty result, moveToFirst returns false and isAfterLast is already true. The
            // loop body never runs and an empty list is returned, never null.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks
                // a column. The finally block below still closes the cursor in that case.
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                // One Date is taken per row and passed into three constructor slots. All three
                // hold the moment the row was read, not a value stored in the table.
                Date readTime = new Date();
                // The arguments are positional, 34 values in all. Booking time comes before status
                // here, although the cursor reads them in the other order. Any change to the
                // CallCarRequest constructor must be mirrored in each of the seven builds of this
                // shape in this class.
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<RequestDriverGroup>(){},"N",new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                // Advancing the cursor is what ends the loop. Without it, isAfterLast never
                // becomes true and the same row is added forever.
                cursor.moveToNext();

            }

        } finally {
            // Closing in finally releases the cursor whether the loop ends normally or a column
            // lookup throws.
            if (null != cursor) {
                cursor.close();
            }
        }
        // The list is in descending id order and holds one new object per row.
        return carRequestList;
    }

    /**
     * Records who accepted ride rideId and its new status. The accepting driver's mobile, name and
     * status are always written. The group and score are written only under the conditions below,
     * so omitted columns keep their stored values.
     */
    public void updateRideStatus(Context context, String driverMobileNo, String driverName, String status, int rideId, String driverGroup, int selectedScore, String myMobile) {
        SQLiteDatabase db = getReadableDatabase(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_ACCEPT_DRIVER_MOBILE, driverMobileNo);
        contentValues.put(COLUMN_ACCEPT_DRIVER_NAME, driverName);
        contentValues.put(COLUMN_STATUS, status);
        // The group is written only when the accepting mobile differs from myMobile.
        // TextUtils.equals treats two nulls as equal, so null and null also skips the group. null
        // against a number writes it.
        if(! TextUtils.equals(myMobile,driverMobileNo))
        contentValues.put(COLUMN_DRIVER_GROUP,driverGroup);
        // A score of 0 leaves the stored score untouched. A score of 5 overwrites it.
        if(selectedScore != 0)
            contentValues.put(COLUMN_SELECTED_SCORE, selectedScore);
        // The int id is joined straight into the WHERE clause. Ride 42 becomes "id=42".
        String strFilter =  COLUMN_ID+"="+rideId;
        // An id that matches no row changes nothing. The affected-row count that update returns is
        // not used.
        db.update(getTableName(), contentValues, strFilter, null);
    }

    /**
     * Unlike updateRideStatus, this writes the group name, group id and score every time. A
     * selectedScore of 0 therefore does overwrite the stored score with 0.
     */
    public void updateSelectedGroupAndScore(Context context, String selectedGroupName, int groupId, int selectedScore, int rideId) {
        SQLiteDatabase db = getReadableDatabase(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_DRIVER_GROUP, selectedGroupName);
        contentValues.put(COLUMN_DRIVER_GROUP_ID, groupId);
        contentValues.put(COLUMN_SELECTED_SCORE, selectedScore);

        String strFilter =  COLUMN_ID+"="+rideId;
        db.update(getTableName(), contentValues, strFilter, null);
    }
    /**
     * Sets the flag to "Y". getFavCreatedEndStatusFromDB selects only rows with "Y", and
     * deleteCreatedEndStatus removes only rows with "N", so marking keeps a finished ride of your
     * own through that delete.
     */
    public void markAsFavorite(Context context, int rideId) {
        SQLiteDatabase db = getReadableDatabase(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_FAVORITE,"Y");
        String strFilter =  COLUMN_ID+"="+rideId;
        db.update(getTableName(), contentValues, strFilter, null);
    }

    /**
     * Sets the flag back to "N", which makes the row eligible again for deleteCreatedEndStatus
     * once its status is no longer PENDING.
     */
    public void unmarkAsFavorite(Context context, int rideId) {
        SQLiteDatabase db = getReadableDatabase(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_FAVORITE,"N");
        String strFilter =  COLUMN_ID+"="+rideId;
        db.update(getTableName(), contentValues, strFilter, null);
    }

    /**
     * Lists rides whose status is PENDING or ACCEPTED, highest id first. For each one it returns a
     * small PendingStatusRequest with only id, status and both addresses, not a full request
     * object.
     */
    public List<PendingStatusRequest> getConcurrentRideId(Context context) {
        List<PendingStatusRequest> carRequestList = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase(context);
        // OR of two bound values. Rows with any other status, or a NULL status, do not match.
        String strFilter =  COLUMN_STATUS+" =  ? " + " or " + COLUMN_STATUS + " = ? ";
        // The cursor starts as null so the finally block can tell whether the query ran. If the
        // query itself throws, there is nothing to close.
        Cursor cursor= null;
         try{
              cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{"PENDING","ACCEPTED"},null,null,COLUMN_ID + " DESC");
             cursor.moveToFirst();
             while (!cursor.isAfterLast()) {
                 int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                 String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                 String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                 String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                 // Only four columns are copied. The rest of the row is read by the projection but
                 // not used here.
                 PendingStatusRequest pendingStatusRequest = new PendingStatusRequest();
                 pendingStatusRequest.setRideId(rowId);
                 pendingStatusRequest.setStatus(requestStatus);
                 pendingStatusRequest.setFromAddr(fromAddr);
                 pendingStatusRequest.setToAddr(toAddr);
                 carRequestList.add(pendingStatusRequest);
                 cursor.moveToNext();

             }
         } finally {
             if (null != cursor) {
                 cursor.close();
             }
         }
         return carRequestList;

    }

    /**
     * Every ride whose status is not PENDING, from any creator, highest id first. Each row is
     * copied in full, in the same way as getFromDB.
     */
    public List<CallCarRequests.CallCarRequest> getEndStatusFromDB(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        // In SQL, a NULL status compared with != yields NULL, not true. Rows without a status are
        // therefore left out along with the PENDING ones.
        String strFilter =  COLUMN_STATUS+" !=  ? ";
        String sortOrder = COLUMN_ID + " DESC";
        Cursor cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{"PENDING"},null,null,sortOrder);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                Date readTime = new Date();
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<>(),"N",new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                cursor.moveToNext();

            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return carRequestList;
    }

    /**
     * ACCEPTED rides that myDriverId did not create: the creator column is either NULL or another
     * id. Highest id first. Unlike getFromDB, the stored favourite flag is passed through to each
     * object.
     */
    public List<CallCarRequests.CallCarRequest> getAccpetedStatusFromDB(Context context, int myDriverId) {
        SQLiteDatabase db = getReadableDatabase(context);
        // The parentheses keep the OR inside the creator test. Without them, AND binds first, and
        // every row with a NULL creator would match whatever its status.
        String strFilter =  COLUMN_STATUS+" =  ?  and ("+COLUMN_DRIVER_ID +" is  null or " +COLUMN_DRIVER_ID +" != ? )  ";
        String sortOrder = COLUMN_ID + " DESC";
        // The driver id is bound as a string. When the column has INTEGER affinity, SQLite
        // converts the text "42" to the number 42 before comparing. The "is null" branch is needed
        // because NULL != 42 is not true.
        Cursor cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{"ACCEPTED",myDriverId+""},null,null,sortOrder);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                String isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                Date readTime = new Date();
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<>(),isFavorite,new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                cursor.moveToNext();

            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return carRequestList;
    }

    /**
     * Looks up one ride by row id and returns it in a list. The list is empty when no row has that
     * id. The descending sort only matters if an id were to repeat.
     */
    public List<CallCarRequests.CallCarRequest> getRideById(Context context, int rideId) {
        SQLiteDatabase db = getReadableDatabase(context);
        String strFilter =  COLUMN_ID+" =  ?   ";
        String sortOrder = COLUMN_ID + " DESC";
        // The id is passed as a bound argument, unlike the concatenated ids in the update and
        // delete methods.
        Cursor cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{rideId+""},null,null,sortOrder);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                // The stored favourite flag is copied into the object here, so a caller can show
                // whether this ride is marked.
                String isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                Date readTime = new Date();
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<>(),isFavorite,new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                cursor.moveToNext();

            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return carRequestList;
    }

    /**
     * Finished or accepted rides, meaning any status but PENDING, from other creators or none.
     * Only rows whose request time falls within the day window described below are returned.
     * Highest id first.
     */
    public List<CallCarRequests.CallCarRequest> getAccpetedEndStatusFromDB(Context context,int myDriverId) {
        SQLiteDatabase db = getReadableDatabase(context);
        // date() drops the time of day on both sides, and SQLite's 'now' is UTC. At 08:00 UTC,
        // twelve hours back is 20:00 on the previous day, so every row dated the previous day or
        // later passes, which can reach back about 32 hours. A request time that date() cannot
        // parse gives NULL and the row is left out.
        String strFilter =  COLUMN_STATUS+" !=  ?  and ("+COLUMN_DRIVER_ID +" is  null or " +COLUMN_DRIVER_ID +" != ? ) " +
                " and ( date("+COLUMN_REQUEST_TIME +")  >= date('now', '-12 hour')  ) ";
        String sortOrder = COLUMN_ID + " DESC";
        // The bound arguments, in order, fill the status placeholder and then the creator
        // placeholder. The time window has no placeholder.
        Cursor cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{"PENDING",myDriverId + ""},null,null,sortOrder);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                String isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                Date readTime = new Date();
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<>(),isFavorite,new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                cursor.moveToNext();

            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return carRequestList;
    }

    /**
     * Your own finished rides that are marked favourite: status is not PENDING, the flag is
     * exactly "Y" and the creator equals myDriverId. Highest id first.
     */
    public List<CallCarRequests.CallCarRequest> getFavCreatedEndStatusFromDB(Context context,int myDriverId) {
        SQLiteDatabase db = getReadableDatabase(context);
        // Only the literal "Y" written by markAsFavorite matches. A NULL flag or "N" is excluded.
        String strFilter =  COLUMN_STATUS+" !=  ? and (" +COLUMN_IS_FAVORITE+" = 'Y' ) " +
                " and ( "+COLUMN_DRIVER_ID +" is not null and "+COLUMN_DRIVER_ID + "  = ?  ) ";
        String sortOrder = COLUMN_ID + " DESC";
        Cursor cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{"PENDING",myDriverId + ""},null,null,sortOrder);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                String isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                Date readTime = new Date();
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<>(),isFavorite,new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                cursor.moveToNext();

            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return carRequestList;
    }

    /**
     * All your own finished rides, favourite or not. It is a superset of
     * getFavCreatedEndStatusFromDB, using the same status and creator tests without the flag test.
     */
    public List<CallCarRequests.CallCarRequest> getCreatedEndStatusFromDB(Context context,int myDriverId) {
        SQLiteDatabase db = getReadableDatabase(context);
        // The "is not null" test is joined with the equality on the same column. A row with a NULL
        // creator never matches, so rides with no creator never appear here.
        String strFilter =  COLUMN_STATUS+" !=  ?  " +
                " and ( "+COLUMN_DRIVER_ID +" is not null and "+COLUMN_DRIVER_ID + "  = ?  ) ";
        String sortOrder = COLUMN_ID + " DESC";
        Cursor cursor = db.query(getTableName(), getProjection(), strFilter,new String[]{"PENDING",myDriverId + ""},null,null,sortOrder);
        List<CallCarRequests.CallCarRequest> carRequestList = new ArrayList<CallCarRequests.CallCarRequest>();
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID));
                int requestType = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TYPE));
                String content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CONTENT));
                String details = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DETAILS));
                String customerNo = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUSTOMER_NO));
                int requestDurationSecond = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_DURATION_SEC));
                String requestStatus = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
                String bookingTime = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BOOKING_TIME));
                String requestOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_OPTION));
                String fromAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FROM_ADDR));
                String toAddr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TO_ADDR));
                String tunnel = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TUNNEL));
                String driverGroup = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP));
                int driverGroupId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_GROUP_ID));
                String carArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CAR_AREA));
                int requestDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_ID));
                String requestDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_MOBILE));
                String requestDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_NAME));
                String requestTimeStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_REQUEST_TIME));

                int acceptDriverId = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_ID));
                String acceptDriverMobile = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_MOBILE));
                String acceptDriverName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACCEPT_DRIVER_NAME));
                String clientName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CLIENT_NAME));
                String peopleOption = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PEOPLE_OPTION));
                String requestDriverCarArea = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DRIVER_CAR_AREA));
                String isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IS_FAVORITE));
                int selectedScore = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SELECTED_SCORE));
                int paymentOption = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PAYMENT_OPTION));

                Date readTime = new Date();
                CallCarRequests.CallCarRequest callCarRequest = new CallCarRequests.CallCarRequest(
                        rowId,requestType,content,details,customerNo,requestDurationSecond,bookingTime,requestStatus,
                        requestOption,fromAddr,toAddr,tunnel,driverGroup,driverGroupId,carArea,readTime,"C",requestTimeStr,requestDriverId,
                        requestDriverMobile,requestDriverName,readTime,acceptDriverId,acceptDriverMobile,acceptDriverName,clientName,peopleOption,requestDriverCarArea,readTime,new ArrayList<>(),isFavorite,new ArrayList<>(),selectedScore,paymentOption);
                carRequestList.add(callCarRequest);
                cursor.moveToNext();

            }

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return carRequestList;
    }

    /**
     * Removes one row by id. It is part of the BaseDAO contract, and the database handle comes
     * from the caller rather than being opened here.
     */
    @Override
    public void delete(int id,SQLiteDatabase db,Context context) {
        // id is the row id. It is safe to join into the SQL because it is an int, and a missing id
        // deletes nothing.
        db.delete(getTableName(), COLUMN_ID + "=" + id,null);
    }

    /**
     * Removes every non-PENDING ride that myDriverId did not create, with no age limit. It uses
     * the same status and creator tests as getAccpetedEndStatusFromDB, but leaves out the day
     * window.
     */
    public void deleteAcceptedEndStatus(Context context,int myDriverId) {
        SQLiteDatabase db = getReadableDatabase(context);
        String strFilter =  COLUMN_STATUS+" !=  ?  and ("+COLUMN_DRIVER_ID +" is  null or " +COLUMN_DRIVER_ID +" != ? )  ";
        // Bound arguments fill the status and creator placeholders in order. The count of deleted
        // rows is not used.
        db.delete(getTableName(),strFilter,new String[]{"PENDING",myDriverId+""});
    }

    /**
     * This is the age-limited form of deleteAcceptedEndStatus. It runs the same status and creator
     * test, and also requires a request time more than 12 hours before now, both read as local
     * time to the minute.
     */
    public void deleteAcceptedEndStatusAfter12Hour(Context context,int myDriverId) {
        // Unlike the date() window in getAccpetedEndStatusFromDB, the age here is tested on the
        // full time of day.
        SQLiteDatabase db = getReadableDatabase(context);
        // datetime() turns the stored request time into "YYYY-MM-DD HH:MM:SS", or NULL when it
        // cannot parse it. NULL compared with < is never true, so unparsable rows are never
        // deleted. The test compares text, so it only orders correctly when the cut-off uses the
        // same field layout.
        String strFilter =  COLUMN_STATUS+" !=  ?  and ("+COLUMN_DRIVER_ID +" is  null or " +COLUMN_DRIVER_ID
                +" != ? )  and (datetime("+COLUMN_REQUEST_TIME +")  < ? ) ";
        // 12 * 60 * 60 * 1000 is 43,200,000 ms, which fits in an int. SimpleDateFormat formats in
        // the JVM default time zone, so the cut-off is local time, while datetime() applies no
        // zone shift to the stored string.
        String cutOff = dbDateFormat.format(new Date(System.currentTimeMillis() - 12 * 60 * 60 * 1000));
        // The three bound values fill the status, creator and cut-off placeholders, in that order.
        db.delete(getTableName(),strFilter,new String[]{"PENDING",myDriverId+"",cutOff});
    }

    /**
     * Removes your own finished rides that are not favourites: status is not PENDING, the creator
     * equals myDriverId and the flag is exactly "N". Rows marked "Y", and rows whose flag is NULL,
     * survive.
     */
    public void deleteCreatedEndStatus(Context context,int myDriverId) {
        SQLiteDatabase db = getReadableDatabase(context);
        // After this runs, any of your own non-PENDING rides that remain either carry "Y" or have
        // no flag. For rows with "Y", that means getCreatedEndStatusFromDB then returns the same
        // rows as getFavCreatedEndStatusFromDB.
        String strFilter =  COLUMN_STATUS+" !=  ?  " + " and ( "+COLUMN_DRIVER_ID +" is not null and "+COLUMN_IS_FAVORITE+" = 'N' and "+COLUMN_DRIVER_ID + "  = ?  ) ";
        db.delete(getTableName(), strFilter, new String[]{"PENDING",myDriverId+""});
    }

    /**
     * Inserts one row per request, in list order, using the handle the caller passes in. An empty
     * list inserts nothing. The enhanced for loop throws NullPointerException on a null list.
     */
    @Override
    public void create(List<CallCarRequests.CallCarRequest> callCarRequestList, SQLiteDatabase db, Context context) {
        for (CallCarRequests.CallCarRequest callCarRequest : callCarRequestList) {
            ContentValues contentValues = new ContentValues();
            // The row id comes from the request object, not from SQLite. Later id-based updates
            // and deletes depend on that id.
            contentValues.put(COLUMN_ID, callCarRequest.id);
            contentValues.put(COLUMN_REQUEST_TYPE, callCarRequest.requestType);
            contentValues.put(COLUMN_CONTENT, callCarRequest.content);
            contentValues.put(COLUMN_DETAILS, callCarRequest.details);
            contentValues.put(COLUMN_CUSTOMER_NO, callCarRequest.customerNo);
            contentValues.put(COLUMN_REQUEST_DURATION_SEC, callCarRequest.requestDurationSecond);
            contentValues.put(COLUMN_BOOKING_TIME, callCarRequest.bookingTime);
            contentValues.put(COLUMN_REQUEST_OPTION, callCarRequest.requestOption);
            contentValues.put(COLUMN_STATUS, callCarRequest.status);
            contentValues.put(COLUMN_FROM_ADDR, callCarRequest.fromAddr);
            contentValues.put(COLUMN_TUNNEL, callCarRequest.tunnelOption);
            contentValues.put(COLUMN_TO_ADDR, callCarRequest.toAddr);
            contentValues.put(COLUMN_DRIVER_GROUP, callCarRequest.driverGroup);
            contentValues.put(COLUMN_DRIVER_GROUP_ID, callCarRequest.driverGroupId);
            contentValues.put(COLUMN_CAR_AREA, callCarRequest.carArea);
            contentValues.put(COLUMN_DRIVER_ID, callCarRequest.requestDriverId);
            contentValues.put(COLUMN_DRIVER_MOBILE, callCarRequest.requestDriverMobile);
            contentValues.put(COLUMN_DRIVER_NAME, callCarRequest.requestDriverName);
            // Other code filters and deletes rows by applying SQLite date() or datetime() to this
            // string. It must therefore keep an ISO-style leading date, such as "2020-01-31 14:05".
            contentValues.put(COLUMN_REQUEST_TIME, callCarRequest.requestTimeStr);
            contentValues.put(COLUMN_ACCEPT_DRIVER_ID, callCarRequest.acceptDriverId);
            contentValues.put(COLUMN_ACCEPT_DRIVER_MOBILE, callCarRequest.acceptDriverMobile);
            contentValues.put(COLUMN_ACCEPT_DRIVER_NAME, callCarRequest.acceptDriverName);
            contentValues.put(COLUMN_CLIENT_NAME, callCarRequest.clientName);
            contentValues.put(COLUMN_PEOPLE_OPTION, callCarRequest.peopleOption);
            contentValues.put(COLUMN_DRIVER_CAR_AREA, callCarRequest.requestDriverCarArea);
            // The score is stored as given, including 0. Only updateRideStatus treats 0 as "leave
            // unchanged".
            contentValues.put(COLUMN_SELECTED_SCORE,callCarRequest.selectedScore);
            // Every inserted row starts as "N", whatever the incoming object holds. New finished
            // rides of your own are therefore eligible for deleteCreatedEndStatus until
            // markAsFavorite sets "Y".
            contentValues.put(COLUMN_IS_FAVORITE,"N");
            contentValues.put(COLUMN_PAYMENT_OPTION,callCarRequest.paymentOption);

            // SQLiteDatabase.insert returns -1 on a constraint failure, such as an id already
            // present under a unique constraint, instead of throwing. That row is skipped and the
            // loop goes on to the next request.
            db.insert(getTableName(), null, contentValues);

        }
    }

    /**
     * BaseDAO preload hook. It does nothing, so the table starts with no seeded rows.
     */
    @Override
    public void preload(SQLiteDatabase db, Context context) {
    }


    /**
     * Private, so the only way to get an instance is getInstance().
     */
    private CallCarRequestDAO() {
    }
    private SimpleDateFormat sdf = new SimpleDateFormat(DBColumn.DATEFORMAT);
    /**
     * Formats the cut-off in deleteAcceptedEndStatusAfter12Hour. SimpleDateFormat keeps mutable
     * state, and this singleton shares one instance, so calls that use it should not run on
     * several threads at once.
     */
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat(DBColumn.DATETIMEFORMAT);
}
