/*
 * Fixed integer resource ids, grouped into widget ids and layout ids, referenced as plain int
 * constants.
 */
package com.twitter.sdk.android.core;

public final class ResourceIds {

    public static final class WidgetIds {
        public static final int tw__spinner = 2131690022;
        public static final int tw__web_view = 2131690021;
    }

    public static final class LayoutIds {
        public static final int tw__activity_oauth = 2130903238;
    }
}
