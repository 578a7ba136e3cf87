/*
 * Null-object marker: a private serializable subclass has one static instance, and isNullObject
 * tells that instance's type apart from real BundleKeys objects by an instanceof test.
 */
package com.solmetro.gt.icc;

import java.io.Serializable;

public class BundleKeys {

  private static final NullBundleKeys NULL_INSTANCE = new NullBundleKeys ();

  private static final class NullBundleKeys extends BundleKeys implements Serializable {

		private NullBundleKeys(){super();}

    @Override public final String toString () {
      return "<BundleKeys null object>";
    }
  }
  
  public static boolean isNullObject (Object object) {
    return object instanceof NullBundleKeys;
  }
}
