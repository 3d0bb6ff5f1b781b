package startup;

import com.fenvetia.terksignalfinder.R;

public final class StartupMeta {

    /**
     * The string whose text ("androidx.startup") marks a meta-data entry as an Initializer.
     */
    public static final int startupMarker = R.string.androidx_startup;
}
