/*
 * Holds one regex that matches 8 to 64 ASCII letters, digits, underscores or hyphens.
 */
package app.speedtest;

public abstract class IdPatterns {
    public static final kotlin.text.Regex idPattern = new kotlin.text.Regex("^[A-Za-z0-9_-]{8,64}$");
}
