/*
 * Decodes a fixed-layout hex string into a JsonObservation. The layout is a 3-digit age in
 * 5-minute steps, 4 digits giving the sensor types for ports 1 to 4, a 1-digit on-demand flag, and
 * then one fixed-width block for each configured sensor in port order, with port 0 always the
 * indoor block. StringParser holds a single read position that every next call advances, so the
 * calls must run in exactly the layout's order. A short string, a non-hex digit or an unknown
 * sensor code throws IllegalArgumentException carrying the string and, where known, the position.
 */
package com.raltatro.athome.weatherstation.observations.broadcast;

import com.raltatro.athome.weatherstation.observations.json.JsonObservation;
import com.raltatro.athome.weatherstation.observations.json.JsonSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Parses the hex-encoded observation strings received by UDP broadcast.
 */
public class EncodedObservationParser {

  /**
   * 3 age digits + 4 configuration digits + 1 on-demand digit + the 13-digit indoor block is the
   * least any valid string can hold.
   */
  private static final int REQUIRED_LENGTH = 21;

  public static JsonObservation parse(final String encoded, final long time)
      throws IllegalArgumentException {
    // throwFailure always throws, so neither check falls through to a null dereference.
    if (encoded == null) {
      throwFailure(encoded, "Invalid string");
    }
    if (encoded.length() < REQUIRED_LENGTH) {
      throwFailure(encoded, "too short");
    }


    final JsonObservation dst = new JsonObservation();
    final StringParser s = new StringParser(encoded);
    final int ago5minutes = s.next5minuteAgoIntervals();
    final long seconds = TimeUnit.SECONDS.convert(time, TimeUnit.MILLISECONDS);
    // The result is in seconds: with time = 1000000 ms and an age of 002, the timestamp is 1000 -
    // 600 = 400.
    dst.timestamp = seconds - TimeUnit.MINUTES.toSeconds(ago5minutes * 5);
    final List<SensorType> cfg = s.nextConfiguration();
    dst.onDemand = s.nextOnDemand();

    dst.sensors = new ArrayList<>();
    // The list index is the port number and NONE slots are skipped, so configuration digits 0200
    // yield sensors on ports 0 and 2 only.
    for (int i = 0; i < cfg.size(); i++) {
      SensorType type = cfg.get(i);
      if (type == SensorType.NONE)
        continue;
      // Checking the whole block first reports a truncated sensor at the start of its block, not
      // partway through one of its fields.
      s.ensureAvailable(type.getFixedLength());
      final JsonSensor js = new JsonSensor();
      js.port = i;
      js.type = type.getTypeString();
      switch (type) {
        case INDOOR:
          parseIndoor(s, js);
          break;
        case OUTDOOR:
          parseOutdoor(s, js);
          break;
        case SOIL:
          parseSoil(s, js);
          break;
        case WIND:
          parseWind(s, js);
          break;
        case UV_GAMMA:
          parseUvGamma(s, js);
          break;
        default:
          throwFailure(encoded, "Impossible to reach unless missing case.");
      }
      dst.sensors.add(js);
    }

    return dst;
  }

  private static void parseIndoor(final StringParser s, final JsonSensor dst) {
    dst.tempC = s.nextTemperature();
    dst.humidity = s.nextHumidity();
    dst.pressureMB = s.nextPressure();
    dst.co2 = s.nextCo2();
    dst.noise = s.nextNoise();
  }
  private static void parseOutdoor(final StringParser s, final JsonSensor dst) {
    dst.tempC = s.nextTemperature();
    dst.humidity = s.nextHumidity();

    dst.signal = s.nextSignalStrength();
    dst.lowBatt = s.nextBatteryLow();
  }
  private static void parseSoil(final StringParser s, final JsonSensor dst) {
    dst.soilTempC = s.nextTemperature();
    dst.soilMoisture = s.nextMoisture();

    dst.signal = s.nextSignalStrength();
    dst.lowBatt = s.nextBatteryLow();
  }
  private static void parseUvGamma(final StringParser s, final JsonSensor dst) {
    dst.uvi = s.nextUvIndex();
    dst.gamma = s.nextGamma();
    dst.signal = s.nextSignalStrength();
    dst.lowBatt = s.nextBatteryLow();
  }
  private static void parseWind(final StringParser s, final JsonSensor dst) {
    dst.tempC = s.nextTemperature();
    dst.humidity = s.nextHumidity();
    dst.windDirDEG = s.nextWindDirection();
    dst.windSpeedKPH = s.nextWindSpeed();
    dst.windGustKPH = s.nextWindGust();
    dst.rainHrMM = s.nextRainfallPerHour();
    dst.signal = s.nextSignalStrength();
    dst.lowBatt = s.nextBatteryLow();
  }

  /**
   * Declared void, so the compiler does not know it never returns; callers rely on it throwing.
   */
  private static void throwFailure(final String encoding, final String reason) {
    throw new IllegalArgumentException(reason + " (string=" + encoding + ")");
  }

  private static void throwFailure(final String encoding, final int offset, final String reason) {
    throw new IllegalArgumentException(reason + " (position=" + offset + " string=" + encoding + ")");
  }

  enum WindDirection {
    /*
             0 = N
             1 = NNE
             2 = NE
             3 = ENE
             4 = E
             5 = ESE
             6 = SE
             7 = SSE
             8 = S
             9 = SSW
             10 = SW
             11 = WSW
             12 = W
             13 = WNW
             14 = NW
             15 = NNW
   */
    N,
    NNE,
    NE,
    ENE,
    E,
    ESE,
    SE,
    SSE,
    S,
    SSW,
    SW,
    WSW,
    W,
    WNW,
    NW,
    NNW;
  }

