package com.brilatra.musicspeed.utils;

/**
 * A length of time split into minutes, seconds and milliseconds. The setters take a field as
 * given, so a negative field makes the total negative.
 */
public class Time {

    private int minutes;
    private int seconds;
    private int milliseconds;

    public Time(long ms) {
        minutes = (int) (ms / 60000);
        seconds = (int) (ms / 1000 % 60);
        milliseconds = (int) (ms % 1000);
    }

    public long getTotalMilliseconds() {
        return minutes * 60000L + seconds * 1000L + milliseconds;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }
}
