/*
 * Joins lists and arrays into one string, with a separator between elements, and turns bytes into
 * lower-case hex. Every join returns an empty string for null or empty input, and joins without an
 * explicit separator use the same fixed one-character one.
 */
package telsavan.common;

import java.util.List;

public class Joiner
{
  public static String joinList(List<?> elements) {
    if ((elements == null) || elements.isEmpty()) {
      return "";
    }
    return joinObjects(elements.toArray());
  }

  public static String joinDoubles(double[] elements) {
    if ((elements == null) || elements.length == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer(String.valueOf(elements[0]));
    for (int i = 1; i < elements.length; i++) {
      sb.append("\u0a05").append(String.valueOf(elements[i]));
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  public static String joinIntegers(Integer[] elements) {
    if ((elements == null) || elements.length == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer(String.valueOf(elements[0]));
    for (int i = 1; i < elements.length; i++) {
      sb.append("\u0a05").append(String.valueOf(elements[i]));
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  public static String joinObjects(Object... elements) {
    return joinObjectsWith("\u0a05", elements);
  }

  public static String joinListWith(String separator, List<?> elements) {
    if ((elements == null) || elements.isEmpty()) {
      return "";
    }
    return joinObjectsWith(separator, elements.toArray());
  }

  public static String joinObjectsWith(String separator, Object... elements) {
    if ((elements == null) || elements.length == 0) {
      return "";
    }
    // Each element, null included, goes through String.valueOf, so a null element appears as the
    // text "null" rather than being skipped.
    StringBuffer sb = new StringBuffer(String.valueOf(elements[0]));
    for (int i = 1; i < elements.length; i++) {
      sb.append(separator).append(String.valueOf(elements[i]));
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  public static String toHex(byte[] bytes) {
    String strHex = "";

    for (int i = 0; i < bytes.length; i++) {
      // Adding 256 to the unsigned byte always gives a three-digit hex number, and dropping its
      // first digit leaves two digits with any leading zero kept. For example, 0x0A gives 266,
      // then "10a", then "0a".
      strHex = strHex + Integer.toString((bytes[i] & 0xFF) + 256, 16)
        .substring(1);
    }
    return strHex;
  }
}
