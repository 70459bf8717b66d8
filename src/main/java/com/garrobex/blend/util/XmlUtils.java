/*
 * Static helpers for walking an XmlPullParser. One advances to the next start tag and tests its
 * name; the other fills a map from the direct children of the current element.
 */
package com.garrobex.blend.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Map;

public class XmlUtils {
  /**
   * Moves to the next start tag and tells whether it has the given name; false at the end of the
   * document.
   */
  public static boolean isStartTag(XmlPullParser parser, String name)
      throws XmlPullParserException, IOException {
    int event = parser.next();
    while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
      event = parser.next();
    }
    // Text and end tags on the way are skipped. The parser stays on the tag it found even when the
    // name differs.
    return event == XmlPullParser.START_TAG && name.equals(parser.getName());
  }

  /**
   * Reads the children of the current element: the text of each child named by a key of fields
   * is put under that key, other children are skipped with their subtrees.
   */
  public static void readFields(XmlPullParser parser, Map fields)
      throws XmlPullParserException, IOException {
    // Example: with the parser on <user> at depth 1, a child <name>Ann</name> starts at depth 2
    // and is read. The loop ends at </user>, whose end tag reports depth 1 again.
    int depth = parser.getDepth();
    int event;
    while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
        && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
      if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1
          && fields.containsKey(parser.getName())) {
        // nextText leaves the parser on the child's end tag, so the loop resumes at the right
        // depth. A matching child that holds elements makes nextText throw.
        fields.put(parser.getName(), parser.nextText());
      }
    }
  }
}
