/*
 * Holds defaultCode, which is always 0. Loading the class also builds a set and a Regex and
 * discards both.
 */
package br.com.alvolio.entrega;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;

public final class ConfigConstants {

    public static final int defaultCode;

    static {
        defaultCode = 0;
        SetsKt.setOf("avisos", "salvos");
        new Regex("[A-Za-z0-9._:-]+");
    }

    public ConfigConstants() {

    }

}
