/*
 * Holds one logged reading as its date, time and weight strings, as stored by logDBHelper, and
 * derives numbers from them: an integer from the weight's digits, a percentage of another
 * reading's weight, and a sortable date-time value used to order two readings.
 */
package com.teldarel.weighingbt;

import android.util.Log;

public class WeightCaptureInstance {

    public String instanceId;
    private String captureDate;
    private String captureTime;
    private String captureWeight;

    /**
     * Leaves instanceId null, while the three-argument constructor sets it to an empty string.
     */
    WeightCaptureInstance() {
        this.captureDate = "";
        this.captureTime = "";
        this.captureWeight = "";
    }

    public WeightCaptureInstance(String reqdate, String reqtime, String reqweight ) {
        this.instanceId = "";
        this.captureDate = reqdate;
        this.captureTime = reqtime;
        this.captureWeight = reqweight;
    }

    WeightCaptureInstance(String reqinstanceId, String reqdate, String reqtime, String reqweight ) {
        this.instanceId = reqinstanceId;
        this.captureDate = reqdate;
        this.captureTime = reqtime;
        this.captureWeight = reqweight;
    }

    public String getDate() {
        return captureDate;
    }

    public String getTime() {
        return captureTime;
    }

    public String getWeight() {
        return captureWeight;
    }

    /**
     * Joins every digit in the weight text and ignores all other characters, so "+12.5 kg" gives
     * 125 and text with no digits gives 0.
     */
    public int getWeightValue() {
        int iVal = 0;
        for(int i = 0;i<captureWeight.length();i++){
            char c = captureWeight.charAt(i);
            if(c >= '0' && c<= '9') {
                iVal = iVal*10 +  (captureWeight.charAt(i) - 48);
                Log.v("Weighing.BT",String.valueOf(iVal));
            }
        }
        return iVal;
    }

    /**
     * Divides in float after scaling by 100: 50 against 200 gives "  25.00%", padded to seven
     * characters; a zero divisor gives Infinity, or NaN when both are zero.
     */
    public String getPercentWeight(WeightCaptureInstance instance) {
        float prcntVal = (float)(this.getWeightValue()*100)/instance.getWeightValue();
        return String.format("%7.2f",prcntVal) + "%";
    }

    /**
     * Builds a sortable number from fixed positions in "dd/MM/yyyy" and "HH:mm", using the last two
     * year digits: "25/12/2023" "14:05" gives 2312251405.
     */
    public long getDateValue() {
        long dateVal = 10 * (captureDate.charAt(8) - 48) + (captureDate.charAt(9) - 48);
        dateVal = 10 * dateVal + (captureDate.charAt(3) - 48);
        dateVal = 10 * dateVal + (captureDate.charAt(4) - 48);
        dateVal = 10 * dateVal + (captureDate.charAt(0) - 48);
        dateVal = 10 * dateVal + (captureDate.charAt(1) - 48);
        dateVal = 10 * dateVal + (captureTime.charAt(0) - 48);
        dateVal = 10 * dateVal + (captureTime.charAt(1) - 48);
        dateVal = 10 * dateVal + (captureTime.charAt(3) - 48);
        dateVal = 10 * dateVal + (captureTime.charAt(4) - 48);
        return dateVal;
    }

    /**
     * Returns 1 when this reading is earlier, -1 when later and 0 for the same minute, so sorting
     * with it puts newer readings first.
     */
    public int compareInstanceOccurence(WeightCaptureInstance instance) {
        int retVal = 0;
        long mydate = this.getDateValue();
        long instancedate = instance.getDateValue();

        if(mydate < instancedate) {
            retVal = 1;
        } else if(mydate > instancedate) {
            retVal  = -1;
        }

        return retVal;
    }

    /**
     * One line per reading, the form used by the on-screen log and the shared text.
     */
    public String composeDisplayString() {
            return captureDate + " " + captureTime + " " + captureWeight + "\n";
    }
}
