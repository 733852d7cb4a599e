/*
 * Wraps two shared Gson instances, one compact and one pretty-printing, behind static helpers.
 * Failures to parse or convert are logged at info level and returned as null instead of thrown.
 */
package com.welridor.support.tools.server.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GsonUtil {
  private static final Logger logger = LoggerFactory.getLogger(GsonUtil.class);

  private static final Gson gson = new Gson();
  private static final Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

  private GsonUtil() {
  }

  public static <T> T fromJson(String json, Class<T> type) {
    try {
      return gson.fromJson(json, type);
    } catch (JsonParseException e) {
      logger.info("Failed to parse JSON as {}. Reason: {}", type.getSimpleName(), e.getMessage());
      return null;
    }
  }

  public static String toJson(Object value) {
    return gson.toJson(value);
  }

  public static String toJson(Object value, boolean pretty) {
    return pretty ? prettyGson.toJson(value) : gson.toJson(value);
  }

  /**
   * Converts between types by going through a JSON tree, for example a Map into a bean with
   * matching field names. Null input returns null without calling Gson.
   */
  public static <T> T convert(Object value, Class<T> type) {
    if (value == null) {
      return null;
    }
    try {
      return gson.fromJson(gson.toJsonTree(value), type);
    } catch (JsonParseException e) {
      logger.info("Failed to convert {} to {}. Reason: {}", value.getClass().getSimpleName(), type.getSimpleName(), e.getMessage());
      return null;
    }
  }
}
