package hu.e77.droid.enaplo.bluetooth;

/**
 * Követ(het)ő Bluetooth kapcsolat állapot változás.
 */
public interface IConnectionStateListener {
    /**
     * A kapcsolat állapotának megváltozásakor hívódik.
     *
     * @param connected Igaz, ha a kapcsolat él, egyébként hamis.
     */
    void onStateChanged(boolean connected);
}
