package android.support.v4.app;

/**
 * Lives in the support library's package to reach Fragment's package-private id field.
 */
public class EmbarkFragmentBackdoor {

    public static void setFragmentId(Fragment fragment, int id) {
        fragment.mFragmentId = id;
    }
}
