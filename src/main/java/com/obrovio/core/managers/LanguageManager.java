package com.obrovio.core.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Idiomas cargados de los ficheros de idioma (Global.loadLanguages) y el idioma en uso.
 */
public final class LanguageManager {

    /**
     * getId returns this while no language is set.
     */
    public static long DEFAULT_LANGUAGE_ID = 0;

    private static List<Language> mLanguages = new ArrayList<>();
    private static Language mLanguage;

    private LanguageManager() {
    }

    /**
     * Texto del idioma en uso; si no existe se devuelve la propia clave.
     */
    public static String getText(String key) {
        // With no language set or the key missing, the key itself is returned, so untranslated
        // texts show their key.
        if (mLanguage != null && mLanguage.texts != null && mLanguage.texts.containsKey(key)) {
            return mLanguage.texts.get(key);
        }
        return key;
    }

    public static String getCode() {
        return mLanguage != null ? mLanguage.code : null;
    }

    public static long getId() {
        return mLanguage != null ? mLanguage.id : DEFAULT_LANGUAGE_ID;
    }

    public static String getDateTimeMask() {
        // This mask applies while no language is set.
        return mLanguage != null ? mLanguage.dateTimeMask : "dd/MM/yyyy HH:mm";
    }

    public static List<Language> getLanguages() {
        return mLanguages;
    }

    /**
     * The list is kept by reference, not copied.
     */
    public static void setLanguages(List<Language> languages) {
        mLanguages = languages;
    }

    public static void setLanguage(Language language) {
        mLanguage = language;
    }

    /**
     * Busca un idioma disponible por código (es, en...) o por id.
     */
    public static Language findLanguage(String codeOrId) {
        for (Language language : mLanguages) {
            // Codes match ignoring case, and ids are compared as decimal text, so "2" finds id 2.
            // codeOrId must not be null.
            if (codeOrId.equalsIgnoreCase(language.code) || codeOrId.equals(String.valueOf(language.id))) {
                return language;
            }
        }
        return null;
    }

    public static class Language {
        long id;
        String code;
        String name;
        String dateTimeMask;
        Map<String, String> texts = new HashMap<>();
    }
}
