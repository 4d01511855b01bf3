package app.resids;

public final class ResourceIdsC
  {
    /**
     * The three values are consecutive, each one greater than the previous.
     */
    public static final int idFirst = 2131820601;
    public static final int idSecond = 2131820602;
    public static final int idThird = 2131820603;
  }
