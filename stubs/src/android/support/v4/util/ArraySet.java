// Stand-in for the support library's ArraySet, written for this build: the app uses it only as a Set.
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
