package app.speedtest;

public abstract class IdPatterns {
    /**
     * Matches a whole string of 8 to 64 letters, digits, underscores or hyphens.
     */
    public static final regex.RegexMatcher idPattern = new regex.RegexMatcher("^[A-Za-z0-9_-]{8,64}$");
}
