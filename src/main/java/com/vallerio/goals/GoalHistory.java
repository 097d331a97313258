package com.vallerio.goals;

/**
 * Holds one day of goal history. It keeps phone minutes against maxMinutes, a step figure in
 * percent against maxSteps, and sleep in seconds against maxSleep in hours.
 */
public class GoalHistory {
    private int minutes,percent,maxMinutes,maxSteps,maxSleep,sleepSeconds;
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

    /**
     * GoalHistoryAdapter divides this value by 3600 to compare it with maxSleep, which is in
     * hours.
     */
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

    public void setSteps(int steps){

    }

    public void setStepsGoal(int stepsGoal){

    }

    public void setSleepPercent(int sleepPercent){

    }

    public void setDate(String date){
        this.date = date;
    }
}
