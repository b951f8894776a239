/*
 * Static helpers that resize arrays through Arrays.copyOf.
 */
package hu.e77.droid.enaplo.utils;

import java.util.Arrays;

public class Array {
    public static <T> T[] setLength(T[] arr, int n) {
        return Arrays.copyOf(arr, n);
    }
    public static <T> T[] add(T[] arr, T item) {
        int l = arr.length;
        T[] ret = Arrays.copyOf(arr, l + 1);
        ret[l] = item;
        return ret;
    }
    /**
     * Shifts the later items left inside the given array, then returns a copy one shorter: [a,b,c]
     * with idx 1 leaves arr as [a,c,c] and returns [a,c].
     */
    public static <T> T[] remove(T[] arr, int idx) {
        int l = arr.length;
        for (int i = idx; i < l - 1; i++) arr[i] = arr[i + 1];
        return Arrays.copyOf(arr, l - 1);
    }
}
