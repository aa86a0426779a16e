package rs.jallerex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
