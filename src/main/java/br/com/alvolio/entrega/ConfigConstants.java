package br.com.alvolio.entrega;

import base.Helpers;
import kotlin.text.Regex;

public final class ConfigConstants {

    public static final int defaultCode;

    static {
        // defaultCode is always 0.
        defaultCode = 0;
        Helpers.fromArray(new String[]{"avisos", "salvos"});
        // The pattern accepts one or more letters, digits, '.', '_', ':' or '-'.
        new Regex("[A-Za-z0-9._:-]+");
    }

    public ConfigConstants() {

    }

}
