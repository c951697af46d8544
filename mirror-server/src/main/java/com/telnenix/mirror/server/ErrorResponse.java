/*
 * Models an error that comes back as JSON and parses it with a Gson deserializer. A top-level
 * "category" string and an "error" object holding "name" and "description" are required. Every
 * other primitive member of that object becomes a string extra. toString prints all four parts as
 * an indented block of several lines.
 */
package com.telnenix.mirror.server;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ErrorResponse {
  public final String category;
  public final String name;
  public final String description;
  public final Map<String, String> extras;
  public ErrorResponse(String category, String name, String description, Map<String, String> extras) {
    this.category = category;
    this.name = name;
    this.description = description;
    // Wraps the map in an unmodifiable view, so later changes to the caller's map would still show
    // through it.
    this.extras = Collections.unmodifiableMap(extras);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("ErrorResponse: \n")
            .append("  category: ").append(category).append('\n')
            .append("  name: ").append(name).append('\n')
            .append("  description: ").append(description).append('\n')
            .append("  extras: ").append('\n');
    // Extras print in the map's iteration order, which has no set order for the HashMap the
    // deserializer builds.
    for (Map.Entry<String, String> extra: extras.entrySet()) {
      String key = extra.getKey();
      String value = extra.getValue();
      sb.append("    ").append(key).append(": ").append(value).append('\n');
    }
    return sb.toString();
  }

  public static class ErrorResponseDeserializer implements JsonDeserializer<ErrorResponse> {
    @Override
    public ErrorResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonObject o = json.getAsJsonObject();
      if (!o.has("category")) {
        throw new JsonParseException("Couldn't parse ErrorResponse: no \"category\" field");
      }
      String category = o.get("category").getAsJsonPrimitive().getAsString();

      if (!o.has("error")) {
        throw new JsonParseException("Couldn't parse ErrorResponse: no \"error\" field");
      }
      JsonObject err = o.get("error").getAsJsonObject();
      if (!err.has("name")) {
        throw new JsonParseException("Couldn't parse ErrorResponse: no \"name\" field in the error object");
      }
      String name = err.get("name").getAsJsonPrimitive().getAsString();
      if (!err.has("description")) {
        throw new JsonParseException("Couldn't parse ErrorResponse: no \"description\" field in the error object");
      }
      String description = err.get("description").getAsJsonPrimitive().getAsString();

      Map<String, String> rest = new HashMap<>();
      // Example: an error object {"name":"E","description":"d","code":42,"info":{}} gives extras
      // {code=42}. Numbers and booleans become strings, while nested objects, arrays and JSON null
      // are dropped.
      for (Map.Entry<String, JsonElement> entry : err.entrySet()) {
        String key = entry.getKey();
        // skipping name and description since those are already captured. The rest are extras
        if (key.equals("name") || key.equals("description")) {
          continue;
        }
        JsonElement val = entry.getValue();
        if (val.isJsonPrimitive()) {
          rest.put(key, val.getAsJsonPrimitive().getAsString());
        }
      }

      return new ErrorResponse(category, name, description, rest);
    }
  }
}
