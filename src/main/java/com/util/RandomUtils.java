/*
 * Static helpers that draw random strings and ints from one shared Random.
 */
package com.util;

import java.util.Random;

public class RandomUtils {

    static Random random = new Random();

    public static String randomString( int len ) {

        final String AB = "0123456 789ABCD EFGH" +
                "IJKLMNOPQR STUVWXYZ" +
                "ABCD EFGH" +
                "IJKLMNO PQRS" +
                "TUVWXYZ";

        // The capacity uses the absolute value, so a negative len does not throw; the loop then
        // runs zero times and an empty string is returned.
        StringBuilder sb = new StringBuilder( Math.abs(len) );

        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( random.nextInt(AB.length()) ) );
        return sb.toString();
    }

    public static int randomInt(int range){

        // range must be positive, or nextInt throws IllegalArgumentException; the result lies
        // between 0 and range - 1.
        return Math.abs(random.nextInt(range));
    }
}
