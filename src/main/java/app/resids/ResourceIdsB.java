package app.resids;

public final class ResourceIdsB
  {
    /**
     * Compile-time constant; callers inline it, so they need rebuilding when it changes.
     */
    public static final int id = 2131493046;
  }
