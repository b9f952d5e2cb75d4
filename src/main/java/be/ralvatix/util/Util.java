/*
 * Static helpers for text handling around web pages and search: they parse strings with fallback
 * defaults, escape text for HTML, JavaScript and DOT literals, strip accents and HTML links or
 * tags, split words and sentences, wrap lines and format numbers as fixed-width keys. The methods
 * keep no mutable state; the only shared values are constant character lists and compiled
 * patterns. highlight expects queries in the form prepareHighlight produces, because it compares
 * each text character, uppercased and passed through noSingleAccent, to the query characters
 * unchanged. All accent helpers go through one private switch that maps a single character to one
 * or more ASCII letters.
 */
package be.ralvatix.util;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>My little bag</b>
 *
 */
public class Util
{
   /**
    * booleans are limited to true or false
    *
    * @param aString
    *        contain a string boolean to extract
    * @param defBool
    *        value to return if aString not contain <b>true</b> or
    *        <b>false</b>
    */
   public static boolean string2bool(String aString, boolean defBool)
   {
      if (aString == null)
         return defBool;
      if (aString.length() == 0)
         return defBool;
      try
      {
         // Boolean.valueOf yields true only for "true" in any case, so a false result is kept only
         // when the text really reads "false"; e.g. "TRUE" gives true, "False" gives false, and
         // "yes" or "1" fall through to defBool.
         boolean result = Boolean.valueOf(aString).booleanValue();
         if (result || aString.equalsIgnoreCase("false"))
            return result;
      } catch (NumberFormatException e)
      {
      }
      return defBool;
   }

   /**
    * extract integer from string
    *
    * @param aString
    *        contain an integer string to extract
    * @param defInt
    *        value to return if aString not contain an integer
    */
   public static int string2int(String aString, int defInt)
   {
      if (aString == null)
         return defInt;
      if (aString.length() == 0)
         return defInt;
      try
      {
         // Integer.valueOf accepts only an optional sign and decimal digits, so text like " 7",
         // "7.0" or a value beyond the int range such as "3000000000" throws, and the caller gets
         // defInt.
         return Integer.valueOf(aString).intValue();
      } catch (NumberFormatException e)
      {
      }
      return defInt;
   }

   /*
    * escape some chars not printable or safe in HTML text (not tags) < => _lt_
    * (less than > => _gt_ (greater than) & => _amp_ (ampersand) " => _quot_
    * (quotation mark)
    */
   public static String escapeHTMLEntities(String buf)
   {
      if (buf == null)
         return "";
      StringBuffer tmpBuf = new StringBuffer(buf.length() + 20);
      for (int i = 0; i < buf.length(); i++)
      {
         char ch = buf.charAt(i);
         // Control characters below space are dropped, except newline, carriage return and tab,
         // which are kept as they are.
         if (ch < ' ')
         {
            if (ch == '\n' || ch == '\r' || ch == '\t')
            {
               tmpBuf.append(ch);
            } else
            {
               // drop
            }
         } else if (ch == '<')
            tmpBuf.append("&lt;");
         else if (ch == '>')
            tmpBuf.append("&gt;");
         else if (ch == '"')
            tmpBuf.append("&quot;");
         else if (ch == '&')
         {
            // An ampersand stays raw only when it starts something shaped like an entity: a run of
            // letters, digits or '#' ending in ';'. The scan starts at the next character, or at
            // the ampersand itself when it is last, which then fails the test at once. The outer
            // loop still copies the scanned characters afterwards, so "&lt;" stays "&lt;" while "a
            // & b" gives "a &amp; b".
            int j = i < buf.length() - 1 ? i + 1 : i;
            for (; j < buf.length(); j++)
            {
               int ch2 = buf.charAt(j);
               if (ch2 == ';')
               {
                  tmpBuf.append(ch);
                  break;
               } else if (ch2 == '#' || Character.isLetterOrDigit((char) ch2))
               {
                  // no-op, keep going
               } else
               {
                  tmpBuf.append("&amp;");
                  break;
               }
            }
            // reached the end without a terminating ';': not an entity
            if (j == buf.length())
               tmpBuf.append("&amp;");
         } else
            tmpBuf.append(ch);
      }
      return tmpBuf.toString();
   }

