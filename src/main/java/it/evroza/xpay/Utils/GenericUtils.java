/*
 * Static helpers that pad date text and join arrays.
 */
package it.evroza.xpay.Utils;

import java.util.Arrays;

public class GenericUtils {

    /** "5" -> "05" */
    public static String addZeroToDate(String value) {
        // Pads only one-character text, so "12" or "" comes back unchanged.
        return value.length() == 1 ? "0" + value : value;
    }

    /** The arrays joined in order into one array. */
    @SafeVarargs
    public static <T> T[] joinArrayGeneric(T[]... arrays) {
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        // Copying the first array fixes the element type and fills the start of the result. Empty
        // varargs throw here.
        T[] joined = Arrays.copyOf(arrays[0], length);
        int offset = arrays[0].length;
        for (int i = 1; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, joined, offset, arrays[i].length);
            offset += arrays[i].length;
        }
        return joined;
    }
}
