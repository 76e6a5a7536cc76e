/*
 * Holds one shared constant, the UTF-8 Charset object.
 */
package com.cyroza.engine.util;

import java.nio.charset.Charset;

public final class Constants {
    public static final Charset CHARSET = Charset.forName("UTF-8");
}
