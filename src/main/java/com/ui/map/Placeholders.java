/*
 * Holds only an empty nested Token class.
 */
package com.ui.map;

public class Placeholders {

    public static class Token {
    }

}
