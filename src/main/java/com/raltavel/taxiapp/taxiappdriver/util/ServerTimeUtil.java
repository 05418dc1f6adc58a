package com.raltavel.taxiapp.taxiappdriver.util;

import java.sql.Time;
import java.util.Date;

/**
 * The app's copy of the dispatch server's clock. HomeActivity seeds it with the device clock and
 * resets it from every WebSocket message that carries currentTime; AppClockService moves it on
 * by one second each second in between. Request expiry and the countdown compare against it.
 */
public class ServerTimeUtil {

    /**
     * Created eagerly when the class loads, so every caller shares one clock.
     */
    private static final ServerTimeUtil instance = new ServerTimeUtil();

    /**
     * Milliseconds since the epoch. Written from the WebSocket thread and the main thread.
     */
    private long serverTime;

    private ServerTimeUtil() {
        // Until the first setServerTime, reads give the device clock at creation plus any
        // advance() ticks.
        serverTime = new Date().getTime();
    }

    public static ServerTimeUtil getInstance() {
        return instance;
    }

    public synchronized void setServerTime(Date time) {
        serverTime = time.getTime();
    }

    public synchronized void setServerTime(long time) {
        serverTime = time;
    }

    /**
     * Moves the clock on by the given milliseconds. Done under the same lock as the setters, so a
     * tick cannot overwrite a time that a message has just set.
     */
    public synchronized void advance(long millis) {
        serverTime += millis;
    }

    /**
     * A new Time each call, so callers cannot change the stored value. It carries the full date,
     * not only the time of day.
     */
    public synchronized Time getServerTime() {
        // Time(long) keeps the full instant, so before() also orders times correctly across
        // midnight.
        return new Time(serverTime);
    }
}
