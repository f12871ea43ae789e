/*
 * Unit tests for the station's UDP broadcast. UdpBroadcastParser splits a message into station id,
 * key and encoded observation, and EncodedObservationParser turns that encoded text into a
 * JsonObservation with one JsonSensor per sensor. The test decodes one known reading and a variant
 * of it, then feeds malformed input to both parsers to check that they reject it.
 */
package com.raltatro.athome.weatherstation.observations.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltatro.athome.weatherstation.observations.json.JsonObservation;
import com.raltatro.athome.weatherstation.observations.json.JsonSensor;

import org.junit.Test;

public class BroadcastParsersTest {

    /** Indoor 21.0 C 45 % 1013 mb 800 ppm 54 dB; outdoor (port 1) 5.0 C 80 %; soil (port 2) 10.0 C moisture 8. */
    static final String OB = "000" + "1200" + "0" + "262" + "2D" + "D5" + "0320" + "0E"
            + "1C2" + "50" + "4" + "0" + "1F4" + "08" + "3" + "1";

    @Test
    public void decodesAReadingAsTheStationSendsIt() {
        // A message with a 12-character id, a key and an ob part is accepted.
        UdpBroadcastParser.UdpParserResult res = UdpBroadcastParser.parse("id=0123456789ab&key=Ab3Cd4Ef5Gh6X&ob=" + OB);
        assertEquals("0123456789ab", res.stationId);
        assertEquals("Ab3Cd4Ef5Gh6X", res.stationKey);

        // The receive time is given in milliseconds.
        JsonObservation ob = EncodedObservationParser.parse(res.encodedObservation, 1_700_000_000_999L);
        // The timestamp is in whole seconds: 1_700_000_000_999 ms becomes 1_700_000_000, with the
        // leftover milliseconds dropped.
        assertEquals(Long.valueOf(1_700_000_000L), ob.timestamp);
        assertFalse(ob.onDemand);
        assertEquals(3, ob.sensors.size());

        JsonSensor indoor = ob.sensors.get(0);
        assertEquals("indoor", indoor.type);
        assertEquals(21.0, indoor.tempC, 1e-9);
        assertEquals(Integer.valueOf(45), indoor.humidity);
        assertEquals(Integer.valueOf(1013), indoor.pressureMB);
        assertEquals(Integer.valueOf(800), indoor.co2);
        assertEquals(Integer.valueOf(54), indoor.noise);

        JsonSensor outdoor = ob.sensors.get(1);
        // A sensor's type text includes its port number.
        assertEquals("outdoor-1", outdoor.type);
        assertEquals(Integer.valueOf(1), outdoor.port);
        assertEquals(5.0, outdoor.tempC, 1e-9);
        assertEquals(Integer.valueOf(80), outdoor.humidity);
        assertEquals(Integer.valueOf(4), outdoor.signal);
        assertFalse(outdoor.lowBatt);

        JsonSensor soil = ob.sensors.get(2);
        assertEquals("outdoor-2", soil.type);
        assertEquals(Integer.valueOf(2), soil.port);
        assertEquals(10.0, soil.soilTempC, 1e-9);
        assertEquals(Integer.valueOf(8), soil.soilMoisture);
        assertTrue(soil.lowBatt);

        // Read two five-minute intervals ago, by a wind sensor on port 1 blowing from the east (code 4).
        ob = EncodedObservationParser.parse("002" + "4000" + OB.substring(7, 21)
                + "1F4" + "32" + "4" + "0FA" + "12C" + "0000" + "3" + "0", 1_700_000_000_999L);
        // The "002" prefix moves the reading back 600 seconds, which is two five-minute intervals.
        assertEquals(Long.valueOf(1_700_000_000L - 600), ob.timestamp);
        assertEquals("outdoor-4", ob.sensors.get(1).type);
        // Direction code 4 comes out as 90 degrees.
        assertEquals(Integer.valueOf(90), ob.sensors.get(1).windDirDEG);
    }

    @Test
    public void rejectsMalformedMessages() {
        // A trailing newline after the ob part makes the whole message rejected with null.
        assertNull(UdpBroadcastParser.parse("id=0123456789ab&key=Ab3&ob=" + OB + "\n"));
        // An id of 10 characters instead of 12 is rejected with null.
        assertNull(UdpBroadcastParser.parse("id=0123456789&key=Ab3&ob=" + OB));
        assertThrows("too short", OB.substring(0, 20));
        // The four characters after the three-character prefix are replaced by "5000", which gives
        // a sensor type the parser does not know.
        assertThrows("Unknown Sensor Type", "000" + "5000" + OB.substring(7));
        // Dropping the last three characters leaves too little text for the final sensor.
        assertThrows("Don't have 7 chars left", OB.substring(0, OB.length() - 3));
    }

    /**
     * Passes only if parsing throws IllegalArgumentException with a message that starts with the
     * reason. Any other exception type propagates and fails the test, and a parse that does not
     * throw ends in AssertionError.
     */
    private static void assertThrows(String reason, String encoded) {
        try {
            EncodedObservationParser.parse(encoded, 0);
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(reason));
            return;
        }
        throw new AssertionError("no failure for " + encoded);
    }
}
