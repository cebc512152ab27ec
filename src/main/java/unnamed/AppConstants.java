package unnamed;

/**
 * App-wide constants.
 */
public class AppConstants {

    /** The store developer id setting, used for the "more apps" page; a neutral placeholder. */
    public static final String DEVELOPER_ID = "Video+Player+Apps";
}
