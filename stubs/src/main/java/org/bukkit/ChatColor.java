// Stand-in for Bukkit's ChatColor: translating '&' colour codes into section-sign codes and stripping them.
package org.bukkit;

/**
 * In Bukkit, ChatColor is an enum with a constant for each colour and format; here only its two
 * static helpers exist.
 */
public final class ChatColor {

    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() { }

    public static String translateAlternateColorCodes(char alternate, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == alternate && CODES.indexOf(code) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[" + CODES + "]", "");
    }
}
