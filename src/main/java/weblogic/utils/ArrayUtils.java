package weblogic.utils;

import java.util.List;

/**
 * Helpers for arrays.
 */
public final class ArrayUtils {
  private ArrayUtils() {
  }

  /**
   * Appends every element of the array to the list, in order.
   */
  public static void addAll(List list, Object[] array) {
    for (int i = 0; i < array.length; i++)
      list.add(array[i]);
  }
}
