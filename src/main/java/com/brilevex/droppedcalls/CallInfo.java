/*
 * Per-call record that gathers what is learned about one call: its state history, number, cause
 * codes, timing, signal and position values and a single network snapshot. Fields use sentinels
 * for unset values: -1234 for cause codes, -1 for other codes and levels, NaN for coordinates and
 * Long.MAX_VALUE for times. The getters resolve these by choosing between paired fields.
 */
package com.brilevex.droppedcalls;

import android.os.Parcel;
import android.os.Parcelable;

import com.brilevex.coverage.scan.NetworkSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallInfo {

    public long timestamp;

    private long startTime;

    public long getStartTime() {
        return startTime;
    }

    public Boolean incomingFlag;

    public String callId;

    public String number;

    public String displayName;

    public long eventTime = Long.MAX_VALUE;

    /**
     * -1234 marks an unset cause; getCauseCode prefers causeCode and uses this local value only
     * while causeCode still holds the sentinel.
     */
    public int  localCauseCode = -1234;

    public int  causeCode = -1234;

    public long durationNanos = Long.MAX_VALUE;

    public int  sourceCode = -1;

    public int  extraCode  = -1;

    public List<String> extras = new ArrayList<String>();

    /**
     * Smallest of the last state time, the event time and durationNanos in milliseconds, so unset
     * Long.MAX_VALUE values drop out. Example: lastStateTime 5000 with durationNanos 3000000000
     * gives 3000; with all three unset the result is 9223372036854, the sentinel divided by a
     * million.
     */
    public long getDuration() {
        return Math.min(Math.min(lastStateTime, eventTime), durationNanos / 1000000);
    }

    public int  rssiLevel = -1;

    public int  linkQuality = -1;

    public double  latitude = Double.NaN;

    public double  longitude = Double.NaN;

    public List<StateTime> stateHistory = new ArrayList<StateTime>();

    public List<String> eventNames = new ArrayList<String>();

    private long lastStateTime = Long.MAX_VALUE;

    public Boolean voiceCall;

    public Boolean emergencyCall;

    public Boolean conferenceCall;

    public Integer counter;

    public int retryCount = -1;

    private List<String> eventTags;

    private NetworkSnapshot networkSnapshot;

    private static String currentYear = String.valueOf(new Date().getYear() + 1900);

    public long originTime;

    private boolean snapshotTaken = false;

    public CallInfo(long startTime, Boolean isIncoming, String callId) {
        this.startTime = startTime;
        this.originTime = startTime;
        this.incomingFlag = isIncoming;
        this.callId = callId;
    }

    /**
     * Builds a record from an event log entry: no start time or call id is set, and stateHistory
     * is null, so getLastState and getPreviousState return null and addStateChange must not be
     * used on it. extraCode is unboxed, so it must not be null.
     */
    public CallInfo(boolean eventLog, int sourceCode, int causeCode, String causeLabel, Integer  extraCode, long durationNanos, List<String> eventTags) {
        this.sourceCode = sourceCode;
        this.causeCode = causeCode;

        this.displayName = causeLabel;
        this.extraCode = extraCode;
        this.durationNanos = durationNanos;
        this.eventTags = eventTags;
        this.stateHistory = null;
    }

    public int getCauseCode() {
        return causeCode != -1234 ? causeCode : localCauseCode;
    }

    /**
     * Falls back to fallbackNumber, which EventLogReader fills with a cause name.
     */
    public String getNumber() {
        return number != null ? number : fallbackNumber;
    }

    public String fallbackNumber;
    /**
     * Checks the value from getNumber against DisconnectCauses' known causes, so a call whose
     * fallback holds a known name such as NORMAL_CLEARING is not reportable; a null value never
     * is.
     */
    public boolean isReportable() {
        return getNumber() != null && !DisconnectCauses.getInstance().isKnownCause(getNumber());
    }

    public String getLastState() {
        return stateHistory != null && stateHistory.size() > 0 ? stateHistory.get(stateHistory.size() - 1).state : null;
    }

    public String getPreviousState() {
        return stateHistory != null && stateHistory.size() > 1 ? stateHistory.get(stateHistory.size() - 2).state : null;
    }

    /**
     * One entry of stateHistory; the Parcel constructor must read in the same order writeToParcel
     * writes, the state string and then the time.
     */
    public static class StateTime implements Parcelable {
        public String state;
        public long time;

        public StateTime(String state, long time) {
            this.state = state;
            this.time = time;
        }

        public StateTime(Parcel in) {
            state = in.readString();
            time = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(state);
            dest.writeLong(time);
        }

        @Override
        public String toString() {
            return "Snooping in, heh ?";
        }

        public static Parcelable.Creator<StateTime> CREATOR = new Parcelable.Creator<StateTime>() {
            @Override
            public StateTime createFromParcel(Parcel source) {
                return new StateTime(source);
            }

            @Override
            public StateTime[] newArray(int size) {
                return new StateTime[size];
            }
        };
    }

    /**
     * Appends only when the state differs from the last one, keeping eventNames index-aligned with
     * stateHistory; ACTIVE, ACTIVE, HOLDING stores two entries. stateName must not be null.
     */
    public void addStateChange(long time, String stateName, String eventName) {
        if (!stateName.equals(getLastState())) {
            stateHistory.add(new StateTime(stateName, time));
            eventNames.add(eventName);
        }
    }

    /**
     * Both setters record their time in lastStateTime, which getDuration uses as one bound.
     */
    public void setNumber(String number, long createTime) {
        this.lastStateTime = createTime;
        this.number = number;
    }

    public void setCauseCode(int causeCode, long connectionTime) {
        this.lastStateTime = connectionTime;
        this.localCauseCode = causeCode;
        if (this.number == null) {
            // Gives the call the placeholder number when none was set, so getNumber is non-null
            // afterwards.
            this.number = "BRILEVEX_?";
        }
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }

    /**
     * Looks past a trailing S_HANGUP to the state before it, so [ACTIVE, S_HANGUP] still counts as
     * active.
     */
    public boolean isActiveState() {
        String lastState = getLastState();
        if ("S_HANGUP".equals(lastState)) lastState = getPreviousState();
        return "ALERTING".equals(lastState)   ||
               "ACTIVE".equals(lastState)     ||
               "WAITING".equals(lastState)    ||
               "HOLDING".equals(lastState)    ||
               "INCOMING".equals(lastState);
    }

    /**
     * Only the first call stores a snapshot, even a null one; later calls are ignored and
     * snapshotTaken stays true.
     */
    public void setSnapshot(NetworkSnapshot networkSnapshot) {
        if (!snapshotTaken) {
            this.networkSnapshot = networkSnapshot;
        }
        this.snapshotTaken = true;
    }

    public NetworkSnapshot getSnapshot() {
        return this.networkSnapshot;
    }

    public boolean isSnapshotTaken() {
        return snapshotTaken;
    }

    public List<String> getEventNames() {
        return eventNames;
    }
}
