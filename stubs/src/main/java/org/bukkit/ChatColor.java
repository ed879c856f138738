// Paper API stand-in.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    ;

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        // Unlike Bukkit, keeps code-letter case.
        return textToTranslate.replaceAll(Pattern.quote("" + altColorChar) + "(?=(?i)[0-9a-fk-orx])", "\u00a7");
    }
}
