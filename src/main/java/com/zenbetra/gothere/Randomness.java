package com.zenbetra.gothere;

import java.util.Random;

/** Random words and street addresses for debug entries. */
public class Randomness {
    private static final Random RANDOM = new Random();

    private static final String[] WORDS = {
            "apple", "harbor", "meadow", "cobalt", "lantern", "willow", "granite", "pepper",
            "falcon", "orchard", "summit", "velvet", "thistle", "canyon", "ember", "juniper" };

    private static final String[] STREETS = {
            "Main St", "Oak Ave", "Maple Rd", "Hill St", "Lake Dr", "Park Ave", "Cedar Ln", "Elm St" };

    private static final String[] CITIES = {
            "Springfield", "Riverton", "Fairview", "Greenville", "Lakeside", "Milford" };

    /** A random word, in lower case. */
    public static String getWord() {
        return pick(WORDS);
    }

    /** A random street address, such as "42 Oak Ave, Fairview". */
    public static String getAddress() {
        return (1 + RANDOM.nextInt(999)) + " " + pick(STREETS) + ", " + pick(CITIES);
    }

    private static String pick(String[] list) {
        return list[RANDOM.nextInt(list.length)];
    }
}
