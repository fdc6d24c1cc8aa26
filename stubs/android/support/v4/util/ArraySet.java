// Stand-in for the support library's ArraySet (not served by the registries): a small set kept
// in insertion order.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order; the support ArraySet orders by hash.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
