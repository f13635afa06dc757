// Stand-in for the engine's InternationalizationAPI: texts per language from translations/<lang>.json in the
// persistents folder ({"key": "text", ...}), and the choice of localized files (name_<lang>.ext beside name.ext).
package de.jalmetix.scarpedAPI;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class InternationalizationAPI {

    /** Language whose texts stand in for a missing key of the user's language. */
    static final String FALLBACK_LANGUAGE = "en";

    private final ScarpedApplication app;
    private final HashMap<String, JSONObject> translations = new HashMap<>();

    public InternationalizationAPI(ScarpedApplication app) {
        this.app = app;
        translations(FALLBACK_LANGUAGE);
    }

    private synchronized JSONObject translations(String lang) {
        JSONObject texts = translations.get(lang);
        if (texts == null) {
            texts = ContentFiles.readObject(new File(app.getPersistentsPath(), "translations/" + lang + ".json"));
            translations.put(lang, texts);
        }
        return texts;
    }

    /** The text of key in the device's language, else in English, else the key itself. */
    public String translateString(String key) {
        return translateString(key, key);
    }

    /** The text of key in the device's language, else in English, else defaultValue. */
    public String translateString(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        JSONObject texts = translations(lang);
        if (texts.has(key)) {
            return texts.optString(key);
        }
        texts = translations(FALLBACK_LANGUAGE);
        if (texts.has(key)) {
            return texts.optString(key);
        }
        return defaultValue;
    }

    /**
     * The localized variant of a file: for ".../name.ext" and lang "de" that is ".../name_de.ext" if it exists, else the
     * file itself if it exists, else the English variant ".../name_en.ext" if it exists; path unchanged otherwise.
     */
    public String findBestFittingFileLocalization(String path, String lang) {
        String localized = localizedPath(path, lang);
        if (new File(localized).isFile()) {
            return localized;
        }
        if (new File(path).isFile()) {
            return path;
        }
        String fallback = localizedPath(path, FALLBACK_LANGUAGE);
        if (new File(fallback).isFile()) {
            return fallback;
        }
        return path;
    }

    private static String localizedPath(String path, String lang) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash) {
            return path + "_" + lang;
        }
        return path.substring(0, dot) + "_" + lang + path.substring(dot);
    }
}
