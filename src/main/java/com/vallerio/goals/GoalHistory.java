/*
 * Holds one day's goal record for the history list: phone minutes against a minutes goal, a step
 * count against a steps goal, sleep seconds against a sleep goal, and a date string. Two sets of
 * setters write the same fields, and GoalHistoryAdapter reads the values back through the getters
 * when it builds its rows.
 */
package com.vallerio.goals;

public class GoalHistory {
    private int id,minutes,percent,maxMinutes,maxSteps,maxSleep,sleepSeconds,sleepPercent;
    private String date;
    public String getDate() {
        return date;
    }

    public int getMaxMinutes() {
        return maxMinutes;
    }

    public void setMaxMinutes(int maxMinutes) {
        this.maxMinutes = maxMinutes;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getMaxSleep() {
        return maxSleep;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSleepSeconds() {
        return sleepSeconds;
    }

    public void setMaxSleep(int maxSleep) {
        this.maxSleep = maxSleep;
    }

    public int getPercent() {
        return percent;
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setSleepSeconds(int sleepSeconds) {
        this.sleepSeconds = sleepSeconds;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    /**
     * Writes the step count into percent, the field that getPercent returns, so step counts are
     * read back through getPercent.
     */
    public void setSteps(int steps){
        this.percent = steps;
    }

    public void setStepsGoal(int stepsGoal){
        this.maxSteps = stepsGoal;
    }

    public void setSleepPercent(int sleepPercent){
        this.sleepPercent = sleepPercent;
    }

    public void setId(int id){
        this.id = id;
    }

    /**
     * setPhoneGoal, setPhoneUsage, setSleepGoal and setSleepTime write the same fields as
     * setMaxMinutes, setMinutes, setMaxSleep and setSleepSeconds, so whichever of a pair is called
     * last wins.
     */
    public void setPhoneGoal(int phoneGoal){
        this.maxMinutes = phoneGoal;
    }

    public void setPhoneUsage(int phoneUsage){
        this.minutes = phoneUsage;
    }

    public void setSleepGoal(int sleepGoal){
        this.maxSleep = sleepGoal;
    }

    public void setSleepTime(int sleepTime){
        this.sleepSeconds = sleepTime;
    }

    public void setDate(String date){
        this.date = date;
    }
}
