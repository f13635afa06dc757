// Part of the engine stand-in: reads the JSON content files of the persistents folder (with org.json).
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ContentFiles {

    private ContentFiles() {
    }

    /** The file's text, or null when it does not exist. */
    static String read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Can't read " + file + ": " + e.getMessage(), e);
        }
    }

    /** The JSON object in the file; an empty object when the file does not exist. */
    static JSONObject readObject(File file) {
        String text = read(file);
        if (text == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new RuntimeException(file + " is not a valid JSON object: " + e.getMessage(), e);
        }
    }

    /** The JSON array in the file; an empty array when the file does not exist. */
    static JSONArray readArray(File file) {
        String text = read(file);
        if (text == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new RuntimeException(file + " is not a valid JSON array: " + e.getMessage(), e);
        }
    }
}
