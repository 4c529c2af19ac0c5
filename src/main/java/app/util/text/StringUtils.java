/*
 * Small string helpers: plain concatenation, a parser position plus message appended to a caller's
 * builder whose whole contents are returned, and a builder seeded with a prefix for toString
 * methods.
 */
package app.util.text;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {
	public static String concat(String s1, String s2) {
		return s1 + s2;
	}

	public static String concatThree(String s1, String s2, String s3) {
		return s1 + s2 + s3;
	}

	public static String appendPosition(XmlPullParser m_parser, StringBuilder m_output, String m_message) {
		m_output.append(m_parser.getPositionDescription());
		m_output.append(m_message);
		return m_output.toString();
	}

	public static StringBuilder startBuilder(String s) {
		return new StringBuilder().append(s);
	}


}
