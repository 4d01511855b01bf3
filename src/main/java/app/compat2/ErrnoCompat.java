/*
 * Reads the errno carried by an android.system.ErrnoException, yielding 0 on devices below API 21
 * and for any other throwable; the outer method gates on the SDK level and delegates to the nested
 * class.
 */
package app.compat2;

import android.annotation.TargetApi;
import android.os.Build;
import android.system.ErrnoException;

/**
 * Reads the errno of an {@link ErrnoException}; returns 0 for other throwables and before API 21.
 */
public class ErrnoCompat
  {
    public static int getErrno( Throwable e )
      {
        // ErrnoException only exists from API 21 on, so older devices get 0 without the class
        // being referenced.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
          {
            return 0;
          }
        else
          {
            return ErrnoCompatApi21.getErrno( e );
          }
      }

    public static class ErrnoCompatApi21
      {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public static int getErrno( Throwable e )
          {
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
              {
                return 0;
              }
            else if( e instanceof ErrnoException )
              {
                return ( (ErrnoException)e ).errno;
              }
            else
              {
                return 0;
              }
          }
      }
  }
