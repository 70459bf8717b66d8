/*
 * Builds single-quoted string literals. appendQuoted first runs unescape to remove backslashes
 * before quotes, then escapes every quote again, so text already escaped is not escaped twice. A
 * null string appends the bare word undefined.
 */
package com.garrobex.blend.util;

public class StringEscape {
  public static String unescape(String str) {
    if ((str != null) && (!str.isEmpty())) {
      int count = str.length();
      StringBuilder builder = new StringBuilder(count);
      boolean escaped = false;
      for (int i = 0; i < count; ++i) {
        char ch = str.charAt(i);
        if (escaped) {
          switch (ch) {
            case '\'':
              builder.append('\'');
              escaped = false;
              break;
            case '"':
              builder.append('"');
              escaped = false;
              break;
            // Other backslash pairs are kept as written, so the two characters backslash-n stay
            // two characters.
            default:
              builder.append('\\');
              builder.append(ch);
              escaped = false;
          }
        } else if (ch == '\\') {
          escaped = true;
        } else {
          builder.append(ch);
        }
      }
      // A lone trailing backslash is dropped, because the loop ends while escaped is still true.
      str = builder.toString();
    }
    return str;
  }

  public static void appendQuoted(StringBuilder builder, String str) {
    if (str != null) {
      builder.append("'");
      // For the input it\'s, unescape gives it's and the loop below writes 'it\'s'.
      char[] chars = unescape(str).toCharArray();
      for (int i = 0; i < chars.length; ++i) {
        if (chars[i] == '\'') {
          builder.append("\\'");
        } else if (chars[i] == '"') {
          builder.append("\\\"");
        } else {
          builder.append(chars[i]);
        }
      }
      builder.append("'");
    } else {
      builder.append("undefined");
    }
  }
}
