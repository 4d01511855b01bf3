/*
 * Holds a fixed integer id naming a layout resource.
 */
package app.resids;

public final class LayoutIds
  {
    public static final int formEditAccount = 2131493046;
  }