   /*
    * escape Javascript string literal
    * 
    * Particularly, javascripts "code" and strings NOT CONTENT OF <SCRIPT> ...
    * </SCRIPT> ! jQuery html works with string literal
    */
   public static String escapeJavaScript(String buf)
   {
      if (buf == null)
         return "";
      StringBuffer tmpBuf = new StringBuffer(buf.length() + 20);
      for (int i = 0; i < buf.length(); i++)
      {
         // Only backslash, quotes and characters below space are rewritten; every other character,
         // including non-ASCII text, is copied unchanged.
         char ch = buf.charAt(i);
         if (ch == '\\')
            tmpBuf.append("\\\\");
         else if (ch == '"')
            tmpBuf.append("\\\"");
         else if (ch == '\'')
            tmpBuf.append("\\'");
         else if (ch == '\t')
            tmpBuf.append("\\t");
         else if (ch == '\b')
            tmpBuf.append("\\b");
         else if (ch == '\f')
            tmpBuf.append("\\f");
         else if (ch == '\r')
            tmpBuf.append("\\r");
         else if (ch == '\n')
            tmpBuf.append("\\n");
         else if (ch < ' ')
         {
            tmpBuf.append("\\x");
            // Adding 0x100 forces a three-digit hex string whose first digit is then dropped,
            // leaving two zero-padded digits: 0x01 becomes "101", then "01", so the output is
            // \x01; 0x1b ends as \x1B.
            tmpBuf.append(Integer.toHexString(ch + 0x100).substring(1).toUpperCase());
         } else
            tmpBuf.append(ch);
      }
      return tmpBuf.toString();
   }

   /*
    * escape DOT string literal
    */
   public static String escapeDot(String buf)
   {
      if (buf == null)
         return "";
      StringBuffer tmpBuf = new StringBuffer(buf.length() + 20);
      for (int i = 0; i < buf.length(); i++)
      {
         char ch = buf.charAt(i);
         // Unlike escapeJavaScript, backslash and single quote are copied as they are, and control
         // characters without a named escape are dropped instead of hex-encoded.
         if (ch == '"')
            tmpBuf.append("\\\"");
         else if (ch == '\t')
            tmpBuf.append("\\t");
         else if (ch == '\b')
            tmpBuf.append("\\b");
         else if (ch == '\f')
            tmpBuf.append("\\f");
         else if (ch == '\r')
            tmpBuf.append("\\r");
         else if (ch == '\n')
            tmpBuf.append("\\n");
         else if (ch < ' ')
         {
            // do nothing
         } else
            tmpBuf.append(ch);
      }
      return tmpBuf.toString();
   }

   /**
    * replaces a string pattern by content of aNewPattern String. Be careful
    * aOldPattern parameter is not a regexp pattern
    */
   public static String replaceAllNoRegExp(String aInput, String aOldPattern, String aNewPattern)
   {
      // indexOf would find an empty pattern at every start index without startIdx ever advancing,
      // so the loop below would never end; such a pattern is rejected up front.
      if (aOldPattern.equals(""))
      {
         throw new IllegalArgumentException("Old pattern must have content.");
      }
      final StringBuffer result = new StringBuffer();
      // startIdx and idxOld delimit various chunks of aInput; these
      // chunks always end where aOldPattern begins
      int startIdx = 0;
      int idxOld = 0;
      // Matches are found left to right and never overlap, and replacement text is never searched
      // again because the scan resumes in aInput after each match; e.g. "aaa" with "aa" replaced
      // by "b" gives "ba".
      while ((idxOld = aInput.indexOf(aOldPattern, startIdx)) >= 0)
      {
         // grab a part of aInput which does not include aOldPattern
         result.append(aInput.substring(startIdx, idxOld));
         // add aNewPattern to take place of aOldPattern
         result.append(aNewPattern);
         // reset the startIdx to just after the current match, to
         // see
         // if there are any further matches
         startIdx = idxOld + aOldPattern.length();
      }
      // the final chunk will go to the end of aInput
      result.append(aInput.substring(startIdx));
      return result.toString();
   }

