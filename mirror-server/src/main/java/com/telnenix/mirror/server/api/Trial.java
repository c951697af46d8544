/*
 * Holds a trial's remaining days and start time in milliseconds as immutable public fields, and
 * supplies the Gson deserializer that MirrorApi registers to read trial registration replies.
 */
package com.telnenix.mirror.server.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A plain old Java object representing a new trial.
 */
public class Trial {
  private static final String DAYS_LEFT_FIELD = "daysLeft";
  private static final String START_MILLIS_FIELD = "startMillis";

  public final int daysLeft;
  public final long startMillis;

  public Trial(int daysLeft, long startMillis) {
    this.daysLeft = daysLeft;
    this.startMillis = startMillis;
  }

  public static class Deserializer implements JsonDeserializer<Trial> {

    @Override
    public Trial deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      JsonObject o = json.getAsJsonObject();
      // Both fields must be present: JsonObject.get returns null for a missing key, so the getAs
      // call on it fails before any Trial is built.
      int daysLeft = o.get(DAYS_LEFT_FIELD).getAsInt();
      long startMillis = o.get(START_MILLIS_FIELD).getAsLong();
      return new Trial(daysLeft, startMillis);
    }
  }
}
