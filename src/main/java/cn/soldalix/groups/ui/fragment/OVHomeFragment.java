package cn.soldalix.groups.ui.fragment;

/**
 * The left menu of the OV edition's main screen: the user's groups.
 */
public class OVHomeFragment extends GroupMenuFragment {

    public static OVHomeFragment newInstance() {
        return new OVHomeFragment();
    }
}