   /**
    * Writes the trace to standard output rather than to the standard error stream that
    * printStackTrace() uses by default.
    */
   public static void printStack(Exception e)
   {
      e.printStackTrace(System.out);
   }

   public static String noDoubleSpace(String aValue)
   {
      // Each pass removes one space from the first double pair, so a run of n spaces needs n-1
      // passes to shrink to one; tabs are not collapsed. Example: " a   b " becomes " a b ", and
      // trim then gives "a b".
      int posDouble = aValue.indexOf("  ");
      while (posDouble >= 0)
      {
         aValue = aValue.substring(0, posDouble) + aValue.substring(posDouble + 1);
         posDouble = aValue.indexOf("  ");
      }
      return aValue.trim();
   }

   /**
    * Replaces the platform's File.separatorChar with '/', so on a system using '\' the path
    * dir\file becomes dir/file; where the separator is already '/', the text comes back unchanged.
    */
   public static String fileIdentificationNormalize(String aValue)
   {
      final char[] name = aValue.toCharArray();
      for (int posV = 0; posV < name.length; posV++)
      {
         if (name[posV] == File.separatorChar)
            name[posV] = '/';
      }
      return new String(name);
   }

   public static String fixColumns(String aValue, int columns)
   {
      // Padding with columns spaces and then cutting to exactly columns characters right-pads
      // short values and truncates long ones; null yields columns spaces, and a negative columns
      // makes String.repeat throw. Example: "abc" with 5 gives "abc  ", then "abc&nbsp;&nbsp;".
      // Spaces inside the value are converted as well, so the result is longer than columns
      // whenever it holds a space.
      String aResult = " ".repeat(columns);
      if (aValue != null)
      {
         aResult = aValue + aResult;
         aResult = aResult.substring(0, columns);
      }
      // every space becomes a non-breaking space
      return Util.replaceAllNoRegExp(aResult, " ", "&nbsp;");
   }

   /**
    * Parse QUERY string in tab of one word or distinct phrases
    */
   public static String[] prepareHighlight(String query, boolean byPieces)
   {
      if (query == null)
         return null;
      // The query is uppercased before accents are stripped one character for one, so "café"
      // becomes "CAFE"; the length-preserving noSingleAccent matches the mapping highlight applies
      // to text characters.
      final String QUERY = noSingleAccent(query.toUpperCase()).trim();
      if (QUERY.length() == 0)
         return null;
      // With byPieces, spaces and '*' both separate tokens, giving single words; otherwise only
      // '*' does, so "red car*blue" gives the phrases "RED CAR" and "BLUE", and spaces next to a
      // '*' stay inside the tokens. A query made only of separators yields an empty array, not
      // null.
      final StringTokenizer st = new StringTokenizer(QUERY, byPieces ? " *" : "*");
      final int nbTokens = st.countTokens();
      final String[] result = new String[nbTokens];
      for (int i = 0; i < nbTokens; i++)
         result[i] = st.nextToken();
      return result;
   }

