/*
 * Holds a fixed integer id naming a view resource.
 */
package app.resids;

public final class ViewIds
  {
    public static final int formEditAccountText = 2131296556;
  }
