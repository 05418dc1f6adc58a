// Stand-in for the dispatch server, for tests and the start command: the in-memory records
// (drivers, groups, rides, blacklist, score log) and the JSON shapes the app reads from them.
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Model {
    private Model() {
    }

    /** "yyyy-MM-dd HH:mm:ss" in the default time zone, as the app parses currentTime and request times. */
    static String plain(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** "yyyy-MM-dd'T'HH:mm:ss.SSS", as the app parses rideLog and scorelog log_time. */
    static String iso(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(millis));
    }

    static final class Driver {
        int id;
        String mobile;
        String password;
        String name;
        String carNo = "";
        String driverNo = "";
        String carArea = "NT";
        int score;
        boolean approved;
        final Map<String, byte[]> images = new HashMap<>();

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("driver_id", id);
            o.addProperty("mobile", mobile);
            o.addProperty("name", name);
            o.addProperty("car_no", carNo);
            o.addProperty("driver_no", driverNo);
            o.addProperty("car_area", carArea);
            o.addProperty("score", score);
            o.addProperty("approved", approved);
            JsonArray names = new JsonArray();
            images.keySet().forEach(names::add);
            o.add("images", names);
            return o;
        }
    }

    static final class Group {
        int id;
        int ownerId;
        String name;
        String description = "";
        String imageFile = "";
        String hideRequest = "N";
        int fee;
        /** The administrator's group: it cannot be deleted. */
        boolean admin;
        /** driver id to status: 1 member, 2 waiting. */
        final Map<Integer, Integer> members = new LinkedHashMap<>();

        boolean isMember(int driverId) {
            return ownerId == driverId || Integer.valueOf(1).equals(members.get(driverId));
        }

        /** The fields of my_driver_group in the WebSocket init reply. */
        JsonObject toInitJson(Map<Integer, Driver> drivers) {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("group_name", name);
            o.addProperty("group_image_file", imageFile);
            o.addProperty("group_description", description);
            o.addProperty("owner_mobile", drivers.get(ownerId).mobile);
            o.addProperty("hide_request", hideRequest);
            o.addProperty("membershipFee", fee);
            return o;
        }

        /** A myGroups entry with its members. */
        JsonObject toJson(Map<Integer, Driver> drivers) {
            JsonObject o = toInitJson(drivers);
            o.addProperty("owner_id", ownerId);
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, Integer> m : members.entrySet()) {
                Driver d = drivers.get(m.getKey());
                JsonObject member = new JsonObject();
                member.addProperty("driver_id", d.id);
                member.addProperty("driver_name", d.name);
                member.addProperty("member_car_no", d.carNo);
                member.addProperty("driver_mobile", d.mobile);
                member.addProperty("status", m.getValue());
                list.add(member);
            }
            o.add("members", list);
            return o;
        }
    }

    static final class Ride {
        int id;
        int creatorId;
        /** The request object pushed in add and init (CallCarRequests.fromJson reads it). */
        JsonObject request;
        String status = "PENDING";
        long expiresAt;
        int bonusScore;
        int lockDriverId;
        long lockUntil;
        int acceptorId;
        String acceptAddress = "";
        int acceptGroupId = -1;
        String pickedGroupName = "";
        int score;
        final List<LogEntry> log = new ArrayList<>();
    }

    static final class LogEntry {
        final long time;
        final int driverId;
        final JsonObject info;

        LogEntry(long time, int driverId, JsonObject info) {
            this.time = time;
            this.driverId = driverId;
            this.info = info;
        }
    }

    static final class BlacklistEntry {
        int ownerId;
        String mobile;
        String name;
        String carNo = "";
        String type;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("owner_id", ownerId);
            o.addProperty("mobile", mobile);
            o.addProperty("name", name);
            o.addProperty("car_no", carNo);
            o.addProperty("type", type);
            return o;
        }
    }

    static final class ScoreRow {
        int id;
        int driverId;
        int referId;
        String info;
        int score;
        long time;
        String txType;
        String status;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("driver_id", driverId);
            o.addProperty("refer_id", referId);
            o.addProperty("info", info);
            o.addProperty("score", score);
            o.addProperty("log_time", iso(time));
            o.addProperty("tx_type", txType);
            o.addProperty("status", status);
            return o;
        }
    }
}
