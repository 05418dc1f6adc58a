/*
 * Score record with public fields; ScoreAdapter filters entries by logTime's month.
 */
package com.raltavel.taxiapp.taxiappdriver.bean;

import java.sql.Time;

/**
 * Score bean
 */
public class Score {
    public int id;
    public int driverId;
    public int referId;
    public String txType;
    public String info;
    public String status;
    public Time logTime;
    public int score;
}