   /**
    * Highlight all occurrences not in HTML TAG
    *
    */
   public static String highlight(String text, String[] QUERIES)
   {
      if (text == null)
         return "";
      if (QUERIES == null)
         return text;
      if (QUERIES.length == 0)
         return text;
      final StringBuffer result = new StringBuffer();
      // done marks queries already highlighted, so each query is wrapped at most once per text;
      // every entry starts false because an empty QUERIES has already returned.
      final boolean done[] = new boolean[QUERIES.length];
      for (int q = 0; q < QUERIES.length; q++)
         done[q] = QUERIES.length == 0;
      // inTag is set from '<' to '>', and inString between double quotes inside a tag, so a '>'
      // inside a quoted attribute does not end the tag; matching is tried only outside tags. inRed
      // counts the characters still to copy inside an open font element.
      boolean inTag = false, inString = false;
      int inRed = 0;
      int pos = 0;
      int remaining = text.length();
      for (char c : text.toCharArray())
      {
         // While a match is open, its remaining characters are copied verbatim without tag
         // tracking, and the font element is closed right after the last one.
         if (inRed > 0)
         {
            // only one query done at a time
            result.append(c);
            if (--inRed == 0)
               result.append("</font>");
            pos++;
            remaining--;
            continue;
         }
         if (!inString)
         {
            if (inTag)
            {
               if (c == '>')
                  inTag = false;
               else if (c == '"')
                  inString = true;
               // else ignore
            } else if (c == '<')
               inTag = true;
            else
            {
               for (int q = 0; q < QUERIES.length; q++)
               {
                  if (done[q])
                     continue;
                  // The first character is compared after uppercase and noSingleAccent; remaining
                  // guarantees that the whole query fits in the rest of the text.
                  if (remaining >= QUERIES[q].length() && noSingleAccent(Character.toUpperCase(c)) == QUERIES[q].charAt(0))
                  {
                     boolean found = false;
                     // found is reset for each character and ends true only if every following one
                     // matches. E.g. "CAFE" against "Le café" matches at 'c', the text keeps its
                     // own case and accents, and the output is "Le <font
                     // color=\"red\">café</font>".
                     for (int i = 1; i < QUERIES[q].length(); i++)
                     {
                        found = false;
                        if (pos + i >= text.length() || noSingleAccent(Character.toUpperCase(text.charAt(pos + i))) != QUERIES[q].charAt(i))
                           break;
                        found = true;
                     }
                     if (found)
                     {
                        done[q] = true;
                        result.append("<font color=\"red\">");
                        // The current character is appended further down by the normal flow, so
                        // inRed covers only the length-1 characters after it; the break stops
                        // testing other queries at this position.
                        inRed = QUERIES[q].length() - 1;
                        break;
                     }
                  }
               }
            }
         } else if (c == '"')
            inString = false;
         result.append(c);
         pos++;
         remaining--;
      }
      return result.toString();
   }

   /**
    * Characters from 0x00c0 to 0xfb06 go through the mapping, which can emit several letters for
    * one (0x00c6 gives "AE"), so unlike noSingleAccent the output may be longer than the input.
    */
   public static String noAccent(String input)
   {
      if (input == null)
         return null;
      final StringBuffer output = new StringBuffer();
      for (char c : input.toCharArray())
         if (c >= 0xc0 && c <= 0xfb06)
            noAccent(c, output);
         else
            output.append(c);
      return output.toString();
   }

   /**
    * Characters with a meaning in Lucene query syntax; noLuceneJoker prefixes each occurrence with
    * a backslash.
    */
   static final String jokers = "+-&|!(){}[]^\"~*?:\\";

   /**
    * Characters are escaped one by one, so "a+b?" becomes "a\+b\?" and "&&" becomes "\&\&".
    */
   public static String noLuceneJoker(String input)
   {
      final StringBuilder sb = new StringBuilder();
      for (char c : input.toCharArray())
      {
         if (jokers.indexOf(c) >= 0)
            sb.append('\\');
         sb.append(c);
      }
      return sb.toString();
   }

   public static String noPlural(String word)
   {
      // Only words longer than three characters lose a final 's' or 'S', and only when the letter
      // before it is not also an s: "cats" gives "cat", while "bus" and "glass" stay unchanged.
      // The length check also keeps wl - 1 a valid index.
      if (word.length() > 3)
      {
         int wl = word.length() - 1;
         if (word.charAt(wl) == 'S' || word.charAt(wl) == 's')
         {
            // remove a single final 's', keep a final "ss"
            final char prev = word.charAt(wl - 1);
            if (!(prev == 'S' || prev == 's'))
               word = word.substring(0, wl);
         }
      }
      return word;
   }

   /**
    * Maps one character to one character, so the result always has the input's length; expansions
    * keep only their first letter, e.g. 0x00c6 gives "A".
    */
   public static String noSingleAccent(String input)
   {
      if (input == null)
         return null;
      final StringBuffer output = new StringBuffer();
      for (char c : input.toCharArray())
         output.append(noSingleAccent(c));
      return output.toString();
   }

