/*
 * Implements the text built-in functions of an expression engine as static FunctionHolder lambdas,
 * each annotated with its script names, argument count and argument types. Each lambda casts its
 * arguments to CharSequence and passes them to private char-by-char helpers for searching, case
 * folding, trimming, filtering and replacing. It then wraps a String result in a DelugeText, or
 * returns a shared DelugeBoolean or a DelugeNumber. Regex operations go through
 * PatternMatcherWrapper, built per call with a timeout capped by the remaining CPU time from
 * UsageHolder and a fixed iteration cap. Repeat and pad functions check size caps before building
 * strings, and the only shared values are the static constants.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;

import java.nio.charset.StandardCharsets;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.checkerframework.checker.regex.qual.Regex;

public class TextFunctions {

	
	/**
	 * Every member is static, so no instance is needed. Throwing here also blocks construction
	 * from inside the class, which a private constructor alone would not prevent.
	 */
	private TextFunctions() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Upper bound in milliseconds for one regex operation; the value actually used can be lower,
	 * see getEffectivePatternMatcherTimeout. It is boxed, and its toString() supplies the text for
	 * timeout errors.
	 */
	private static final Integer PATTERN_MATCHER_TIMEOUT = 1_000;
	/**
	 * Iteration cap passed to every PatternMatcherWrapper built in this class, together with the
	 * timeout. It is also reported in the timeout error arguments.
	 */
	private static final Integer PATTERN_MATCHER_ITERATIONS = 100_000;
	/**
	 * Largest count accepted by repeat. Counts of zero, below zero and one are handled by the
	 * caller before this limit is checked.
	 */
	private static final int MAX_REPEAT_COUNT = 100_000;
	/**
	 * Largest target length accepted by leftpad and rightpad. A target the text already meets
	 * returns early and never reaches this check.
	 */
	private static final int MAX_PAD_LENGTH = 100_000;

	/**
	 * Takes the smaller of the remaining CPU time reported by UsageHolder and the fixed 1,000 ms
	 * cap, so the timeout handed to a matcher never exceeds what is left. Example: 300 ms
	 * remaining gives 300; 5,000 ms remaining gives 1,000. It is read at each call, and a zero or
	 * negative remainder is passed on as is.
	 */
	private static int getEffectivePatternMatcherTimeout() {
		int remainingCPUTime = UsageHolder.getInstance().getRemainingCPUTimeInMillis();
		return StrictMath.min(remainingCPUTime, PATTERN_MATCHER_TIMEOUT);
	}

	/**
	 * Validates that the requested repeat count doesn't exceed the maximum allowed.
	 * 
	 * @param count The requested repeat count
	 * @param functionName The name of the calling function for error messages
	 * @throws BuiltInFunctionException if count exceeds MAX_REPEAT_COUNT
	 */
	private static void validateRepeatCount(int count, String functionName) {
		// The comparison is strict: a count of exactly 100,000 passes and 100,001 throws. Zero and
		// negative counts are not rejected here.
		if (count > MAX_REPEAT_COUNT) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.REPEAT_COUNT_EXCEEDED, 
				new String[] { functionName, String.valueOf(MAX_REPEAT_COUNT) });
		}
	}

	/**
	 * Validates that the requested pad length doesn't exceed the maximum allowed.
	 * 
	 * @param padLength The requested pad length
	 * @param functionName The name of the calling function for error messages
	 * @throws BuiltInFunctionException if padLength exceeds MAX_PAD_LENGTH
	 */
	private static void validatePadLength(int padLength, String functionName) {
		// Strict comparison, so a target length of exactly 100,000 is allowed. The error carries
		// the function name and the limit as text.
		if (padLength > MAX_PAD_LENGTH) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.PAD_LENGTH_EXCEEDED, 
				new String[] { functionName, String.valueOf(MAX_PAD_LENGTH) });
		}
	}

	/**
	 * CharSequence contains check using direct character comparison.
	 */
	private static boolean containsCharSequence(CharSequence source, CharSequence search) {
		// Tries every start position from 0 to sourceLen - searchLen. When the char at i is not
		// the first search char, it jumps ahead with findNextFirstChar, then compares the rest
		// with matchesRemainingChars. Example: source "banana", search "nan": maxStartIndex is 3,
		// i=0 ('b') jumps to 2, and chars 3 and 4 give "an", so the result is true.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		// An empty search text is contained in any source, including an empty one.
		if (searchLen == 0) {
			return true;
		}
		// Once the search is non-empty, this also covers an empty source and keeps maxStartIndex
		// non-negative.
		if (searchLen > sourceLen) {
			return false;
		}

		final char firstChar = search.charAt(0);
		final int maxStartIndex = sourceLen - searchLen;
		
		// After a jump, the loop's i++ runs only after the candidate has been checked, so no start
		// position is skipped.
		for (int i = 0; i <= maxStartIndex; i++) {
			if (source.charAt(i) != firstChar) {
				i = findNextFirstChar(source, firstChar, i + 1, maxStartIndex);
				// No candidate first char remains up to maxStartIndex, so nothing later can match.
				if (i == -1) {
					return false;
				}
			}
			if (matchesRemainingChars(source, search, i, searchLen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the next occurrence of the first character in the source string.
	 */
	private static int findNextFirstChar(CharSequence source, char firstChar, int start, int maxIndex) {
		// Linear scan for firstChar in [start, maxIndex], inclusive at both ends. It returns -1
		// when start is already past maxIndex.
		for (int i = start; i <= maxIndex; i++) {
			if (source.charAt(i) == firstChar) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks if the remaining characters match after the first character matches.
	 */
	private static boolean matchesRemainingChars(CharSequence source, CharSequence search, int sourceStart, int searchLen) {
		// Starts at k=1 because callers have already compared index 0. Callers bound sourceStart
		// by maxStartIndex, which keeps sourceStart + searchLen - 1 inside the source.
		for (int k = 1; k < searchLen; k++) {
			if (source.charAt(sourceStart + k) != search.charAt(k)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence case-insensitive contains check.
	 */
	private static boolean containsCharSequenceIgnoreCase(CharSequence source, CharSequence search) {
		// Same scan as containsCharSequence, but the first char is matched against both its
		// lowercase and uppercase forms, and the rest is compared after lowercasing each side.
		// Example: "Hello" with "LL": the candidates are 'l' and 'L', i jumps to 2, then source
		// 'l' matches lowercased 'L', so true.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (searchLen == 0) {
			return true;
		}
		if (searchLen > sourceLen) {
			return false;
		}

		// Both case forms are computed once, so each position costs two plain char comparisons
		// instead of a case conversion.
		final char firstCharLower = Character.toLowerCase(search.charAt(0));
		final char firstCharUpper = Character.toUpperCase(search.charAt(0));
		final int maxStartIndex = sourceLen - searchLen;
		
		for (int i = 0; i <= maxStartIndex; i++) {
			final char c = source.charAt(i);
			if (c != firstCharLower && c != firstCharUpper) {
				i = findNextFirstCharIgnoreCase(source, firstCharLower, firstCharUpper, i + 1, maxStartIndex);
				if (i == -1) {
					return false;
				}
			}
			if (matchesRemainingCharsIgnoreCase(source, search, i, searchLen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the next occurrence of the first character (case-insensitive) in the source string.
	 */
	private static int findNextFirstCharIgnoreCase(CharSequence source, char firstCharLower, char firstCharUpper, int start, int maxIndex) {
		// Inclusive bounds as in findNextFirstChar. A char counts as a candidate if it equals
		// either precomputed case form.
		for (int i = start; i <= maxIndex; i++) {
			final char c = source.charAt(i);
			if (c == firstCharLower || c == firstCharUpper) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Checks if the remaining characters match (case-insensitive) after the first character matches.
	 */
	private static boolean matchesRemainingCharsIgnoreCase(CharSequence source, CharSequence search, int sourceStart, int searchLen) {
		for (int k = 1; k < searchLen; k++) {
			// Both sides are lowercased one char at a time with Character.toLowerCase, so only
			// single-char case mappings count as equal.
			if (Character.toLowerCase(source.charAt(sourceStart + k)) != Character.toLowerCase(search.charAt(k))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence startsWith check using direct character comparison.
	 */
	private static boolean startsWithCharSequence(CharSequence source, CharSequence prefix) {
		// Compares the first prefixLen chars in order. An empty prefix matches any source, since
		// the loop body never runs.
		final int prefixLen = prefix.length();
		if (prefixLen > source.length()) {
			return false;
		}
		for (int i = 0; i < prefixLen; i++) {
			if (source.charAt(i) != prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence case-insensitive startsWith check.
	 */
	private static boolean startsWithCharSequenceIgnoreCase(CharSequence source, CharSequence prefix) {
		// Same as startsWithCharSequence with each pair lowercased first, so "HELLO" starts with
		// "he".
		final int prefixLen = prefix.length();
		if (prefixLen > source.length()) {
			return false;
		}
		for (int i = 0; i < prefixLen; i++) {
			if (Character.toLowerCase(source.charAt(i)) != Character.toLowerCase(prefix.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence endsWith check using direct character comparison.
	 */
	private static boolean endsWithCharSequence(CharSequence source, CharSequence suffix) {
		// Aligns the suffix with the tail at offset = sourceLen - suffixLen. Example: "report.csv"
		// and ".csv" give offset 10 - 4 = 6, and chars 6 to 9 are compared. An empty suffix gives
		// true.
		final int suffixLen = suffix.length();
		final int sourceLen = source.length();
		if (suffixLen > sourceLen) {
			return false;
		}
		final int offset = sourceLen - suffixLen;
		for (int i = 0; i < suffixLen; i++) {
			if (source.charAt(offset + i) != suffix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence case-insensitive endsWith check.
	 */
	private static boolean endsWithCharSequenceIgnoreCase(CharSequence source, CharSequence suffix) {
		// Same tail alignment with per-char lowercasing, so "FILE.TXT" ends with ".txt".
		final int suffixLen = suffix.length();
		final int sourceLen = source.length();
		if (suffixLen > sourceLen) {
			return false;
		}
		final int offset = sourceLen - suffixLen;
		for (int i = 0; i < suffixLen; i++) {
			if (Character.toLowerCase(source.charAt(offset + i)) != Character.toLowerCase(suffix.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence equalsIgnoreCase using direct character comparison.
	 */
	private static boolean equalsCharSequenceIgnoreCase(CharSequence a, CharSequence b) {
		// Lengths are compared first. The char-by-char comparison never changes length, so texts
		// of different lengths can never be equal. Two empty texts are equal.
		final int len = a.length();
		if (len != b.length()) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (Character.toLowerCase(a.charAt(i)) != Character.toLowerCase(b.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * CharSequence filter for alphanumeric characters.
	 */
	private static String filterAlphaNumeric(CharSequence source) {
		// Keeps only ASCII letters and digits; accented and other non-ASCII letters are dropped.
		// Example: "Héllo@123!" gives "Hllo123". Empty input gives "".
		StringBuilder sb = new StringBuilder();
		final int len = source.length();
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * CharSequence filter for alphabetic characters.
	 */
	private static String filterAlpha(CharSequence source) {
		// Keeps only ASCII A to Z and a to z. Example: "Room 42b" gives "Roomb".
		StringBuilder sb = new StringBuilder();
		final int len = source.length();
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * CharSequence filter for numeric characters.
	 */
	private static String filterNumeric(CharSequence source) {
		// Keeps only ASCII 0 to 9, so signs and decimal points are dropped. Example: "-12.5" gives
		// "125".
		StringBuilder sb = new StringBuilder();
		final int len = source.length();
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * CharSequence indexOf by searching directly in the CharSequence.
	 */
	private static int indexOfCharSequence(CharSequence source, CharSequence search) {
		// Same first-char jump scan as containsCharSequence, but returns the start index of the
		// first match. Empty search gives 0; a search longer than the source gives -1. Example:
		// "Hello World" with "o" stops at 4.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (searchLen == 0) {
			return 0;
		}
		if (searchLen > sourceLen) {
			return -1;
		}

		final char firstChar = search.charAt(0);
		final int maxStartIndex = sourceLen - searchLen;
		
		for (int i = 0; i <= maxStartIndex; i++) {
			if (source.charAt(i) != firstChar) {
				i = findNextFirstChar(source, firstChar, i + 1, maxStartIndex);
				if (i == -1) {
					return -1;
				}
			}
			if (matchesRemainingChars(source, search, i, searchLen)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * CharSequence indexOf with fromIndex.
	 */
	private static int indexOfCharSequence(CharSequence source, CharSequence search, int fromIndex) {
		// Searches from fromIndex, treating a negative value as 0. An empty search returns
		// fromIndex clamped to the length, so "abc" with "" from 10 gives 3. Example: "Hello
		// World", "o", 5: index 5 is ' ', the jump lands on 7, and 7 is returned.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (searchLen == 0) {
			return Math.min(fromIndex, sourceLen);
		}
		// Rejects a start at or past the end, and a tail too short to hold the search. This also
		// keeps the loop below within maxStartIndex.
		if (fromIndex >= sourceLen || searchLen > (sourceLen - fromIndex)) {
			return -1;
		}

		final char firstChar = search.charAt(0);
		final int maxStartIndex = sourceLen - searchLen;
		
		for (int i = fromIndex; i <= maxStartIndex; i++) {
			if (source.charAt(i) != firstChar) {
				i = findNextFirstChar(source, firstChar, i + 1, maxStartIndex);
				if (i == -1) {
					return -1;
				}
			}
			if (matchesRemainingChars(source, search, i, searchLen)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * CharSequence case-insensitive indexOf.
	 */
	private static int indexOfCharSequenceIgnoreCase(CharSequence source, CharSequence search) {
		// Case-insensitive form of indexOfCharSequence. Example: "Hello WORLD" with "world": the
		// candidates are 'w' and 'W', the jump lands on 6, and "ORLD" lowercased matches "orld",
		// so 6 is returned.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (searchLen == 0) {
			return 0;
		}
		if (searchLen > sourceLen) {
			return -1;
		}

		final char firstCharLower = Character.toLowerCase(search.charAt(0));
		final char firstCharUpper = Character.toUpperCase(search.charAt(0));
		final int maxStartIndex = sourceLen - searchLen;
		
		for (int i = 0; i <= maxStartIndex; i++) {
			final char c = source.charAt(i);
			if (c != firstCharLower && c != firstCharUpper) {
				i = findNextFirstCharIgnoreCase(source, firstCharLower, firstCharUpper, i + 1, maxStartIndex);
				if (i == -1) {
					return -1;
				}
			}
			if (matchesRemainingCharsIgnoreCase(source, search, i, searchLen)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * CharSequence lastIndexOf.
	 */
	private static int lastIndexOfCharSequence(CharSequence source, CharSequence search) {
		// Walks start positions backwards from sourceLen - searchLen, so the first full match
		// found is the last one. An empty search returns sourceLen. Example: "Hello World" with
		// "o" starts at 10 and stops at 7.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (searchLen == 0) {
			return sourceLen;
		}
		if (searchLen > sourceLen) {
			return -1;
		}

		final char firstChar = search.charAt(0);
		final int maxStartIndex = sourceLen - searchLen;
		
		for (int i = maxStartIndex; i >= 0; i--) {
			if (source.charAt(i) == firstChar) {
				int j = 1;
				// j counts matched chars from the candidate; reaching searchLen means a full match
				// starts at i.
				while (j < searchLen && source.charAt(i + j) == search.charAt(j)) {
					j++;
				}
				if (j == searchLen) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * CharSequence count occurrences.
	 */
	private static int countOccurrencesCharSequence(CharSequence source, CharSequence search) {
		// Advances only one char past each match start, so overlapping matches are counted.
		// Example: "aaaa" with "aa" finds starts 0, 1 and 2 and returns 3; "banana" with "a" also
		// gives 3.
		int count = 0;
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		// Without this guard, an empty search would make indexOfCharSequence return a non-negative
		// index on every pass. Once fromIndex passes the end it keeps returning the length, and
		// the loop would never end.
		if (searchLen == 0 || searchLen > sourceLen) {
			return 0;
		}

		int fromIndex = 0;
		while ((fromIndex = indexOfCharSequence(source, search, fromIndex)) >= 0) {
			count++;
			fromIndex++;
		}
		return count;
	}

	/**
	 * CharSequence remove all occurrences.
	 */
	private static String removeCharSequence(CharSequence source, CharSequence remove) {
		// Removes non-overlapping matches left to right, resuming the search right after each
		// removed match. Example: "aaa" minus "aa" removes chars 0 and 1, resumes at 2 and leaves
		// "a"; "Hello World" minus "o" gives "Hell Wrld".
		final int sourceLen = source.length();
		final int removeLen = remove.length();
		
		if (removeLen == 0 || removeLen > sourceLen) {
			return source.toString();
		}
		
		// The first lookup lets a text with no match return without allocating a builder.
		int idx = indexOfCharSequence(source, remove);
		if (idx == -1) {
			return source.toString();
		}
		
		// The capacity is only a starting size; the builder grows when more matches are kept out
		// than this estimate allows.
		StringBuilder sb = new StringBuilder(sourceLen - removeLen);
		int start = 0;
		while (idx != -1) {
			sb.append(source, start, idx);
			start = idx + removeLen;
			idx = indexOfCharSequence(source, remove, start);
		}
		sb.append(source, start, sourceLen);
		return sb.toString();
	}

	/**
	 * CharSequence remove first occurrence.
	 */
	private static String removeFirstOccurrenceCharSequence(CharSequence source, CharSequence remove) {
		// Copies the text before and after the first match. Example: "banana" minus "a" finds
		// index 1 and gives "b" + "nana". An empty remove text matches at 0 and leaves the content
		// unchanged.
		int idx = indexOfCharSequence(source, remove);
		if (idx == -1) {
			return source.toString();
		}
		
		final int sourceLen = source.length();
		final int removeLen = remove.length();
		StringBuilder sb = new StringBuilder(sourceLen - removeLen);
		sb.append(source, 0, idx);
		sb.append(source, idx + removeLen, sourceLen);
		return sb.toString();
	}

	/**
	 * CharSequence remove last occurrence.
	 */
	private static String removeLastOccurrenceCharSequence(CharSequence source, CharSequence remove) {
		// Same splice around the last match. Example: "banana" minus "a" finds index 5 and gives
		// "banan". An empty remove text matches at sourceLen, so the copy is unchanged.
		int idx = lastIndexOfCharSequence(source, remove);
		if (idx == -1) {
			return source.toString();
		}
		
		final int sourceLen = source.length();
		final int removeLen = remove.length();
		StringBuilder sb = new StringBuilder(sourceLen - removeLen);
		sb.append(source, 0, idx);
		sb.append(source, idx + removeLen, sourceLen);
		return sb.toString();
	}

	/**
	 * CharSequence getPrefix.
	 */
	private static String getPrefixCharSequence(CharSequence source, CharSequence search) {
		// Returns the text before the first match. No match and a match at index 0 both give "",
		// so callers cannot tell them apart. An empty search matches at 0 and also gives "".
		// Example: "Hello World" with " " finds 5 and gives "Hello".
		int idx = indexOfCharSequence(source, search);
		if (idx == -1) {
			return "";
		}
		if (idx == 0) {
			return "";
		}
		return source.subSequence(0, idx).toString();
	}

	/**
	 * CharSequence getPrefix ignoring case.
	 */
	private static String getPrefixCharSequenceIgnoreCase(CharSequence source, CharSequence search) {
		// Case-insensitive form. Example: "Hello WORLD" with "world" finds 6 and gives "Hello "
		// with its trailing space.
		int idx = indexOfCharSequenceIgnoreCase(source, search);
		if (idx == -1) {
			return "";
		}
		if (idx == 0) {
			return "";
		}
		return source.subSequence(0, idx).toString();
	}

	/**
	 * CharSequence getSuffix.
	 */
	private static String getSuffixCharSequence(CharSequence source, CharSequence search) {
		// Returns the text after the end of the first match, starting at idx + search length.
		// Example: "Hello World" with " " finds 5, starts at 6 and gives "World". An empty search
		// matches at 0 and returns the whole source; a match that ends the source gives "".
		int idx = indexOfCharSequence(source, search);
		if (idx == -1) {
			return "";
		}
		int start = idx + search.length();
		if (start >= source.length()) {
			return "";
		}
		return source.subSequence(start, source.length()).toString();
	}

	/**
	 * CharSequence getSuffix ignoring case.
	 */
	private static String getSuffixCharSequenceIgnoreCase(CharSequence source, CharSequence search) {
		// The matched span has exactly search.length() chars, because the case-insensitive
		// comparison pairs one char with one char. Example: "Hello WORLD" with "hello " finds 0,
		// starts at 6 and gives "WORLD".
		int idx = indexOfCharSequenceIgnoreCase(source, search);
		if (idx == -1) {
			return "";
		}
		int start = idx + search.length();
		if (start >= source.length()) {
			return "";
		}
		return source.subSequence(start, source.length()).toString();
	}

	/**
	 * CharSequence replaceAll.
	 */
	private static String replaceAllCharSequence(CharSequence source, CharSequence search, CharSequence replacement) {
		// Replaces non-overlapping matches left to right. The search resumes in the source after
		// each match, so the inserted replacement is never rescanned. Example: "aa" with "a"
		// replaced by "aa" gives "aaaa". An empty search returns the source content unchanged.
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (searchLen == 0) {
			return source.toString();
		}
		
		int idx = indexOfCharSequence(source, search);
		if (idx == -1) {
			return source.toString();
		}
		
		final int replacementLen = replacement.length();
		// The initial capacity allows room for four replacements. Example: source 11, search 1,
		// replacement 3 gives 11 + 2*4 = 19. The max with 0 prevents a negative capacity, as in
		// source 3, search 3, replacement 0, where 3 - 12 = -9 is raised to 0.
		StringBuilder sb = new StringBuilder(Math.max(0, sourceLen + (replacementLen - searchLen) * 4));
		int start = 0;
		while (idx != -1) {
			sb.append(source, start, idx);
			sb.append(replacement);
			start = idx + searchLen;
			idx = indexOfCharSequence(source, search, start);
		}
		sb.append(source, start, sourceLen);
		return sb.toString();
	}

	/**
	 * CharSequence replaceFirst.
	 */
	private static String replaceFirstCharSequence(CharSequence source, CharSequence search, CharSequence replacement) {
		// Splices the replacement in place of the first match, with a capacity equal to the exact
		// result length. An empty search matches at 0, so the replacement is prepended: "abc" with
		// "" and "X" gives "Xabc".
		int idx = indexOfCharSequence(source, search);
		if (idx == -1) {
			return source.toString();
		}
		
		final int sourceLen = source.length();
		final int searchLen = search.length();
		final int replacementLen = replacement.length();
		
		StringBuilder sb = new StringBuilder(sourceLen - searchLen + replacementLen);
		sb.append(source, 0, idx);
		sb.append(replacement);
		sb.append(source, idx + searchLen, sourceLen);
		return sb.toString();
	}

	/**
	 * CharSequence replaceFirst ignoring case.
	 */
	private static String replaceFirstCharSequenceIgnoreCase(CharSequence source, CharSequence search, CharSequence replacement) {
		// Case-insensitive first replacement. Example: "Hello HELLO" with "hello" and "Hi" matches
		// at 0 and gives "Hi HELLO". An empty search also prepends the replacement.
		int idx = indexOfCharSequenceIgnoreCase(source, search);
		if (idx == -1) {
			return source.toString();
		}
		
		final int sourceLen = source.length();
		final int searchLen = search.length();
		final int replacementLen = replacement.length();
		
		StringBuilder sb = new StringBuilder(sourceLen - searchLen + replacementLen);
		sb.append(source, 0, idx);
		sb.append(replacement);
		sb.append(source, idx + searchLen, sourceLen);
		return sb.toString();
	}

	/**
	 * CharSequence replaceAll ignoring case.
	 */
	private static String replaceAllCharSequenceIgnoreCase(CharSequence source, CharSequence search, CharSequence replacement) {
		// The first match comes from indexOfCharSequenceIgnoreCase. Each later one comes from
		// findNextIgnoreCaseMatch, starting at the end of the previous match. Example: "Hello
		// HELLO" with "hello" and "Hi" gives "Hi Hi".
		final int sourceLen = source.length();
		final int searchLen = search.length();
		
		if (searchLen == 0) {
			return source.toString();
		}
		
		int idx = indexOfCharSequenceIgnoreCase(source, search);
		if (idx == -1) {
			return source.toString();
		}
		
		final int replacementLen = replacement.length();
		StringBuilder sb = new StringBuilder(Math.max(0, sourceLen + (replacementLen - searchLen) * 4));
		int start = 0;
		while (idx != -1) {
			sb.append(source, start, idx);
			sb.append(replacement);
			start = idx + searchLen;
			idx = findNextIgnoreCaseMatch(source, search, start, sourceLen, searchLen);
		}
		sb.append(source, start, sourceLen);
		return sb.toString();
	}

	/**
	 * Finds the next case-insensitive match starting from the given position.
	 */
	private static int findNextIgnoreCaseMatch(CharSequence source, CharSequence search, int start, int sourceLen, int searchLen) {
		// Checks each start from start to maxStartIndex. A position matches only if its char
		// equals either case form of the first search char and the rest matches after lowercasing.
		// The search must be non-empty, since charAt(0) is read.
		final int remainingLen = sourceLen - start;
		// Returns early when the tail after start is too short for the search. Example: source
		// length 11, start 9 and search length 5 leave only 2 chars.
		if (remainingLen < searchLen) {
			return -1;
		}
		
		final char firstCharLower = Character.toLowerCase(search.charAt(0));
		final char firstCharUpper = Character.toUpperCase(search.charAt(0));
		final int maxStartIndex = sourceLen - searchLen;
		
		for (int i = start; i <= maxStartIndex; i++) {
			final char c = source.charAt(i);
			if ((c == firstCharLower || c == firstCharUpper) && matchesRemainingCharsIgnoreCase(source, search, i, searchLen)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * CharSequence toLowerCase.
	 */
	private static String toLowerCaseCharSequence(CharSequence source) {
		final int len = source.length();
		boolean hasUppercase = false;
		// The result is only rebuilt when a char with a different lowercase form is found.
		// Otherwise the source text is returned as is.
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if (Character.toLowerCase(c) != c) {
				hasUppercase = true;
				break;
			}
		}
		if (!hasUppercase) {
			return source.toString();
		}
		
		// Each char is mapped on its own, so the result always has the same length as the source.
		// Example: "Hello" has 'H' found in the first scan and becomes "hello".
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(Character.toLowerCase(source.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * CharSequence toUpperCase.
	 */
	private static String toUpperCaseCharSequence(CharSequence source) {
		final int len = source.length();
		boolean hasLowercase = false;
		// The result is only rebuilt when a char with a different uppercase form is found.
		// Otherwise the source text is returned as is.
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if (Character.toUpperCase(c) != c) {
				hasLowercase = true;
				break;
			}
		}
		if (!hasLowercase) {
			return source.toString();
		}
		
		// Same per-char mapping as the lowercase helper, with the same length. Example: "Hello"
		// becomes "HELLO".
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(Character.toUpperCase(source.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * CharSequence trim.
	 */
	private static String trimCharSequence(CharSequence source) {
		// Strips leading and trailing chars whose code is at most 32, that is the space and
		// control chars, the same test String.trim uses. Unlike ltrim and rtrim, it leaves other
		// Unicode whitespace such as U+2003 in place.
		final int len = source.length();
		int start = 0;
		int end = len;
		
		while (start < end && source.charAt(start) <= ' ') {
			start++;
		}
		// For an all-blank text, the first loop already reaches end, so this loop does nothing and
		// start equals end.
		while (end > start && source.charAt(end - 1) <= ' ') {
			end--;
		}
		
		if (start == 0 && end == len) {
			return source.toString();
		}
		if (start == end) {
			return "";
		}
		return source.subSequence(start, end).toString();
	}

	/**
	 * CharSequence ltrim.
	 */
	private static String ltrimCharSequence(CharSequence source) {
		// Uses Character.isWhitespace, so spaces, tabs, newlines and Unicode space separators are
		// removed, while control chars that are not whitespace stay. Example: "  \tx " gives "x ".
		final int len = source.length();
		int start = 0;
		
		while (start < len && Character.isWhitespace(source.charAt(start))) {
			start++;
		}
		
		if (start == 0) {
			return source.toString();
		}
		if (start == len) {
			return "";
		}
		return source.subSequence(start, len).toString();
	}

	/**
	 * CharSequence rtrim.
	 */
	private static String rtrimCharSequence(CharSequence source) {
		// Same whitespace test applied from the end. Example: " x \n" gives " x". An
		// all-whitespace text gives "".
		final int len = source.length();
		int end = len;
		
		while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
			end--;
		}
		
		if (end == len) {
			return source.toString();
		}
		if (end == 0) {
			return "";
		}
		return source.subSequence(0, end).toString();
	}

	/**
	 * CharSequence reverse.
	 */
	private static String reverseCharSequence(CharSequence source) {
		// Copies chars from last to first, one UTF-16 char at a time. Lengths 0 and 1 are returned
		// as they are. Example: "abc" gives "cba".
		final int len = source.length();
		if (len <= 1) {
			return source.toString();
		}
		
		StringBuilder sb = new StringBuilder(len);
		for (int i = len - 1; i >= 0; i--) {
			sb.append(source.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * CharSequence repeat.
	 */
	private static String repeatCharSequence(CharSequence source, int count) {
		// A count of zero or less, or an empty source, gives "". For a count of 2 or more it
		// delegates to String.repeat. REPEAT validates the count and the total size before calling
		// this.
		final int len = source.length();
		if (count <= 0 || len == 0) {
			return "";
		}
		
		if (count == 1) {
			return source.toString();
		}
		
		return source.toString().repeat(count);
	}

	/**
	 * CharSequence remove all alpha characters.
	 */
	private static String removeAlphaCharSequence(CharSequence source) {
		// The first pass only checks whether any ASCII letter exists, so text without letters is
		// returned without a builder. Example: "Hello123" gives "123".
		final int len = source.length();
		
		boolean hasAlpha = false;
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				hasAlpha = true;
				break;
			}
		}
		if (!hasAlpha) {
			return source.toString();
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * CharSequence remove all alphanumeric characters.
	 */
	private static String removeAlphaNumericCharSequence(CharSequence source) {
		// Same two-pass shape using isAlphaNumeric. Example: "Hello@123!" gives "@!".
		final int len = source.length();
		
		boolean hasAlphaNum = false;
		for (int i = 0; i < len; i++) {
			if (isAlphaNumeric(source.charAt(i))) {
				hasAlphaNum = true;
				break;
			}
		}
		if (!hasAlphaNum) {
			return source.toString();
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if (!isAlphaNumeric(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * ASCII-only test used by removeAlphaNumericCharSequence; filterAlphaNumeric repeats the same
	 * condition inline.
	 */
	private static boolean isAlphaNumeric(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	/**
	 * CharSequence remove all numeric characters.
	 */
	private static String removeNumericCharSequence(CharSequence source) {
		// Drops only ASCII digits; digits from other scripts remain. Example: "Hello123" gives
		// "Hello".
		final int len = source.length();
		
		boolean hasNumeric = false;
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if (c >= '0' && c <= '9') {
				hasNumeric = true;
				break;
			}
		}
		if (!hasNumeric) {
			return source.toString();
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			final char c = source.charAt(i);
			if (!(c >= '0' && c <= '9')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Both arguments are cast straight to CharSequence; the declared argument types are
	 * DelugeText. An empty search text returns TRUE.
	 */
	@FunctionHolderAnnotation(name = "", names = "contains", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.contains", exampleI18n = "com.zoho.deluge.example.text.contains")
	public static final FunctionHolder CONTAINS = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		return containsCharSequence(sourceSeq, searchSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * Example: "Hello".containsIgnoreCase("LL") returns TRUE. The result is one of the two shared
	 * DelugeBoolean constants.
	 */
	@FunctionHolderAnnotation(name = "", names = "containsIgnoreCase", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.containsIgnoreCase", exampleI18n = "com.zoho.deluge.example.text.containsIgnoreCase")
	public static final FunctionHolder CONTAINS_IGNORE_CASE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		return containsCharSequenceIgnoreCase(sourceSeq, searchSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * Accepts text or a collection as the receiver and any object as the value. For text, it
	 * returns the negation of containsCharSequence; for a collection, the negation of
	 * cContainsvalue.
	 */
	@FunctionHolderAnnotation(name = "", names = "notContains", argumentCount = 2, argument1 = {DelugeText.class, DelugeCollection.class}, argument2 = DelugeObject.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.notContains", exampleI18n = "com.zoho.deluge.example.text.notContains")
	public static final FunctionHolder NOT_CONTAINS = (ee, arguments) -> {
		if (arguments[0] instanceof DelugeText) {
			// A NULL value is rejected only for a text receiver; the collection branch passes NULL
			// on to cContainsvalue.
			if (arguments[1] == DelugeObject.NULL) {
				throw new FunctionException(FunctionException.Type.NULL_ARGUMENT_NOT_ALLOWED, new Object[] { "notContains" });
			}
			
			// Use CharSequence-based contains
			CharSequence sourceText = (CharSequence) arguments[0];
			// A value that is not text is searched for using the text returned by its
			// getTextValue().
			CharSequence searchSeq = arguments[1] instanceof DelugeText ? (CharSequence) arguments[1] : arguments[1].getTextValue();
			
			return containsCharSequence(sourceText, searchSeq) ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
		}
		else
			return ((DelugeCollection) arguments[0]).cContainsvalue(arguments[1]) ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
	};

	/**
	 * An empty prefix returns TRUE; a prefix longer than the text returns FALSE.
	 */
	@FunctionHolderAnnotation(name = "", names = "startsWith", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.startsWith", exampleI18n = "com.zoho.deluge.example.text.startsWith")
	public static final FunctionHolder STARTS_WITH = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence prefixSeq = (CharSequence) arguments[1];
		return startsWithCharSequence(sourceSeq, prefixSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * Example: "HELLO".startsWithIgnoreCase("he") returns TRUE.
	 */
	@FunctionHolderAnnotation(name = "", names = "startsWithIgnoreCase", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.startsWithIgnoreCase", exampleI18n = "com.zoho.deluge.example.text.startsWithIgnoreCase")
	public static final FunctionHolder STARTS_WITH_IGNORE_CASE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence prefixSeq = (CharSequence) arguments[1];
		return startsWithCharSequenceIgnoreCase(sourceSeq, prefixSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * An empty suffix returns TRUE, as in the helper.
	 */
	@FunctionHolderAnnotation(name = "", names = "endsWith", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.endsWith", exampleI18n = "com.zoho.deluge.example.text.endsWith")
	public static final FunctionHolder ENDS_WITH = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence suffixSeq = (CharSequence) arguments[1];
		return endsWithCharSequence(sourceSeq, suffixSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * Example: "FILE.TXT".endsWithIgnoreCase(".txt") returns TRUE.
	 */
	@FunctionHolderAnnotation(name = "", names = "endsWithIgnoreCase", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.endsWithIgnoreCase", exampleI18n = "com.zoho.deluge.example.text.endsWithIgnoreCase")
	public static final FunctionHolder ENDS_WITH_IGNORE_CASE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence suffixSeq = (CharSequence) arguments[1];
		return endsWithCharSequenceIgnoreCase(sourceSeq, suffixSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * Texts of different length are never equal here, because lengths are compared before any
	 * chars.
	 */
	@FunctionHolderAnnotation(name = "", names = "equalsIgnoreCase", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.equalsIgnoreCase", exampleI18n = "com.zoho.deluge.example.text.equalsIgnoreCase")
	public static final FunctionHolder EQUALS_IGNORE_CASE = (ee, arguments) -> {
		CharSequence lhsSeq = (CharSequence) arguments[0];
		CharSequence rhsSeq = (CharSequence) arguments[1];
		return equalsCharSequenceIgnoreCase(lhsSeq, rhsSeq) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	};

	/**
	 * Tests the text against the pattern through a PatternMatcherWrapper built for this call. A
	 * bad pattern becomes INVALID_REGULAR_EXPRESSION carrying the pattern; an IAMSecurityException
	 * becomes REGULAR_EXPRESSION_TIMEOUT.
	 */
	@FunctionHolderAnnotation(name = "", names = "matches", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.text.matches", exampleI18n = "com.zoho.deluge.example.text.matches", errorsI18n = "com.zoho.deluge.errors.text.matches")
	public static final FunctionHolder MATCHES = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		CharSequence regexSeq = (CharSequence) arguments[1];
		String text = textSeq.toString();
		@Regex
		String regex = regexSeq.toString();
		
		try {
			// The timeout is read at call time, so a run that is nearly out of CPU time gets a
			// shorter regex budget.
			int effectiveTimeout = getEffectivePatternMatcherTimeout();
			PatternMatcherWrapper matcherWrapper = new PatternMatcherWrapper(regex, effectiveTimeout, PATTERN_MATCHER_ITERATIONS);
			return matcherWrapper.matches(text) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		} catch (PatternSyntaxException ex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_REGULAR_EXPRESSION, new String[] { regex });
		} catch (IAMSecurityException ex) {
			// The error arguments report the fixed constants, not the effective timeout computed
			// for this call.
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.REGULAR_EXPRESSION_TIMEOUT, new String[] { PATTERN_MATCHER_TIMEOUT.toString(), PATTERN_MATCHER_ITERATIONS.toString() });
		}
	};

	/**
	 * Empty text returns the shared DelugeText.EMPTY without running the filter. Example: "Room
	 * 42b" gives "Roomb".
	 */
	@FunctionHolderAnnotation(name = "", names = "getAlpha", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.getAlpha", exampleI18n = "com.zoho.deluge.example.text.getAlpha")
	public static final FunctionHolder GET_ALPHA = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(filterAlpha(textSeq));
	};

	/**
	 * Empty text returns DelugeText.EMPTY; otherwise only ASCII letters and digits are kept.
	 */
	@FunctionHolderAnnotation(name = "", names = "getAlphaNumeric", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Returns only the alphanumeric characters from the text", exampleI18n = "\"Hello@123!\".getAlphaNumeric() // returns \"Hello123\"")
	public static final FunctionHolder GET_ALPHA_NUMERIC = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(filterAlphaNumeric(textSeq));
	};

	/**
	 * Empty text returns DelugeText.EMPTY; otherwise only ASCII digits are kept, so "Phone:
	 * 123-456" gives "123456".
	 */
	@FunctionHolderAnnotation(name = "", names = "getNumeric", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Returns only the numeric characters from the text", exampleI18n = "\"Phone: 123-456\".getNumeric() // returns \"123456\"")
	public static final FunctionHolder GET_NUMERIC = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(filterNumeric(textSeq));
	};

	/**
	 * The two early returns mirror the guards inside countOccurrencesCharSequence. Overlapping
	 * matches count: "aaaa" with "aa" gives 3.
	 */
	@FunctionHolderAnnotation(name = "", names = "getOccurenceCount", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "Returns the number of times a substring appears in the text", exampleI18n = "\"banana\".getOccurenceCount(\"a\") // returns 3")
	public static final FunctionHolder GET_OCCURRENCE_COUNT = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		
		if (searchSeq.length() == 0) {
			return DelugeNumber.getValueFromJavaObject(0);
		}
		if (searchSeq.length() > sourceSeq.length()) {
			return DelugeNumber.getValueFromJavaObject(0);
		}
		
		int count = countOccurrencesCharSequence(sourceSeq, searchSeq);
		return DelugeNumber.getValueFromJavaObject(count);
	};

	/**
	 * An empty result maps to the shared DelugeText.EMPTY, whether it came from no match or from a
	 * match at index 0. Example: "Hello World" with " " gives "Hello".
	 */
	@FunctionHolderAnnotation(name = "", names = "getPrefix", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Returns the portion of text before the first occurrence of the specified substring", exampleI18n = "\"Hello World\".getPrefix(\" \") // returns \"Hello\"")
	public static final FunctionHolder GET_PREFIX = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = getPrefixCharSequence(sourceSeq, searchSeq);
		return result.isEmpty() ? DelugeText.EMPTY : new DelugeText(result);
	};

	/**
	 * An empty source returns EMPTY before searching; otherwise the text before the first
	 * case-insensitive match is returned.
	 */
	@FunctionHolderAnnotation(name = "", names = "getPrefixIgnoreCase", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Returns the portion of text before the first occurrence of the substring, ignoring case", exampleI18n = "\"Hello WORLD\".getPrefixIgnoreCase(\"world\") // returns \"Hello \"")
	public static final FunctionHolder GET_PREFIX_IGNORE_CASE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = getPrefixCharSequenceIgnoreCase(sourceSeq, searchSeq);
		return result.isEmpty() ? DelugeText.EMPTY : new DelugeText(result);
	};

	/**
	 * An empty search matches at 0, so the whole source comes back. A match ending the source
	 * gives EMPTY.
	 */
	@FunctionHolderAnnotation(name = "", names = "getSuffix", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Returns the portion of text after the first occurrence of the specified substring", exampleI18n = "\"Hello World\".getSuffix(\" \") // returns \"World\"")
	public static final FunctionHolder GET_SUFFIX = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = getSuffixCharSequence(sourceSeq, searchSeq);
		return result.isEmpty() ? DelugeText.EMPTY : new DelugeText(result);
	};

	/**
	 * Example: "Hello WORLD" with "hello " gives "WORLD"; no match gives EMPTY.
	 */
	@FunctionHolderAnnotation(name = "", names = "getSuffixIgnoreCase", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Returns the portion of text after the first occurrence of the substring, ignoring case", exampleI18n = "\"Hello WORLD\".getSuffixIgnoreCase(\"hello \") // returns \"WORLD\"")
	public static final FunctionHolder GET_SUFFIX_IGNORE_CASES = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = getSuffixCharSequenceIgnoreCase(sourceSeq, searchSeq);
		return result.isEmpty() ? DelugeText.EMPTY : new DelugeText(result);
	};

	/**
	 * The receiver may be text or a collection. For text, a NULL value throws, a non-text value is
	 * searched for by its getTextValue(), and the result is the first start index or -1. For a
	 * collection, cIndexOf supplies the index.
	 */
	@FunctionHolderAnnotation(name = "", names = "indexOf", argumentCount = 2, argument1 = {DelugeText.class, DelugeCollection.class}, argument2 = DelugeObject.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "Returns the index of the first occurrence of the specified substring", exampleI18n = "\"Hello World\".indexOf(\"o\") // returns 4")
	public static final FunctionHolder INDEX_OF = (ee, arguments) -> {
		if (arguments[0] instanceof DelugeText) {
			if (arguments[1] == DelugeObject.NULL) {
				throw new FunctionException(FunctionException.Type.NULL_ARGUMENT_NOT_ALLOWED, new Object[] { "indexOf" });
			}
			
			CharSequence sourceText = (CharSequence) arguments[0];
			CharSequence searchSeq = arguments[1] instanceof DelugeText ? (CharSequence) arguments[1] : arguments[1].getTextValue();
			
			int index = indexOfCharSequence(sourceText, searchSeq);
			return DelugeNumber.getValueFromJavaObject(index);
		}
		else {
			int index = ((DelugeCollection) arguments[0]).cIndexOf(arguments[1]);
			return DelugeNumber.getValueFromJavaObject(index);
		}
	};

	/**
	 * The position is read with getIntegerValue. A negative position acts as 0, and a position at
	 * or past the end gives -1 for a non-empty search. Example: "Hello World", "o", 5 gives 7.
	 */
	@FunctionHolderAnnotation(name = "", names = "indexOf", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "Returns the index of the first occurrence of the substring starting from the specified position", exampleI18n = "\"Hello World\".indexOf(\"o\", 5) // returns 7")
	public static final FunctionHolder INDEX_OF_AFTER_POSITION = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		int position = ((DelugeNumber) arguments[2]).getIntegerValue();
		
		int index = indexOfCharSequence(sourceSeq, searchSeq, position);
		return DelugeNumber.getValueFromJavaObject(index);
	};

	/**
	 * Same receiver and NULL rules as indexOf, but the search runs backwards. An empty search
	 * returns the text length. Example: "Hello World" with "o" gives 7.
	 */
	@FunctionHolderAnnotation(name = "", names = "lastIndexOf", argumentCount = 2, argument1 = {DelugeText.class, DelugeCollection.class}, argument2 = DelugeObject.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "Returns the index of the last occurrence of the specified substring", exampleI18n = "\"Hello World\".lastIndexOf(\"o\") // returns 7")
	public static final FunctionHolder LAST_INDEX_OF = (ee, arguments) -> {
		if (arguments[0] instanceof DelugeText) {
			if (arguments[1] == DelugeObject.NULL) {
				throw new FunctionException(FunctionException.Type.NULL_ARGUMENT_NOT_ALLOWED, new Object[] { "lastIndexOf" });
			}
			
			CharSequence sourceText = (CharSequence) arguments[0];
			CharSequence searchSeq = arguments[1] instanceof DelugeText ? (CharSequence) arguments[1] : arguments[1].getTextValue();
			
			int index = lastIndexOfCharSequence(sourceText, searchSeq);
			return DelugeNumber.getValueFromJavaObject(index);
		}
		else {
			int index = ((DelugeCollection) arguments[0]).cLastIndexOf(arguments[1]);
			return DelugeNumber.getValueFromJavaObject(index);
		}
	};

	/**
	 * An empty receiver gives EMPTY. An empty remove text returns the receiver object itself when
	 * it is a DelugeText, without copying. Otherwise all non-overlapping matches are removed.
	 */
	@FunctionHolderAnnotation(name = "", names = "remove", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Removes all occurrences of the specified substring from the text", exampleI18n = "\"Hello World\".remove(\"o\") // returns \"Hell Wrld\"")
	public static final FunctionHolder REMOVE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence removeSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		if (removeSeq.length() == 0) {
			// A new DelugeText is built only when the receiver is some other CharSequence.
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(sourceSeq.toString());
		}
		
		String result = removeCharSequence(sourceSeq, removeSeq);
		return new DelugeText(result);
	};

	/**
	 * Example: "Hello123" gives "123"; text without ASCII letters keeps its content.
	 */
	@FunctionHolderAnnotation(name = "", names = "removeAllAlpha", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Removes all alphabetic characters from the text", exampleI18n = "\"Hello123\".removeAllAlpha() // returns \"123\"")
	public static final FunctionHolder REMOVE_ALL_ALPHA = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(removeAlphaCharSequence(textSeq));
	};

	/**
	 * Example: "Hello@123!" gives "@!".
	 */
	@FunctionHolderAnnotation(name = "", names = "removeAllAlphaNumeric", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Removes all alphanumeric characters from the text", exampleI18n = "\"Hello@123!\".removeAllAlphaNumeric() // returns \"@!\"")
	public static final FunctionHolder REMOVE_ALL_ALPHA_NUMERIC = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(removeAlphaNumericCharSequence(textSeq));
	};

	/**
	 * Example: "Hello123" gives "Hello".
	 */
	@FunctionHolderAnnotation(name = "", names = "removeAllNumeric", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Removes all numeric characters from the text", exampleI18n = "\"Hello123\".removeAllNumeric() // returns \"Hello\"")
	public static final FunctionHolder REMOVE_ALL_NUMERIC = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(removeNumericCharSequence(textSeq));
	};

	/**
	 * Same empty-input rules as remove. Example: "banana" gives "bnana".
	 */
	@FunctionHolderAnnotation(name = "", names = "removeFirstOccurence", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Removes the first occurrence of the specified substring", exampleI18n = "\"banana\".removeFirstOccurence(\"a\") // returns \"bnana\"")
	public static final FunctionHolder REMOVE_FIRST_OCCURENCE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence removeSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		if (removeSeq.length() == 0) {
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(sourceSeq.toString());
		}
		
		String result = removeFirstOccurrenceCharSequence(sourceSeq, removeSeq);
		return new DelugeText(result);
	};

	/**
	 * Same empty-input rules as remove, with the last match removed. Example: "banana" gives
	 * "banan".
	 */
	@FunctionHolderAnnotation(name = "", names = "removeLastOccurence", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Removes the last occurrence of the specified substring", exampleI18n = "\"banana\".removeLastOccurence(\"a\") // returns \"banan\"")
	public static final FunctionHolder REMOVE_LAST_OCCURENCE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence removeSeq = (CharSequence) arguments[1];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		if (removeSeq.length() == 0) {
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(sourceSeq.toString());
		}
		
		String result = removeLastOccurrenceCharSequence(sourceSeq, removeSeq);
		return new DelugeText(result);
	};

	/**
	 * Literal replacement with no regex. An empty search returns a new text with the same content.
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceAll", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces all occurrences of the search text with the replacement text", exampleI18n = "\"Hello World\".replaceAll(\"o\", \"0\") // returns \"Hell0 W0rld\"")
	public static final FunctionHolder REPLACE_ALL = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = replaceAllCharSequence(sourceSeq, searchSeq, replacementSeq);
		return new DelugeText(result);
	};

	/**
	 * Literal, case-insensitive replacement of every match. Example: "Hello HELLO" with "hello"
	 * and "Hi" gives "Hi Hi".
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceAllIgnoreCase", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces all occurrences of the search text with the replacement text, ignoring case", exampleI18n = "\"Hello HELLO\".replaceAllIgnoreCase(\"hello\", \"Hi\") // returns \"Hi Hi\"")
	public static final FunctionHolder REPLACE_ALL_IGNORE_CASES = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = replaceAllCharSequenceIgnoreCase(sourceSeq, searchSeq, replacementSeq);
		return new DelugeText(result);
	};

	/**
	 * The fourth argument chooses the mode. Only the DelugeBoolean.TRUE instance, compared by
	 * reference, selects the literal path; any other value sends the search text to the
	 * regex-based replaceAll. Example: "a1b2c3" with a digit pattern, "X" and false gives
	 * "aXbXcX", while true looks for the pattern chars literally.
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceAll", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, argument4 = DelugeBoolean.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces all occurrences with option to treat search as regex or literal", exampleI18n = "\"a1b2c3\".replaceAll(\"\\\\d\", \"X\", false) // returns \"aXbXcX\"", errorsI18n = "com.zoho.deluge.errors.text.replaceAll.2")
	public static final FunctionHolder REPLACE_ALL_BASED_ON_REGEX = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		DelugeBoolean escapeRegex = ((DelugeBoolean) arguments[3]);
		
		if (escapeRegex == DelugeBoolean.TRUE) {
			// The empty-source shortcut exists only on the literal path; the regex path always
			// builds a matcher.
			if (sourceSeq.length() == 0) {
				return DelugeText.EMPTY;
			}
			String result = replaceAllCharSequence(sourceSeq, searchSeq, replacementSeq);
			return new DelugeText(result);
		}
		String text = sourceSeq.toString();
		String searchText = searchSeq.toString();
		String replacementText = replacementSeq.toString();
		return new DelugeText(replaceAll(text, searchText, replacementText));
	};

	/**
	 * The regex mode prepends the inline flag (?i), so the whole pattern matches without regard to
	 * case. Example: the search "hello" is compiled as "(?i)hello".
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceAllIgnoreCase", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, argument4 = DelugeBoolean.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces all occurrences ignoring case, with option to treat search as regex", exampleI18n = "\"Hello HELLO\".replaceAllIgnoreCase(\"hello\", \"Hi\", true) // returns \"Hi Hi\"", errorsI18n = "com.zoho.deluge.errors.text.replaceAllIgnoreCase.2")
	public static final FunctionHolder REPLACE_ALL_BASED_ON_REGEX_IGNORE_CASE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		DelugeBoolean escapeRegex = ((DelugeBoolean) arguments[3]);
		
		if (escapeRegex == DelugeBoolean.TRUE) {
			if (sourceSeq.length() == 0) {
				return DelugeText.EMPTY;
			}
			String result = replaceAllCharSequenceIgnoreCase(sourceSeq, searchSeq, replacementSeq);
			return new DelugeText(result);
		}
		String text = sourceSeq.toString();
		String searchText = searchSeq.toString();
		String replacementText = replacementSeq.toString();
		// The flag is added to the pattern before compiling, so a syntax error is reported with
		// the prefixed text.
		return new DelugeText(replaceAll(text, "(?i)" + searchText, replacementText));
	};

	/**
	 * Literal replacement of the first match only. Example: "Hello Hello" with "Hello" and "Hi"
	 * gives "Hi Hello".
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceFirst", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces the first occurrence of the search text with the replacement text", exampleI18n = "\"Hello Hello\".replaceFirst(\"Hello\", \"Hi\") // returns \"Hi Hello\"")
	public static final FunctionHolder REPLACE_FIRST = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = replaceFirstCharSequence(sourceSeq, searchSeq, replacementSeq);
		return new DelugeText(result);
	};

	/**
	 * Same mode selection as the four-argument replaceAll, but only the first match is replaced.
	 * Example: "a1b2c3" with a digit pattern, "X" and false gives "aXb2c3".
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceFirst", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, argument4 = DelugeBoolean.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces the first occurrence with option to treat search as regex or literal", exampleI18n = "\"a1b2c3\".replaceFirst(\"\\\\d\", \"X\", false) // returns \"aXb2c3\"", errorsI18n = "com.zoho.deluge.errors.text.replaceFirst.2")
	public static final FunctionHolder REPLACE_FIRST_BASED_ON_REGEX = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		DelugeBoolean escapeRegex = ((DelugeBoolean) arguments[3]);
		
		if (escapeRegex == DelugeBoolean.TRUE) {
			if (sourceSeq.length() == 0) {
				return DelugeText.EMPTY;
			}
			String result = replaceFirstCharSequence(sourceSeq, searchSeq, replacementSeq);
			return new DelugeText(result);
		}
		String text = sourceSeq.toString();
		String searchText = searchSeq.toString();
		String replacementText = replacementSeq.toString();
		return new DelugeText(replaceFirst(text, searchText, replacementText));
	};

	/**
	 * Example: "Hello HELLO" with "hello" and "Hi" gives "Hi HELLO". An empty search prepends the
	 * replacement.
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceFirstIgnoreCase", argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces the first occurrence ignoring case", exampleI18n = "\"Hello HELLO\".replaceFirstIgnoreCase(\"hello\", \"Hi\") // returns \"Hi HELLO\"")
	public static final FunctionHolder REPLACE_FIRST_IGNORE_CASE = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		
		if (sourceSeq.length() == 0) {
			return DelugeText.EMPTY;
		}
		
		String result = replaceFirstCharSequenceIgnoreCase(sourceSeq, searchSeq, replacementSeq);
		return new DelugeText(result);
	};

	/**
	 * Literal path for the TRUE instance; otherwise the pattern is prefixed with (?i) and passed
	 * to the regex replaceFirst.
	 */
	@FunctionHolderAnnotation(name = "", names = "replaceFirstIgnoreCase", argumentCount = 4, argument1 = DelugeText.class, argument2 = DelugeText.class, argument3 = DelugeText.class, argument4 = DelugeBoolean.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Replaces the first occurrence ignoring case, with regex option", exampleI18n = "\"Hello HELLO\".replaceFirstIgnoreCase(\"hello\", \"Hi\", true) // returns \"Hi HELLO\"", errorsI18n = "com.zoho.deluge.errors.text.replaceFirstIgnoreCase.2")
	public static final FunctionHolder REPLACE_FIRST_IGNORE_CASE_BASED_ON_REGEX = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		CharSequence replacementSeq = (CharSequence) arguments[2];
		DelugeBoolean escapeRegex = ((DelugeBoolean) arguments[3]);
		
		if (escapeRegex == DelugeBoolean.TRUE) {
			if (sourceSeq.length() == 0) {
				return DelugeText.EMPTY;
			}
			String result = replaceFirstCharSequenceIgnoreCase(sourceSeq, searchSeq, replacementSeq);
			return new DelugeText(result);
		}
		String text = sourceSeq.toString();
		String searchText = searchSeq.toString();
		String replacementText = replacementSeq.toString();
		return new DelugeText(replaceFirst(text, "(?i)" + searchText, replacementText));
	};

	/**
	 * Passes the whole text to DelugeNumber.getValueFromConstantText; no trimming or filtering
	 * happens here.
	 */
	@FunctionHolderAnnotation(name = "", names = "toDelugeNumber", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "Converts the text to a number", exampleI18n = "\"123.45\".toDelugeNumber() // returns 123.45")
	public static final FunctionHolder TO_DELUGE_NUMBER = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		return DelugeNumber.getValueFromConstantText(textSeq.toString());
	};

	/**
	 * Registered under two script names. Empty text returns EMPTY; otherwise each char is
	 * lowercased on its own.
	 */
	@FunctionHolderAnnotation(name = "", names = {"toLowercase", "lower"}, argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Converts the text to lowercase", exampleI18n = "\"Hello World\".toLowercase() // returns \"hello world\"")
	public static final FunctionHolder TO_LOWERCASE = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(toLowerCaseCharSequence(textSeq));
	};

	/**
	 * Registered under two script names; per-char uppercasing keeps the length unchanged.
	 */
	@FunctionHolderAnnotation(name = "", names = {"toUpperCase", "upper"}, argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Converts the text to uppercase", exampleI18n = "\"Hello World\".toUpperCase() // returns \"HELLO WORLD\"")
	public static final FunctionHolder TO_UPPERCASE = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(toUpperCaseCharSequence(textSeq));
	};

	/**
	 * A DelugeText receiver delegates to its add method with the second argument. Only another
	 * CharSequence receiver takes the builder path, sized exactly to both lengths.
	 */
	@FunctionHolderAnnotation(name = "", names = "concat", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "Concatenates two text values", exampleI18n = "\"Hello\".concat(\" World\") // returns \"Hello World\"")
	public static final FunctionHolder CONCAT = (ee, arguments) -> {
		if(arguments[0] instanceof DelugeText) {
			DelugeText delugeText = (DelugeText) arguments[0];
			return delugeText.add(arguments[1]);
		}
		
		CharSequence text1Seq = (CharSequence) arguments[0];
		CharSequence text2Seq = (CharSequence) arguments[1];
		
		StringBuilder sb = new StringBuilder(text1Seq.length() + text2Seq.length());
		sb.append(text1Seq);
		sb.append(text2Seq);
		return new DelugeText(sb.toString());
	};

	/**
	 * Same search as the text branch of indexOf, but without the NULL check or collection support.
	 * Example: "Hello World" with "World" gives 6.
	 */
	@FunctionHolderAnnotation(name = "", names = "find", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "Finds the position of a substring within the text", exampleI18n = "\"Hello World\".find(\"World\") // returns 6")
	public static final FunctionHolder FIND = (ee, arguments) -> {
		CharSequence sourceSeq = (CharSequence) arguments[0];
		CharSequence searchSeq = (CharSequence) arguments[1];
		
		int index = indexOfCharSequence(sourceSeq, searchSeq);
		return DelugeNumber.getValueFromJavaObject(index);
	};

	/**
	 * Returns the first index chars. A negative count returns the text unchanged; a count larger
	 * than the length throws INDEX_OUT_OF_BOUNDS_EXCEPTION. Example: "Hello" with 2 gives "He",
	 * and 0 gives "".
	 */
	@FunctionHolderAnnotation(name = "", names = "left", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.text.left", exampleI18n = "com.zoho.deluge.example.text.left", errorsI18n = "com.zoho.deluge.errors.text.left")
	public static final FunctionHolder LEFT = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int index = ((DelugeNumber) arguments[1]).getIntegerValue();
		
		if (index < 0) {
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
		}
		if (index > textSeq.length()) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INDEX_OUT_OF_BOUNDS_EXCEPTION);
		}
		
		return new DelugeText(textSeq.subSequence(0, index).toString());
	};

	/**
	 * Returns the last index chars. Example: "Hello" with 2 takes subSequence(3, 5) and gives
	 * "lo". Unlike left, a negative count throws.
	 */
	@FunctionHolderAnnotation(name = "", names = "right", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.text.right", exampleI18n = "com.zoho.deluge.example.text.right", errorsI18n = "com.zoho.deluge.errors.text.right")
	public static final FunctionHolder RIGHT = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int index = ((DelugeNumber) arguments[1]).getIntegerValue();
		final int len = textSeq.length();
		
		if (index < 0 || index > len) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INDEX_OUT_OF_BOUNDS_EXCEPTION);
		}
		
		return new DelugeText(textSeq.subSequence(len - index, len).toString());
	};

	/**
	 * Counts UTF-16 chars, so a char outside the Basic Multilingual Plane counts as 2.
	 */
	@FunctionHolderAnnotation(name = "", names = {"len", "length"}, argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.text.length", exampleI18n = "com.zoho.deluge.example.text.length")
	public static final FunctionHolder LENGTH = (ee, arguments) -> {
		CharSequence text = (CharSequence) arguments[0];
		return DelugeNumber.getValueFromJavaObject(text.length());
	};

	/**
	 * Returns the text from startIndex to the end. A startIndex equal to the length is allowed and
	 * gives "". Example: "Hello" with 1 gives "ello".
	 */
	@FunctionHolderAnnotation(name = "", names = {"mid", "subText", "subString"}, argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.text.mid.1", exampleI18n = "com.zoho.deluge.example.text.mid.1", errorsI18n = "com.zoho.deluge.errors.text.mid.1")
	public static final FunctionHolder MID_WITH_START_INDEX = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int startIndex = ((DelugeNumber) arguments[1]).getIntegerValue();
		final int len = textSeq.length();
		
		if (startIndex < 0 || startIndex > len) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INDEX_OUT_OF_BOUNDS_EXCEPTION);
		}
		
		return new DelugeText(textSeq.subSequence(startIndex, len).toString());
	};

	/**
	 * endIndex is exclusive. A negative endIndex means "to the end" and is checked like the
	 * one-index form. Next, endIndex below startIndex throws INDEX_ORDER_EXCEPTION before any
	 * bounds check, and then a negative start or an end past the length throws out of bounds.
	 * Example: "Hello" with 1, 3 gives "el"; 3, 1 is an order error; 1, -1 gives "ello".
	 */
	@FunctionHolderAnnotation(name = "", names = {"mid", "subText", "subString"}, argumentCount = 3, argument1 = DelugeText.class, argument2 = DelugeNumber.class, argument3 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.text.mid.2", exampleI18n = "com.zoho.deluge.example.text.mid.2", errorsI18n = "com.zoho.deluge.errors.text.mid.2")
	public static final FunctionHolder MID_WITH_START_AND_END_INDEX = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int startIndex = ((DelugeNumber) arguments[1]).getIntegerValue();
		int endIndex = ((DelugeNumber) arguments[2]).getIntegerValue();
		final int len = textSeq.length();
		
		if (endIndex < 0) {
			if (startIndex < 0 || startIndex > len) {
				throw new BuiltInFunctionException(BuiltInFunctionException.Type.INDEX_OUT_OF_BOUNDS_EXCEPTION);
			}
			return new DelugeText(textSeq.subSequence(startIndex, len).toString());
		}
		else if (endIndex < startIndex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INDEX_ORDER_EXCEPTION);
		}
		else if (startIndex < 0 || endIndex > len) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INDEX_OUT_OF_BOUNDS_EXCEPTION);
		}
		
		return new DelugeText(textSeq.subSequence(startIndex, endIndex).toString());
	};

	/**
	 * WordUtils.capitalizeFully lowercases each whitespace-separated word and uppercases its first
	 * letter. Example: "hELLO wORLD" gives "Hello World".
	 */
	@FunctionHolderAnnotation(name = "", names = "proper", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.proper", exampleI18n = "com.zoho.deluge.example.text.proper")
	public static final FunctionHolder PROPER = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		if(textSeq.length()==0) {
			return DelugeText.EMPTY;
		}
		return new DelugeText(WordUtils.capitalizeFully(textSeq.toString()));
	};

	/**
	 * Text of length 0 or 1 returns the receiver itself when it is a DelugeText; longer text is
	 * reversed char by char.
	 */
	@FunctionHolderAnnotation(name = "", names = "reverse", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.reverse", exampleI18n = "com.zoho.deluge.example.text.reverse")
	public static final FunctionHolder REVERSE = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		final int len = textSeq.length();
		if (len <= 1) {
			return arguments[0] instanceof DelugeText ? arguments[0] : new DelugeText(textSeq.toString());
		}
		return new DelugeText(reverseCharSequence(textSeq));
	};

	/**
	 * Order of checks: empty text or a count of zero or less gives EMPTY, a count of 1 returns the
	 * receiver, then the count cap, then the total-size check, then the build. Example: a 10-char
	 * text repeated 100,000 times passes the count cap and asks the limitation handler about
	 * 1,000,000 chars.
	 */
	@FunctionHolderAnnotation(name = "", names = "repeat", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.repeat", exampleI18n = "com.zoho.deluge.example.text.repeat", errorsI18n = "com.zoho.deluge.errors.text.repeat")
	public static final FunctionHolder REPEAT = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int count = ((DelugeNumber) arguments[1]).getIntegerValue();
		
		if (textSeq.length() == 0 || count <= 0) {
			return DelugeText.EMPTY;
		}
		
		if (count == 1) {
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
		}
		
		// Validate repeat count
		validateRepeatCount(count, "repeat");
		
		// Check if the result would exceed the maximum allowed text length; clamp so the product cannot overflow
		int estimatedSize = (int) Math.min((long) textSeq.length() * count, Integer.MAX_VALUE);
		// This check runs before repeatCharSequence, so the handler sees the size before the large
		// string is built.
		UsageHolder.getInstance().getLimitationHandler().checkMaxStringCharacterAllowed(estimatedSize);
		
		return new DelugeText(repeatCharSequence(textSeq, count));
	};

	/**
	 * Accepts only codes 32 to 126, so tabs, newlines and other control chars give FALSE. Empty
	 * text gives TRUE.
	 */
	@FunctionHolderAnnotation(name = "", names = "isAscii", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeBoolean.class)
	public static final FunctionHolder IS_ASCII = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		final int len = textSeq.length();
		
		for (int i = 0; i < len; i++) {
			final char c = textSeq.charAt(i);
			if (c < 32 || c > 126) { // ASCII printable characters range
				return DelugeBoolean.FALSE;
			}
		}
		return DelugeBoolean.TRUE;
	};

	/**
	 * A new text is built only when the first or last char is a space or control char; otherwise
	 * the receiver is returned.
	 */
	@FunctionHolderAnnotation(name = "", names = "trim", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.trim", exampleI18n = "com.zoho.deluge.example.text.trim")
	public static final FunctionHolder TRIM = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		final int len = textSeq.length();
		
		if (len == 0) {
			return DelugeText.EMPTY;
		}
		else if (textSeq.charAt(0) <= ' ' || textSeq.charAt(len - 1) <= ' ') {
			return new DelugeText(trimCharSequence(textSeq));
		}
		return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
	};

	/**
	 * Only the first char is tested before calling ltrimCharSequence; when it is not whitespace,
	 * nothing can be stripped.
	 */
	@FunctionHolderAnnotation(name = "", names = "ltrim", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.ltrim", exampleI18n = "com.zoho.deluge.example.text.ltrim")
	public static final FunctionHolder LTRIM = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		final int len = textSeq.length();
		
		if (len == 0) {
			return DelugeText.EMPTY;
		}
		else if (Character.isWhitespace(textSeq.charAt(0))) {
			return new DelugeText(ltrimCharSequence(textSeq));
		}
		return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
	};

	/**
	 * Only the last char is tested before calling rtrimCharSequence; when it is not whitespace,
	 * the receiver is returned.
	 */
	@FunctionHolderAnnotation(name = "", names = "rtrim", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.rtrim", exampleI18n = "com.zoho.deluge.example.text.rtrim")
	public static final FunctionHolder RTRIM = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		final int len = textSeq.length();
		
		if (len == 0) {
			return DelugeText.EMPTY;
		}
		else if (Character.isWhitespace(textSeq.charAt(len - 1))) {
			return new DelugeText(rtrimCharSequence(textSeq));
		}
		return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
	};

	/**
	 * Decodes pairs of hex digits into bytes and reads them as UTF-8. Example: "4869" gives "Hi".
	 * Hex.decodeHex rejects an odd digit count or a non-hex char with DecoderException, which
	 * becomes DECODER_EXCEPTION carrying the function name and the input. Bytes that are not valid
	 * UTF-8 become replacement chars in the String constructor.
	 */
	@FunctionHolderAnnotation(name = "", names = "hexToText", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.hexToText", exampleI18n = "com.zoho.deluge.example.text.hexToText", errorsI18n = "com.zoho.deluge.errors.text.hexToText")
	public static final FunctionHolder HEX_TO_TEXT = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		String text = textSeq.toString();
		
		try {
			byte[] bytes = Hex.decodeHex(text.toCharArray());
			return new DelugeText(new String(bytes, StandardCharsets.UTF_8));
		} catch (DecoderException ex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.DECODER_EXCEPTION, new String[] { "hexToText", text });
		}
	};

	/**
	 * Encodes the UTF-8 bytes as two lowercase hex digits each. Example: "Hi" gives "4869", while
	 * "é" takes two bytes and gives four digits.
	 */
	@FunctionHolderAnnotation(name = "", names = "textToHex", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.textToHex", exampleI18n = "com.zoho.deluge.example.text.textToHex")
	public static final FunctionHolder TEXT_TO_HEX = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		char[] hexChars = Hex.encodeHex(textSeq.toString().getBytes(StandardCharsets.UTF_8));
		return new DelugeText(String.valueOf(hexChars));
	};

	/**
	 * spaceCount is the target total length, not the number of spaces added. Example: "ab" with 5
	 * gives "ab" plus three spaces. A text already that long or longer is returned unchanged and
	 * skips the pad limit.
	 */
	@FunctionHolderAnnotation(name = "", names = "rightpad", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.rightpad", exampleI18n = "com.zoho.deluge.example.text.rightpad", errorsI18n = "com.zoho.deluge.errors.text.rightpad")
	public static final FunctionHolder RIGHT_PAD = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int spaceCount = ((DelugeNumber) arguments[1]).getIntegerValue();
		
		if (textSeq.length() >= spaceCount) {
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
		}
		
		// Validate pad length
		validatePadLength(spaceCount, "rightpad");
		
		return new DelugeText(StringUtils.rightPad(textSeq.toString(), spaceCount));
	};

	/**
	 * Same target-length rule as rightpad, with the spaces added in front. Example: "ab" with 5
	 * gives three spaces then "ab". A zero or negative target returns the text unchanged.
	 */
	@FunctionHolderAnnotation(name = "", names = "leftpad", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.text.leftpad", exampleI18n = "com.zoho.deluge.example.text.leftpad", errorsI18n = "com.zoho.deluge.errors.text.leftpad")
	public static final FunctionHolder LEFT_PAD = (ee, arguments) -> {
		CharSequence textSeq = (CharSequence) arguments[0];
		int spaceCount = ((DelugeNumber) arguments[1]).getIntegerValue();
		
		if (textSeq.length() >= spaceCount) {
			return arguments[0] instanceof DelugeText ? (DelugeText) arguments[0] : new DelugeText(textSeq.toString());
		}
		
		// Validate pad length
		validatePadLength(spaceCount, "leftpad");
		
		return new DelugeText(StringUtils.leftPad(textSeq.toString(), spaceCount));
	};

	/**
	 * Shared regex replace used by the four-argument replaceFirst functions. It builds a new
	 * PatternMatcherWrapper with the current effective timeout and maps pattern and security
	 * exceptions to BuiltInFunctionException. It is public, so callers outside this class get the
	 * same limits and error mapping.
	 */
	public static String replaceFirst(String text, @Regex String searchText, String replacementText) {
		try {
			int effectiveTimeout = getEffectivePatternMatcherTimeout();
			PatternMatcherWrapper matcherWrapper = new PatternMatcherWrapper(searchText, effectiveTimeout, PATTERN_MATCHER_ITERATIONS);
			return matcherWrapper.replaceFirst(text, replacementText);
		} catch (PatternSyntaxException ex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_REGULAR_EXPRESSION, new String[] { searchText });
		} catch (IAMSecurityException ex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.REGULAR_EXPRESSION_TIMEOUT, new String[] { PATTERN_MATCHER_TIMEOUT.toString(), PATTERN_MATCHER_ITERATIONS.toString() });
		}
	}

	/**
	 * Regex counterpart for every match, used by the four-argument replaceAll functions. It has
	 * the same per-call wrapper, effective timeout and exception mapping as replaceFirst.
	 */
	public static String replaceAll(String text, @Regex String searchText, String replacementText) {
		try {
			int effectiveTimeout = getEffectivePatternMatcherTimeout();
			PatternMatcherWrapper matcherWrapper = new PatternMatcherWrapper(searchText, effectiveTimeout, PATTERN_MATCHER_ITERATIONS);
			return matcherWrapper.replaceAll(text, replacementText);
		} catch (PatternSyntaxException ex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_REGULAR_EXPRESSION, new String[] { searchText });
		} catch (IAMSecurityException ex) {
			throw new BuiltInFunctionException(BuiltInFunctionException.Type.REGULAR_EXPRESSION_TIMEOUT, new String[] { PATTERN_MATCHER_TIMEOUT.toString(), PATTERN_MATCHER_ITERATIONS.toString() });
		}
	}

}
