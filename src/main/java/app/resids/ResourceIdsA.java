package app.resids;

public final class ResourceIdsA
  {
    /**
     * Compile-time constant; callers inline it, so they need rebuilding when it changes.
     */
    public static final int id = 2131296556;
  }
