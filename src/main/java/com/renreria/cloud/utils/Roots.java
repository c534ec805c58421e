/*
 * Holds the shared "__globals__" root Payload, created once when the class loads.
 */
package com.renreria.cloud.utils;

import com.renreria.cloud.models.Payload;

public class Roots {

    public static final Payload GLOBALS_ROOT = Payload.createUniqueWithContent("__globals__");

}