  enum SensorType {
    /* Number of characters needed, type string */
    INDOOR(13/* temperature, humidity, pressure, co2, noise */, "indoor"),
    OUTDOOR(7/* temperature, humidity, RF signal, battery */, "outdoor-1"),
    SOIL(7/* soil temperature, moisture, RF signal, battery */, "outdoor-2"),
    UV_GAMMA(9/* UV index, gamma radiation level, RF signal, battery */, "outdoor-3"),
    WIND(18 /* temperature, humidity, wind direction, current wind speed, wind gust, rainfall/hour, RF signal, battery*/, "outdoor-4"),
    NONE(0, "");

    private final int mFixedLength;
    private final String mTypeString;

    SensorType(int fixedLength, String typeString) {
      mFixedLength = fixedLength;
      mTypeString = typeString;
    }

    public int getFixedLength() {
      return mFixedLength;
    }

    public String getTypeString() {
      return mTypeString;
    }
  }

  private static class StringParser {
    /**
     * Starts at 0 and only moves forward; each nextNumber call advances it by its digit count.
     */
    private int mParsePosition;
    private final String mString;
    public StringParser(final String string) {
      mString = string;
    }


    /**
     * Throws when the next required characters would run past the end of the string.
     */
    public void ensureAvailable(final int required) {
      if (mParsePosition + required > mString.length())
        throwFailure(mString, mParsePosition, "Don't have " + required + " chars left.");
    }

    /* Parses and returns the next N chars as a hexadecimal number.
     * For example 0x1FF = 511, 0x01 = 1.
     */
    int nextNumber(final int digits) {
      ensureAvailable(digits);
      int i = 0, res = 0;
      while (i < digits) {
        // Shifting before adding gives each earlier digit another factor of 16; with at most 5
        // digits read, the result stays well within int.
        res <<= 4;
        // Character.digit accepts upper- and lower-case hex; the position has already moved on,
        // hence the - 1 in the reported position.
        final int d = Character.digit(mString.charAt(mParsePosition++), 16);
        if (d < 0)
          throwFailure(mString, mParsePosition - 1, "Not a valid hex digit");
        res += d;
        i++;
      }
      return res;
    }

    public String peekSubstring(final int len) {
      ensureAvailable(len);
      return mString.substring(mParsePosition, mParsePosition + len);
    }

    public String remainder() {
      return mString.substring(mParsePosition);
    }


    public int next5minuteAgoIntervals() {
      return nextNumber(3);
    }


    public List<SensorType> nextConfiguration() {
      // All four digits are checked up front, so a short configuration fails before any is read.
      ensureAvailable(4);
      final List<SensorType> res = new ArrayList<>();
      // Port 0 is always indoor and has no digit in the string.
      res.add(SensorType.INDOOR);
      for (int i = 0; i < 4; i++) {
        final int n = nextNumber(1);
        switch (n) {
          case 0:
            res.add(SensorType.NONE);
            break;
          case 1:
            res.add(SensorType.OUTDOOR);
            break;
          case 2:
            res.add(SensorType.SOIL);
            break;
          case 3:
            res.add(SensorType.UV_GAMMA);
            break;
          case 4:
            res.add(SensorType.WIND);
            break;
          default:
            throwFailure(mString, mParsePosition - 1, "Unknown Sensor Type");
        }
      }
      return res;
    }

    public boolean nextOnDemand() {
      final int n = nextNumber(1);
      return n != 0;
    }

    public double nextTemperature() {
      final int n = nextNumber(3);
      // Raw 0xE80 maps to 0.0; otherwise the value is tenths of a degree offset by 40, so raw
      // 0x1F4 = 500 gives 10.0.
      return n == 0xE80 ? 0.0 : (n / 10.0 - 40.0);
    }


    public int nextHumidity() {
      return nextNumber(2);
    }


    public int nextPressure() {
      // Raw 0x0D = 13 gives 813.
      return 800 + nextNumber(2);
    }


    public int nextCo2() {
      return nextNumber(4);
    }

    // Offset by 40; values above 110 wrap around to negative
    public int nextNoise() {
      // Raw 0x32 = 50 gives 90, while raw 0xF0 = 240 gives 280 - 256 = 24.
      int res = 40 + nextNumber(2);
      if (res > 110) {
        res = res - 256;
      }
      return res;
    }


    public int nextSignalStrength() {
      return nextNumber(1);
    }


    public boolean nextBatteryLow() {
      return nextNumber(1) != 0;
    }


    public int nextWindDirection() {
      // The 0 to 15 compass code in degrees: 4 (E) gives 90.
      return Math.round(nextNumber(1) * 22.5f);
    }

    public double nextWindSpeed() {
      // Tenths: raw 0x07B = 123 gives 12.3; the gust and rainfall readers use the same scale.
      return nextNumber(3) / 10.0;
    }

    public double nextWindGust() {
      return nextNumber(3) / 10.0;
    }

    public double nextRainfallPerHour() {
      return nextNumber(4) / 10.0;
    }

    public double nextUvIndex() {
      return nextNumber(2) / 10.0;
    }

    public double nextGamma() {
      // Thousandths: raw 0x003E8 = 1000 gives 1.0.
      return nextNumber(5) / 1000.0;
    }

    public int nextMoisture() {
      // clamped to [1, 16]
      int res = nextNumber(2);
      if (res > 16)
        res = 16;
      if (res < 1)
        res = 1;
      return res;
    }
  }
}
