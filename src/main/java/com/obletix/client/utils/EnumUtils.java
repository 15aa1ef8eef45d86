/*
 * Turns enum constants into names.
 */
package com.obletix.client.utils;

import com.obletix.client.function.Function;

import java.util.List;

public class EnumUtils {
  public static <E extends Enum<E>> List<String> getEnumNames(E[] values) {
    return Sequence.of(values).map(new Function<E, String>() { //get only the name of the enums
        @Override
        public String apply(E input) {
          return input.name();
        }
      }).toList();
  }

  public static String getMixpanelName(Enum enumValue) {
    // The constant name is lower-cased and passed to StringUtils.firstUpper, and then every
    // underscore becomes a space.
    return StringUtils.firstUpper(enumValue.name().toLowerCase()).replaceAll("_", " ");
  }
}
