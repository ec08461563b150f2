/*
 * Gson model of the nvrmap reply from ServiceAPI.getAlarms. Each map is keyed by a Long that Gson
 * parses from the JSON object keys. alarm_external holds records with a nested payload, while
 * alarm_external_v2 and event share the compact AlarmExternalV2 shape. AlarmExternalV2 turns its
 * numeric code into a label, and the constants name some of the edge and code values.
 */
package ru.sytator.mobile.sytator.api.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class AlarmResponse {

    /**
     * Older record shape: a state value plus a nested payload object p.
     */
    @SerializedName("alarm_external")
    public HashMap<Long, Item> alarmExternal;

    @SerializedName("alarm_external_v2")
    public HashMap<Long, AlarmExternalV2> alarmExternalV2;

    /**
     * Decoded with the same compact shape as alarm_external_v2.
     */
    @SerializedName("event")
    public HashMap<Long, AlarmExternalV2> event;

    /**
     * Values are bare integers with no nested object.
     */
    @SerializedName("nvr")
    public HashMap<Long, Integer> nvr;

    public static class Item {

        @SerializedName("s")
        public Integer s;

        @SerializedName("p")
        public P p;

        public static class P {

            @SerializedName("RT")
            public Long rT;

            @SerializedName("RST")
            public Long rST;

            @SerializedName("ST")
            public Long sT;

            @SerializedName("Area")
            public Area area;

            @SerializedName("Who")
            public String who;

            @SerializedName("Time")
            public Long time;

            public static class Area {

                /**
                 * A primitive boolean, so it reads false when the JSON omits "Alarm".
                 */
                @SerializedName("Alarm")
                public boolean alarm;
            }
        }
    }

    /**
     * S:<br/>
     * 0 -> Alarm Edge Falling (Alert End)<br/>
     * 1 -> Alarm Edge Rising (Alert Start)<br/>
     * <br/>
     * W:<br/>
     * 0, 4, 11 -> motion<br/>
     * 5 -> human<br/>
     * 6 -> sound<br/>
     * other -> system<br/>
     */
    public static class AlarmExternalV2 {

        @SerializedName("s")
        public Integer alarmEdge;

        @SerializedName("w")
        public Integer who;

        @SerializedName("r")
        public Long preTimestamp;

        /**
         * who must be non-null, because the switch unboxes it. Example: who 4 gives "motion", and
         * who 7 falls to the default "system".
         */
        public String getWhoString(){
            switch (who) {
                case 5:
                    return "human";
                case 0:
                case 4:
                case 11:
                    return "motion";
                case 6:
                    return "sound";
                default:
                    return "system";
            }
        }
    }

    /**
     * END and START match the alarmEdge values in the comment on AlarmExternalV2.
     */
    public static final int END = 0;
    public static final int START = 1;

    /**
     * getWhoString also labels codes 0 and 4 as motion, so comparing who with MOTION matches only
     * code 11.
     */
    public static final int MOTION = 11;
    public static final int HUMAN = 5;
    public static final int SOUND = 6;
}
