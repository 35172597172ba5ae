package net.quadetec.pomodorohelper;

/**
 * What the live notification shows. Times are wall-clock milliseconds; zero means unset.
 */
public class PomodoroState {
    public enum SessionMode { STOPWATCH, COUNTDOWN }

    public SessionMode mode = SessionMode.STOPWATCH;
    public boolean isPaused = false;
    public boolean isBreak = false;
    // Shown while paused, in seconds.
    public double timeSeconds = 0;
    public long startTimeMillis = 0L;
    public long endTimeMillis = 0L;
    public String title = "";
    // Drawable names; empty or unknown ones fall back to icon_alarm and cha04.
    public String islandIconName = "";
    public String lockScreenImageName = "";
}
