/*
 * String helpers: join skips null or empty parts, unescape decodes backslash escapes, and toBytes
 * unescapes text and then encodes it, treating null as empty. unescape does the main work. It
 * walks the input once, appends each decoded character to a builder and moves the index past every
 * character an escape consumed.
 */
package app.compat2;

public class Strings
  {

    public static String join( String[] parts, String delimiter )
      {
        StringBuilder s = new StringBuilder();

        for( int i = 0; i < parts.length; i++ )
          {
            if( isEmpty( parts[i] ) )
              {
                continue;
              }

            // The delimiter goes only between kept parts: join({"a", "", "b"}, ",") gives "a,b",
            // and an array of only empty parts gives "".
            String separator = s.length() == 0 ? "" : delimiter;
            s.append( separator + parts[i] );
          }

        return s.toString();
      }

    public static byte[] toBytes( String content )
      {
        if( content != null )
          {
            content = unescape( content );
          }
        else
          {
            content = "";
          }

        // getBytes() without an argument uses the platform default charset, so the bytes of
        // non-ASCII characters depend on it.
        byte[] b = content.getBytes();
        return b;
      }

    public static boolean isEmpty( String part )
      {
        return part == null || part.length() == 0;
      }

    public static String unescape( String content )
      {
        char        ch;
        StringBuilder sb = new StringBuilder( content.length() );

        for( int i = 0; i < content.length(); i++ )
          {
            ch = content.charAt( i );
            if( ch == '\\' )
              {
                // A backslash at the very end is read as an escaped backslash, so "a\" unescapes
                // to "a\" with the backslash kept once.
                char nextChar = ( i == content.length() - 1 ) ? '\\' : content.charAt( i + 1 );
                // Octal escape?
                if( nextChar >= '0' && nextChar <= '7' )
                  {
                    // Up to three octal digits are taken, so "\101" gives 'A' (65) and "\0" gives
                    // U+0000; each check against length - 1 keeps the charAt call inside the
                    // string.
                    String code = "" + nextChar;
                    i++;
                    if( i < content.length() - 1 && content.charAt( i + 1 ) >= '0' && content.charAt( i + 1 ) <= '7' )
                      {
                        code += content.charAt( i + 1 );
                        i++;
                        if( i < content.length() - 1 && content.charAt( i + 1 ) >= '0'
                            && content.charAt( i + 1 ) <= '7' )
                          {
                            code += content.charAt( i + 1 );
                            i++;
                          }
                      }
                    // continue skips the shared i++ and append below, because i already points at
                    // the last octal digit.
                    sb.append( (char)Integer.parseInt( code, 8 ) );
                    continue;
                  }
                switch( nextChar )
                  {
                    case '\\':
                      ch = '\\';
                      break;
                    case 'b':
                      ch = '\b';
                      break;
                    case 'f':
                      ch = '\f';
                      break;
                    case 'n':
                      ch = '\n';
                      break;
                    case 'r':
                      ch = '\r';
                      break;
                    case 't':
                      ch = '\t';
                      break;
                    case '\"':
                      ch = '\"';
                      break;
                    case '\'':
                      ch = '\'';
                      break;
                    // Hex Unicode: u????
                    case 'u':
                      // Four hex digits must follow the u; with fewer characters left the u is
                      // kept as a plain letter and the backslash is dropped.
                      if( i >= content.length() - 5 )
                        {
                          ch = 'u';
                          break;
                        }
                      try
                        {
                          int code = Integer.parseInt( "" + content.charAt( i + 2 ) + content.charAt( i + 3 )
                                                       + content.charAt( i + 4 ) + content.charAt( i + 5 ), 16 );
                          sb.append( Character.toChars( code ) );
                          i += 5;
                          continue;
                        }
                      catch( NumberFormatException e )
                        {
                          // On a bad hex digit both the backslash and the u are kept, and the four
                          // characters after them are then copied as ordinary text.
                          sb.append( ch );
                          ch = 'u';
                          break;
                        }
                    case 'x':
                      // \x takes exactly two hex digits, so "\x41" gives 'A'; with fewer than two
                      // characters left only the x is kept.
                      if( i >= content.length() - 3 )
                        {
                          ch = 'x';
                          break;
                        }
                      try
                        {
                          int code2 = Integer.parseInt( "" + content.charAt( i + 2 ) + content.charAt( i + 3 ), 16 );
                          sb.append( Character.toChars( code2 ) );
                          i += 3;
                          continue;
                        }
                      catch( NumberFormatException e )
                        {
                          sb.append( ch );
                          ch = 'x';
                          break;
                        }
                    default:
                      // Unknown escapes keep both characters, so "\q" stays "\q".
                      sb.append( ch );
                      ch = nextChar;
                      break;
                  }
                // Steps past the escape letter that was consumed above.
                i++;
              }
            sb.append( ch );
          }

        return sb.toString();
      }

    public static boolean equalsNullSafe( String a, String b )
      {
        // Two nulls count as equal; a null and a non-null string do not.
        if( a != null )
          {
            return a.equals( b );
          }
        else
          {
            return b == null;
          }
      }

  }
