// Stand-in for the platform's output encoder: text made safe inside an HTML attribute value.
package com.adventnet.iam.xss;

public class IAMEncoder {

	/** Letters and digits stay, every other character becomes a numeric character reference. */
	public static String encodeHTMLAttribute(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length());
		text.codePoints().forEach(c -> {
			if (Character.isLetterOrDigit(c) && c < 128) {
				encoded.appendCodePoint(c);
			} else {
				encoded.append("&#x").append(Integer.toHexString(c)).append(';');
			}
		});
		return encoded.toString();
	}
}
