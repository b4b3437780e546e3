// Part of the analytics stand-in (not served): builds indexed hit parameter names such as "&pr1".
package androidx.util;

public final class Keys {
    public static String withIndex(String prefix, int index) {
        return prefix + index;
    }
}