   /**
    * Builds the full mapping in a scratch buffer and returns its first character; characters in
    * the range that the switch does not list come back unchanged through its default branch.
    */
   public static char noSingleAccent(char c)
   {
      if (c >= 0xc0 && c <= 0xfb06)
      {
         final StringBuffer output = new StringBuffer();
         noAccent(c, output);
         return output.charAt(0);
      } else
         return c;
   }

   /**
    * Appends the ASCII replacement of c: accented letters lose their marks, ligatures and a few
    * letters expand to two or three letters, and any character not listed is appended as it is.
    * Every branch appends at least one character, which noSingleAccent relies on when it reads
    * charAt(0).
    */
   private static void noAccent(char c, final StringBuffer output)
   {
      switch (c)
      {
         case 0x00c0:
         case 0x00c1:
         case 0x00c2:
         case 0x00c3:
         case 0x00c4:
         case 0x00c5:
            output.append('A');
            break;
         case 0x00c6:
            output.append('A');
            output.append('E');
            break;
         case 0x00c7:
            output.append('C');
            break;
         case 0x00c8:
         case 0x00c9:
         case 0x00ca:
         case 0x00cb:
            output.append('E');
            break;
         case 0x00cc:
         case 0x00cd:
         case 0x00ce:
         case 0x00cf:
            output.append('I');
            break;
         case 0x00d0:
            output.append('D');
            break;// eth
         case 0x00d1:
            output.append('N');
            break;
         case 0x00d2:
         case 0x00d3:
         case 0x00d4:
         case 0x00d5:
         case 0x00d6:
         case 0x00d8:
            output.append('O');
            break;
         case 0x00d9:
         case 0x00da:
         case 0x00db:
         case 0x00dc:
            output.append('U');
            break;
         case 0x00dd:
         case 0x0178:
            output.append('Y');
            break;
         case 0x00de:
            output.append('T');
            output.append('H');
            break;// thorn
         case 0x00df:
            output.append('s');
            output.append('s');
            break;
         case 0x00e0:
         case 0x00e1:
         case 0x00e2:
         case 0x00e3:
         case 0x00e4:
         case 0x00e5:
            output.append('a');
            break;
         case 0x00e6:
            output.append('a');
            output.append('e');
            break;
         case 0x00e7:
            output.append('c');
            break;
         case 0x00e8:
         case 0x00e9:
         case 0x00ea:
         case 0x00eb:
            output.append('e');
            break;
         case 0x00ec:
         case 0x00ed:
         case 0x00ee:
         case 0x00ef:
            output.append('i');
            break;
         case 0x00f0:
            output.append('d');
            break;// eth
         case 0x00f1:
            output.append('n');
            break;
         case 0x00f2:
         case 0x00f3:
         case 0x00f4:
         case 0x00f5:
         case 0x00f6:
         case 0x00f8:
            output.append('o');
            break;
         case 0x00f9:
         case 0x00fa:
         case 0x00fb:
         case 0x00fc:
            output.append('u');
            break;
         case 0x00fd:
         case 0x00ff:
            output.append('y');
            break;
         case 0x00fe:
            output.append('t');
            output.append('h');
            break;// thorn
         case 0x0132:
            output.append('I');
            output.append('J');
            break;
         case 0x0133:
            output.append('i');
            output.append('j');
            break;
         case 0x0152:
            output.append('O');
            output.append('E');
            break;
         case 0x0153:
            output.append('o');
            output.append('e');
            break;
         case 0xfb00:
            output.append('f');
            output.append('f');
            break;
         case 0xfb01:
            output.append('f');
            output.append('i');
            break;
         case 0xfb02:
            output.append('f');
            output.append('l');
            break;
         case 0xfb03:
            output.append('f');
            output.append('f');
            output.append('i');
            break;
         case 0xfb04:
            output.append('f');
            output.append('f');
            output.append('l');
            break;
         case 0xfb05:
            output.append('f');
            output.append('t');
            break;
         case 0xfb06:
            output.append('s');
            output.append('t');
            break;
         default:
            output.append(c);
      }
   }

