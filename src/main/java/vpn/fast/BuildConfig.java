package vpn.fast;

public final class BuildConfig {
    /**
     * Database version read by FastDao's @Database; FastDao_Impl's open helper is written for 1.
     */
    public static final int Version_Id = 1;
}
