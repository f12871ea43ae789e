package com.raltatro.athome.weatherstation.observations.broadcast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UdpBroadcastParser {

    /**
     * The whole message must match, in this order and with no extra fields: a 12 hex-digit id, a
     * non-empty alphanumeric key and a hex observation. For example
     * "id=0123456789ab&key=Ab3&ob=1f".
     */
    private static final Pattern PATTERN = Pattern.compile("id=([0-9a-fA-F]{12})&key=([0-9a-zA-Z]+)&ob=([0-9a-fA-F]+)");

    public static class UdpParserResult {
        public final String stationId;
        public final String stationKey;
        public final String encodedObservation;

        public UdpParserResult(String stationId, String stationKey,
                String encodedObservation) {
            super();
            this.stationId = stationId;
            this.stationKey = stationKey;
            this.encodedObservation = encodedObservation;
        }

        @Override
        public String toString() {
            return "UdpParserResult [stationId=" + stationId + ", stationKey="
                    + stationKey + ", encodedObservation="
                    + encodedObservation + "]";
        }
    }


    /**
     * Parse an UDP message
     * @param udpMessageString message from UDP
     * @return result with id, key and observation string, or null if the message does not match
     */
    public static UdpParserResult parse(String udpMessageString) {
        // regexp validation of udp formatting
        final Matcher matcher = PATTERN.matcher(udpMessageString);

        // matches() needs the entire string to fit the pattern, so trailing characters such as a
        // newline cause a null result.
        if (matcher.matches()) {
            return new UdpParserResult(matcher.group(1),
                    matcher.group(2),
                    matcher.group(3));
        } else {
            return null;
        }
    }
}