   /**
    * Marks after which a space ends a sentence in sentenceSplitter.
    */
   static private final String endSentence = ".?!;";

   /**
    * A word is a maximal run of letters or digits; every other character separates and is
    * discarded, so "don't stop!" gives "don", "t", "stop". Empty input gives an empty list.
    */
   public static LinkedList<String> wordSplitter(String input)
   {
      boolean inWord = false;
      StringBuffer curWord = null;
      final LinkedList<String> result = new LinkedList<String>();
      for (char c : input.toCharArray())
      {
         if (Character.isLetterOrDigit(c))
         {
            if (!inWord)
            {
               curWord = new StringBuffer();
               inWord = true;
            }
            curWord.append(c);
         } else if (inWord)
         {
            inWord = false;
            result.add(curWord.toString());
         }
      }
      if (inWord)
         result.add(curWord.toString());
      return result;
   }

   public static LinkedList<String> sentenceSplitter(String input)
   {
      boolean inSentence = false;
      StringBuffer curSentence = null;
      final LinkedList<String> result = new LinkedList<String>();
      // Starting prevChar as a space means a leading space cannot end anything; it starts the
      // first sentence instead.
      char prevChar = ' ';
      for (char c : input.toCharArray())
      {
         // A sentence ends at a space whose previous character is in endSentence; that space is
         // dropped and the mark stays with the sentence. Other spaces, including a second one
         // after the mark, are kept, so "Hi. Yo!  ok" gives "Hi.", "Yo!" and " ok".
         if (c == ' ' && endSentence.indexOf(prevChar) >= 0)
         {
            if (inSentence)
            {
               inSentence = false;
               result.add(curSentence.toString());
            }
         } else
         {
            if (!inSentence)
            {
               curSentence = new StringBuffer();
               inSentence = true;
            }
            curSentence.append(c);
         }
         prevChar = c;
      }
      if (inSentence)
         result.add(curSentence.toString());
      return result;
   }

   /**
    * Same word rule as wordSplitter, with noPlural applied to each word, so "Dogs bark" gives
    * "Dog" and "bark".
    */
   public static LinkedList<String> singularWordSplitter(String input)
   {
      boolean inWord = false;
      StringBuffer curWord = null;
      final LinkedList<String> result = new LinkedList<String>();
      for (char c : input.toCharArray())
      {
         if (Character.isLetterOrDigit(c))
         {
            if (!inWord)
            {
               curWord = new StringBuffer();
               inWord = true;
            }
            curWord.append(c);
         } else if (inWord)
         {
            inWord = false;
            result.add(noPlural(curWord.toString()));
         }
      }
      if (inWord)
         result.add(noPlural(curWord.toString()));
      return result;
   }

