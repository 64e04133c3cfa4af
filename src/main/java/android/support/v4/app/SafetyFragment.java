package android.support.v4.app;

/**
 * The project's root fragment, placed in the support library's package. LifecycleFragment
 * builds the app's fragment lifecycle on it; it adds nothing to the support Fragment itself.
 */
public abstract class SafetyFragment extends Fragment {
}
