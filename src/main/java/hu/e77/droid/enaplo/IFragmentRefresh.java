package hu.e77.droid.enaplo;

/**
 * Refresh után meghívott interface
 */
public interface IFragmentRefresh {
    /**
     * Called after a refresh so the implementing fragment can reload.
     */
    void refresh();
}
