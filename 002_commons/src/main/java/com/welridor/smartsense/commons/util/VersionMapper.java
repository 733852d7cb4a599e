/*
 * Loads a JSON array of objects, each with a specification and its applicable-versions, into a
 * TreeMap keyed by normalized version. getSpecification normalizes the query and returns the value
 * of the greatest key at or below it. That way a specification covers its listed version up to the
 * next listed one.
 */
package com.welridor.smartsense.commons.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         Reads a configuration stream (a JSON array of JSON objects) and
 *         converts it into a Map for look up.
 *         getSpecification takes a version as arg and returns the specification mapped to it.
 *
 */
public class VersionMapper {
    private static final Logger logger = LoggerFactory.getLogger(VersionMapper.class);
    private final TreeMap<String, String> versionMap;
    private static final int NUMBER_OF_VERSION_SEGMENTS_SUPPORTED = 3;

    public VersionMapper(InputStream versionConfigStream) {
        this.versionMap = buildVersionMap(versionConfigStream);
    }

    private TreeMap<String, String> buildVersionMap(InputStream versionConfigStream) {

        JsonArray jsonVersionMapArray = null;
        JsonObject jsonVersionMapObject = null;
        String specification = null;
        JsonArray jsonApplicableVersionsArray = null;

        TreeMap<String, String> versionTreeMap = new TreeMap<>();

        try {
            JsonReader reader = new JsonReader(new InputStreamReader(versionConfigStream, "UTF-8"));
            JsonParser parser = new JsonParser();

            // The root must be an array, and each element is cast to JsonObject and read for its
            // specification and applicable-versions keys.
            jsonVersionMapArray = parser.parse(reader).getAsJsonArray();
            for (JsonElement jsonVersionMapElement : jsonVersionMapArray) {

                jsonVersionMapObject = (JsonObject) jsonVersionMapElement;
                specification = jsonVersionMapObject.get("specification").getAsString();
                jsonApplicableVersionsArray = jsonVersionMapObject.get("applicable-versions").getAsJsonArray();

                for (JsonElement jsonApplicableVersion : jsonApplicableVersionsArray) {
                    addToVersionMap(versionTreeMap, specification, jsonApplicableVersion.getAsString());
                }
            }
        } catch (UnsupportedEncodingException uee) {
            // Only the encoding error is caught, and it occurs before any entry is added, so the
            // returned map is empty.
            uee.printStackTrace();
        }

        return versionTreeMap;
    }

    private void addToVersionMap(Map<String, String> map, String specification, String version) {
        String normalizedVersion = normalizeVersion(version);

        // Duplicate normalized keys keep the last specification in stream order, with a warning
        // only when the specification differs.
        if (map.containsKey(normalizedVersion) && !map.get(normalizedVersion).equals(specification)) {
            logger.warn(version + " collides with existing version " + normalizedVersion + " old specification " +
                    map.get(normalizedVersion) + " will be overwritten with new one : " + specification);
        }
        map.put(normalizedVersion, specification);
    }

    private String normalizeVersion(String version) {
        // The word and symbol replacements run before the split. For example, 2.3+ becomes 2.3 and
        // then [2, 3], 2.* becomes 2.0, and default or all become 0.0.0, the lowest key.
        String[] versionSegments = version
                .replace("default", "0.0.0")
                .replace("all", "0.0.0")
                .replace("+", "")
                .replace("*", "0")
                .split("\\.");

        String normalizedVersion = "";
        // Left-padding each segment to four digits makes string order follow numeric order: 0009
        // sorts before 0010, while 9 sorts after 10 as plain text. For example, 2.3 gives
        // 0002.0003.0000.
        for (int i = 0; i < NUMBER_OF_VERSION_SEGMENTS_SUPPORTED; i++)
            normalizedVersion += (i == 0 ? "" : ".") +
                    (versionSegments.length > i ? StringUtils.leftPad(versionSegments[i], 4, '0') : "0000");

        return normalizedVersion;
    }

    public String getSpecification(String version) {
        String normalizedVersion = normalizeVersion(version);
        // With keys 0000.0000.0000 and 0002.0003.0000, a query of 2.5 returns the second key's
        // specification and 1.9 returns the first.
        return versionMap.floorEntry(normalizedVersion).getValue();
    }
}
