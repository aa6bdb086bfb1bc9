package com.obrovio.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.obrovio.core.managers.FilesManager;

import java.util.Locale;

/**
 * Aplica al contexto el idioma guardado en el perfil del usuario.
 */
public class LocaleHelper {

    public static Context onAttach(Context base) {
        String code = FilesManager.loadProfile().getLocale();
        if (code == null) {
            return base;
        }
        Locale locale = new Locale(code);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }
}
