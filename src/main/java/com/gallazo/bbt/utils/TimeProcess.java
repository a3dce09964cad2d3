/*
 * Counts elapsed seconds and pushes each count, formatted as mm:ss or hh:mm:ss, to an optional
 * Handler and an optional listener. A single shared instance holds the counter; startTime
 * schedules a Timer task that fires at once and then every PERRIOD milliseconds, and stopTimer
 * cancels it, zeroes the count, clears the Handler and notifies then clears the listener. Because
 * both are cleared on stop, they must be set again before the next run.
 */
package com.gallazo.bbt.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TimeProcess {

    private int min = 0;
    private int second = 0;
    private String showSecond = "";
    private String showMin = "";
    /**
     * Tick interval in milliseconds; each tick adds one to the second count.
     */
    private final long PERRIOD = 1000;
    private Timer timer;
    Handler handler;
    private boolean isTiming = false;
    /**
     * Message.what for each tick; a receiving Handler should test for this value and read the time
     * string from obj.
     */
    private final int UPDATETIME = 0x000C;
    private static TimeProcess instance;

    private TimeProcess() {
    }

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static TimeProcess getInstance() {
        if (instance == null)
            instance = new TimeProcess();
        return instance;
    }


    /**
     * Adds one to the count and formats it; e.g. going from 64 to 65 returns 01:05.
     */
    public String calculateTimeAndGet() {
        second++;
        return changeSecond2Min(second + "");
    }

    /**
     * With no timer running, cancel is skipped but the count, Handler, listener and flag are still
     * reset; notificationTimeStop runs before the listener is cleared, so it can react to the
     * stop.
     */
    public void stopTimer() {
        if (timer != null)
            timer.cancel();
        timer = null;
        min = 0;
        second = 0;
        handler = null;
        if (onNotifactionListener != null) {
            onNotifactionListener.notificationTimeStop();
            onNotifactionListener = null;
        }
        isTiming = false;
    }

    public boolean isTiming() {
        return isTiming;
    }

    /**
     * A second call while timing schedules no second task because timer is non-null; the first
     * tick runs at delay 0, so after a reset the first value sent is 00:01.
     */
    public void startTime() {
        isTiming = true;
        if (timer == null) {
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    String time = calculateTimeAndGet();
                    // Read once, so a stopTimer on another thread cannot null them after the check.
                    Handler handler = TimeProcess.this.handler;
                    OnNotifactionListener onNotifactionListener = TimeProcess.this.onNotifactionListener;
                    // sendMessage hands the time to the Handler's thread, while the listener below
                    // is called directly on the Timer thread.
                    if (handler != null) {
                        Message msg = new Message();
                        msg.what = UPDATETIME;
                        msg.obj = time;
                        handler.sendMessage(msg);
                    }
                    if (onNotifactionListener != null)
                        onNotifactionListener.notificationTimeChange(time);
                }
            };
            timer.schedule(task, 0, PERRIOD);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setListener(OnNotifactionListener onNotifactionListener) {
        this.onNotifactionListener = onNotifactionListener;
    }

    public interface OnNotifactionListener {
        void notificationTimeChange(String time);

        void notificationTimeStop();
    }

    private OnNotifactionListener onNotifactionListener;

    /**
     * 秒数转换txt时间
     *
     * @param time number of seconds
     * @return the time as [hh:]mm:ss
     **/
    public static String changeSecond2Min(String time) {
        // Long.valueOf throws NumberFormatException on non-numeric text; zero and negatives return
        // 00:00.
        long totalSeconds = Long.valueOf(time);
        if (totalSeconds <= 0) {
            return "00:00";
        } else {
            long hour, min, second, resNum;
            // e.g. 3725 seconds: hour 1, remainder 125, min 2, second 5, giving 01:02:05; hours
            // appear only when non-zero, so 125 gives 02:05.
            hour = totalSeconds / 3600;
            resNum = totalSeconds % 3600;
            min = resNum / 60;
            resNum = resNum % 60;
            second = resNum;
            String chooseTime = "";
            if (hour != 0) {
                // Pads to two digits by checking the decimal length, so an hour count of 100 or
                // more prints in full.
                if (String.valueOf(hour).length() < 2) {
                    chooseTime = "0" + hour + ":";

                } else {
                    chooseTime = hour + ":";
                }
            }

            if (String.valueOf(min).length() < 2) {
                chooseTime = chooseTime + "0" + min + ":";

            } else {
                chooseTime = chooseTime + min + ":";
            }

            if (String.valueOf(second).length() < 2) {
                chooseTime = chooseTime + "0" + second;

            } else {
                chooseTime = chooseTime + second;
            }
            return chooseTime;
        }
    }

}
