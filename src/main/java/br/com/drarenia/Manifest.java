package br.com.drarenia;

/**
 * Shadows android.Manifest inside this package, so platform permissions must be written fully
 * qualified.
 */
public final class Manifest {
    public static final class permission {

        // Permission for receiving push messages, prefixed with the application identifier.
        public static final String C2D_MESSAGE = "skins.heavy.bus.simulatorbr.permission.C2D_MESSAGE";
    }
}