   public static String noHTMLLink(String input)
   {
      if (input == null)
         return null;
      // Each <a ...>text</a> is replaced by its inner text, and quoteReplacement keeps '$' and '\'
      // in that text literal rather than reading them as group references. The reluctant .*? stops
      // at the first closing tag, and without DOTALL a link whose content spans a line break is
      // not matched and stays as it is.
      Matcher matcher = patternA.matcher(input);
      StringBuffer sb = new StringBuffer();
      while (matcher.find())
         matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1)));
      matcher.appendTail(sb);
      // The second pass runs on the result of the first and unwraps <object> elements the same
      // way, so objects inside links are unwrapped too.
      matcher = patternObject.matcher(sb.toString());
      sb = new StringBuffer();
      while (matcher.find())
         matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1)));
      matcher.appendTail(sb);
      return sb.toString();
   }

   public static String noHTMLtag(String input)
   {
      if (input == null)
         return null;
      // Each run from '<' to the next '>' with at least one character between is removed, whatever
      // it holds; e.g. "<b>hi</b>" gives "hi".
      Matcher matcher = patternTag.matcher(input);
      StringBuffer sb = new StringBuffer();
      while (matcher.find())
         matcher.appendReplacement(sb, "");
      matcher.appendTail(sb);
      return sb.toString();
   }

   /**
    * Compiled once and shared by every call, while each call creates its own Matcher; matching
    * ignores case, including non-ASCII letters.
    */
   private static final Pattern patternA = Pattern.compile("<a\\b[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
   private static final Pattern patternObject = Pattern.compile("<object\\b[^>]*>(.*?)</object>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
   private static final Pattern patternTag = Pattern.compile("</?[^>]+>");

   /**
    * Digit width for a long; Long.MAX_VALUE has 19 digits, so every non-negative value fits
    * right-aligned.
    */
   private static final int longLength = 21;

   /** format signed long */
   public static String formatLong(long sortKey)
   {
      final StringBuffer result = new StringBuffer(longLength + 1);
      // The sign comes first as '-' or '=', so in string order negative keys come before the
      // others; the space padding right-aligns the digits, so non-negative keys compare as strings
      // in numeric order. Zero gets no digits: "=" followed by 21 spaces.
      result.append(sortKey < 0 ? '-' : '=');
      String longString = "";
      if (sortKey < 0)
         longString = Long.toString(-sortKey);
      else if (sortKey > 0)
         longString = Long.toString(sortKey);
      // Example: 42 gives "=", then 19 spaces, then "42", 22 characters in all.
      for (int fill = longLength - longString.length(); fill > 0; fill--)
         result.append(' ');
      result.append(longString);
      return result.toString();
   }

   /**
    * returns the number of digits needed for a long
    *
    * @param num
    *        the long number to measure
    * @param basis
    *        the base to express the number: below 2 or 10 for decimal,
    *        2, 4, 8, 16, 32, 64 computed from bits, others by logarithm
    */
   public static int magnitude(long num, int basis)
   {
      int magnitude = 0;
      // The decimal branch counts the characters of Long.toString, so a minus sign counts for a
      // negative number and 100 gives 3.
      if (basis < 2 || basis == 10)
         magnitude = Long.toString(num).length();
      else if (basis == 2)
         magnitude = 64 - Long.numberOfLeadingZeros(num - 1L);
      else if (basis == 4)
         magnitude = (65 - Long.numberOfLeadingZeros(num - 1L)) / 2;
      else if (basis == 8)
         magnitude = (66 - Long.numberOfLeadingZeros(num - 1L)) / 3;
      else if (basis == 16)
         magnitude = (67 - Long.numberOfLeadingZeros(num - 1L)) / 4;
      else if (basis == 32)
         magnitude = (68 - Long.numberOfLeadingZeros(num - 1L)) / 5;
      else if (basis == 64)
         magnitude = (69 - Long.numberOfLeadingZeros(num - 1L)) / 6;
      else
         magnitude = (int) Math.ceil(Math.log(num) / Math.log(basis));
      return magnitude;
   }

   /** append toMelt to buf, sharing a joining character present at both ends */
   public static void melt(StringBuffer buf, String toMelt)
   {
      if (toMelt == null || toMelt.isEmpty())
         return;
      // nothing to overlap with
      if (buf.length() == 0)
      {
         buf.append(toMelt);
         return;
      }
      // Only a shared character that is not a Java identifier part gets merged: "a/" with "/b"
      // gives "a/b", while "ab" with "bc" gives "abbc".
      final char lastBuf = buf.charAt(buf.length() - 1);
      final char firstMelt = toMelt.charAt(0);
      if (lastBuf != firstMelt)
      {
         buf.append(toMelt);
         return;
      }
      // identifier characters (letters, digits...) are never merged
      if (Character.isJavaIdentifierPart(lastBuf))
      {
         buf.append(toMelt);
         return;
      }
      // do not duplicate the joining character
      buf.append(toMelt.substring(1));
   }

   /**
    * Puts delim only between consecutive elements: {"a","b","c"} with ", " gives "a, b, c", an
    * empty array gives "", and a null element is appended as the text "null".
    */
   public static String glue(String[] toGlue, String delim)
   {
      final StringBuffer sb = new StringBuffer();
      boolean first = true;
      for (String aSeg : toGlue)
      {
         if (first)
            first = false;
         else
            sb.append(delim);
         sb.append(aSeg);
      }
      return sb.toString();
   }

   public static String[] wordWrap(String input, int maxWidth)
   {
      // marginalShort is 30% of maxWidth in integer arithmetic; a line that has reached maxWidth -
      // marginalShort is closed early when its last word ends with an endSegment character.
      final int marginalShort = maxWidth * 3 / 10;
      // Splitting on single spaces leaves empty strings where spaces repeat; these are skipped
      // below.
      final String[] words = input.split(" ");
      final LinkedList<String> lines = new LinkedList<String>();
      String currLine = "";
      for (String oneWord : words)
      {
         if (oneWord.isEmpty())
            continue;
         if (currLine.isEmpty())
            currLine = oneWord;
         else if (currLine.length() + oneWord.length() >= maxWidth)
         {
            // When the next word would reach maxWidth (the test leaves out the joining space), a
            // word ending in punctuation still joins the current line, which may then run past
            // maxWidth; otherwise the line is flushed and the word opens the next one. A single
            // word longer than maxWidth becomes a line of its own.
            if (endSegment.indexOf(oneWord.charAt(oneWord.length() - 1)) >= 0)
            {
               lines.add(currLine + ' ' + oneWord);
               currLine = "";
            } else
            {
               lines.add(currLine);
               currLine = oneWord;
            }
         } else
         {
            currLine += ' ' + oneWord;
            // Example with maxWidth 10 and threshold 7: "Hello," then "big" gives "Hello, big",
            // kept open as 'g' is no punctuation; "world." fails the length test but ends in '.',
            // so the only line is "Hello, big world." with 17 characters.
            if (currLine.length() >= maxWidth - marginalShort && endSegment.indexOf(oneWord.charAt(oneWord.length() - 1)) >= 0)
            {
               lines.add(currLine);
               currLine = "";
            }
         }
      }
      if (!currLine.isEmpty())
         lines.add(currLine);
      return lines.toArray(new String[0]);
   }

   /**
    * Characters that let wordWrap close a line when they end a word.
    */
   static private final String endSegment = ".,;?!:+])}%$£";

   /**
    * fill a set keeping the order of the array
    *
    * @param anArray
    *        the String array
    *
    * @return the corresponding set
    */
   public static LinkedHashSet<String> hashStrings(String[] anArray)
   {
      // LinkedHashSet keeps the first position of each distinct entry and drops later duplicates,
      // so {"b","a","b"} gives b then a.
      final LinkedHashSet<String> aSet = new LinkedHashSet<String>();
      for (String anEntry : anArray)
         aSet.add(anEntry);
      return aSet;
   }

   public static String firstUp(final String name)
   {
      // Only the first character is uppercased and the rest is left as it is; null or empty input
      // comes back unchanged.
      if (name == null || name.isEmpty())
         return name;
      return Character.toUpperCase(name.charAt(0)) + name.substring(1);
   }

   public static int searchBuffer(byte[] buffer, int len, byte[] pattern, int base)
   {
      // Returns the first index i >= base at which the whole pattern lies within the first len
      // bytes of buffer, or -1; an empty pattern always gives -1.
      final int lp = pattern.length;
      if (lp <= 0)
         return -1; // panic !
      // correct len to the real length of the buffer
      if (len > buffer.length)
         len = buffer.length;
      // After len is clamped to the array, the bound len - lp keeps every compared byte below len.
      // Example: buffer "abcabc", len 6, pattern "ca", base 0 gives 2; base 3 gives -1, because no
      // "ca" starts at index 3 or 4.
      for (int i = base; i <= len - lp; i++)
      {
         if (buffer[i] == pattern[0])
         {
            boolean gotIt = true;
            for (int j = 1; j < lp; j++)
            {
               if (buffer[i + j] != pattern[j])
               {
                  gotIt = false;
                  break;
               }
            }
            if (gotIt)
               return i;
         }
      }
      return -1;
   }

}
