package com.welridor.smartsense.commons.util;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONParser {

    private static final Logger logger = LoggerFactory.getLogger(JSONParser.class);

    /**
     * The anonymous subclass keeps the generic arguments so Gson builds String-keyed maps.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private static final Type LIST_OF_MAP_TYPE = new TypeToken<List<Map<String, Object>>>() {
    }.getType();

    /**
     * Converts json content to {@link Map} object.
     *
     * @param path location of file content
     * @return single level {@link Map} with key, value pair. Empty map returned if failed to convert.
     */
    public static Map<String, Object> jsonToMap(File path) {
        FileReader reader = null;
        try {
            reader = new FileReader(path);
            Map<String, Object> map = new Gson().fromJson(reader, MAP_TYPE);
            // Gson returns null for an empty file; that case also falls through to the empty map.
            if (map != null)
                return map;
        } catch (IOException e) {
            logger.error("Failed to convert json to map object. " + e.getMessage());
        } catch (JsonSyntaxException jse) {
            logger.warn("Failed to parse json content of file: " + path.getAbsolutePath() + ".  " + jse.getMessage());
        } finally {
            if (reader != null) {
                // A failure on close is ignored so it cannot replace the result being returned.
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }

        }
        // The empty map returned on failure is immutable.
        return Collections.emptyMap();
    }


    /**
     * Converts json content to {@link Map} object.
     *
     * @param content json content
     * @return single level {@link Map} with key, value pair. Empty map returned if failed to convert.
     */
    public static Map<String, Object> jsonToMap(String content) {
        try {
            Map<String, Object> map = new Gson().fromJson(content, MAP_TYPE);
            // Null or empty content yields a new mutable map, while a syntax error yields the
            // immutable empty map.
            if (map == null)
                map = new HashMap<>();
            return map;
        } catch (JsonSyntaxException jse) {
            logger.error("Failed to convert json to map object. " + jse.getMessage());
        }
        return Collections.emptyMap();
    }

    /**
     * Converts json content to {@link List} object.
     *
     * @param content json content
     * @return {@link List} of {@link Map} objects. Empty list returned if failed to convert.
     */
    public static List<Map<String, Object>> jsonToList(String content) {
        try {
            // JSON numbers inside the maps come back as Double under Gson's default Object
            // mapping.
            List<Map<String, Object>> list = new Gson().fromJson(content, LIST_OF_MAP_TYPE);
            if (list != null)
                return list;
        } catch (JsonSyntaxException jse) {
            logger.error("Failed to convert json to list of map. " + jse.getMessage());
        }
        return Collections.emptyList();
    }

    public static String listTojson(List<Object> objectList) {
        Gson gson = new Gson();
        return gson.toJson(objectList);
    }
}
