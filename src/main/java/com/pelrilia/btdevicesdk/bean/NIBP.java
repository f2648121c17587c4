/*
 * Plain holder of one result: the two pressures and the pulse as ints, and a timestamp to the
 * minute with no seconds field. Every setter stores its value unchecked, and an unset field reads
 * 0.
 */
package com.pelrilia.btdevicesdk.bean;

/**
 * One blood-pressure result: systolic, diastolic and pulse, with the date and time it was taken.
 */
public class NIBP {
    /**
     * The upper-case field names match the getSYS, getDIA and getPUL accessors that the example
     * and the tests read.
     */
    private int SYS;
    private int DIA;
    private int PUL;
    /**
     * Stored exactly as given; for a time set as 2024, measuresAndAsksForTheResult reads 2024 back
     * here.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    public int getSYS() {
        return SYS;
    }

    public void setSYS(int SYS) {
        this.SYS = SYS;
    }

    public int getDIA() {
        return DIA;
    }

    public void setDIA(int DIA) {
        this.DIA = DIA;
    }

    public int getPUL() {
        return PUL;
    }

    public void setPUL(int PUL) {
        this.PUL = PUL;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }
}
