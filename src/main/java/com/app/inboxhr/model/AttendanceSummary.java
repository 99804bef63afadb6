/*
 * Parses a response object holding a "summary" object and a "punch" array into day counts, absence
 * and leave totals, average in and out times, and two lists of PunchRecord. One list has every
 * punch; the other has only punches whose JSON carries an "out" key. The inner PunchRecord reads
 * one punch element and uses its leave and absent flags to decide which image fields to read. All
 * parsing happens once, in the constructor, and there are no setters.
 */
package com.app.inboxhr.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceSummary implements Serializable {

    private ArrayList<PunchRecord> punches;
    private ArrayList<PunchRecord> punchesOut;

    private int onTime;
    private int late;
    private int totalDays;
    private double totalAbsent;
    private double totalLeaves;
    private String averageIn;
    private String averageOut;

    /**
     * One try block covers every read, so the first JSONException ends parsing: fields read before
     * it keep their values and the rest stay 0 or null. For example, a missing total_leaves leaves
     * averageIn and averageOut null and both lists empty, because the punch array is never
     * reached.
     */
    public AttendanceSummary(JSONObject jsonObject) {

        try {

            // The lists are created first, so the getters return empty lists rather than null even
            // when "summary" is missing.
            punches = new ArrayList<>();
            punchesOut = new ArrayList<>();

            JSONObject summary = jsonObject.getJSONObject("summary");

            onTime = summary.getInt("ontime");
            late = summary.getInt("late");
            totalDays = summary.getInt("total_days");
            // Read as doubles, so a value such as 2.5 is kept whole, where getInt would give 2.
            totalAbsent = summary.getDouble("total_absent");
            totalLeaves = summary.getDouble("total_leaves");
            averageIn = summary.getJSONObject("average").getString("in");
            averageOut = summary.getJSONObject("average").getString("out");

            JSONArray punchRecords = jsonObject.getJSONArray("punch");

            if(punchRecords.length() > 0) {

                for(int i = 0; i < punchRecords.length(); i++) {

                    JSONObject punchRecord = punchRecords.getJSONObject(i);

                    punches.add(new PunchRecord(punchRecord));

                    // A punch with "out" gets a second, separate PunchRecord built from the same
                    // JSON. For punches [in only, in and out], punches has 2 entries and
                    // punchesOut has 1.
                    if(punchRecord.has("out"))
                        punchesOut.add(new PunchRecord(punchRecord));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<PunchRecord> getPunches() {
        return punches;
    }

    public ArrayList<PunchRecord> getPunchesOut() {
        return punchesOut;
    }

    public int getOnTime() {
        return onTime;
    }

    public int getLate() {
        return late;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public double getTotalAbsent() {
        return totalAbsent;
    }

    public double getTotalLeaves() {
        return totalLeaves;
    }

    public String getAverageIn() {
        return averageIn;
    }

    public String getAverageOut() {
        return averageOut;
    }

    /**
     * As a non-static inner class, each record holds a reference to its enclosing
     * AttendanceSummary and can only be created through an instance. Serializing a record also
     * serializes that summary.
     */
    public class PunchRecord implements Serializable {

        private String checkIn;
        private String checkTime;
        private boolean absent;
        private boolean present;
        private boolean leave;
        private boolean late;
        private String checkOut;
        private String requestImage;
        private String inPicture;
        private String outPicture;


        /**
         * Exceptions are caught here, so a bad punch still gives a record to the caller's lists,
         * with fields after the failing key left null or false. The keys in, at, absent, present,
         * leave and is_late are required.
         */
        public PunchRecord(JSONObject jsonObject) {

            try {

                checkIn = jsonObject.getString("in");
                checkTime = jsonObject.getString("at");
                absent = jsonObject.getBoolean("absent");
                present = jsonObject.getBoolean("present");
                leave = jsonObject.getBoolean("leave");
                late = jsonObject.getBoolean("is_late");

                if(jsonObject.has("out"))
                    checkOut = jsonObject.getString("out");

                // Leave wins over absent. A leave record reads only request.type.image.2x. A
                // record that is neither leave nor absent reads in_picture (required) and
                // out_picture (optional). An absent record that is not leave reads no image at
                // all.
                if(leave) {

                    requestImage = jsonObject.getJSONObject("request").getJSONObject("type").getJSONObject("image").getString("2x");
                }

                else if(!absent) {

                    inPicture = jsonObject.getString("in_picture");

                    if(jsonObject.has("out_picture"))
                        outPicture = jsonObject.getString("out_picture");
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getCheckIn() {
            return checkIn;
        }

        public String getCheckOut() {
            return checkOut;
        }

        public boolean isAbsent() {
            return absent;
        }

        public boolean isLeave() {
            return leave;
        }

        public String getRequestImage() {
            return requestImage;
        }

        public String getInPicture() {
            return inPicture;
        }

        public String getOutPicture() {
            return outPicture;
        }

        public boolean isLate() {
            return late;
        }
    }
}
