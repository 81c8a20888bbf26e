package seldeVex.SeldeVexClient;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
