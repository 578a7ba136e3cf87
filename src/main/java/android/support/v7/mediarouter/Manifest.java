package android.support.v7.mediarouter;

/**
 * Stub needed to build the mediarouter library without errors.
 */
 
public final class Manifest 
{
    /**
     * Holds the same permission string as com.lanvino.common.Manifest.
     */
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.lanvino.voip.permission.C2D_MESSAGE";
    }
}
