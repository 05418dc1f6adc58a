package com.raltavel.taxiapp.taxiappdriver.util;

/**
 * The driver's cached score. Any reply or WebSocket message that carries "score" updates it, and
 * the screens read it back for display and for the score checks before accepting a ride.
 */
public class ScoreUtil {

    /**
     * Created eagerly, so getInstance needs no lock and every thread gets the same object.
     */
    private static final ScoreUtil instance = new ScoreUtil();

    /**
     * Written from OkHttp and WebSocket threads and read on the UI thread, hence volatile.
     */
    private volatile int score;

    private ScoreUtil() {
    }

    public static ScoreUtil getInstance() {
        return instance;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
