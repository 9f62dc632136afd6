/*
 * Turns XML text into a sequence of callbacks on a SearchCallback, one character at a time,
 * without building a tree. Input arrives either as a whole byte array through parse, which decodes
 * it with decodeXml, or byte by byte through feedByte, which assembles UTF-8 characters; both
 * paths end in feedChar. feedChar appends to a shared buffer, switches on a numeric state, and
 * keeps a stack of open tag names to check end tags and detect the end of the root. A leaf element
 * is reported at its end tag with its text, while a parent is reported when its first child
 * starts.
 */
package de.talnolor.main;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Incremental XML parser driven by a character state machine; elements are reported to a {@link SearchCallback}.
 */
public final class XmlStreamParser {
    /**
     * Receives element events, plus cancel before the first character and onFinished once the root
     * element closes.
     */
    SearchCallback handler;
    /**
     * Characters of the token being scanned; cleared whenever a token is completed.
     */
    private StringBuffer buffer;
    /**
     * When not null, a copy of every character since a child element began, used to hand an
     * element's raw inner markup to the handler at its end tag.
     */
    private StringBuffer entityBuffer;
    /**
     * Names of open elements; created on the first character, pushed on the '>' of a start tag,
     * popped on the matching end tag.
     */
    private Stack tagStack;
    /**
     * Current state: 21 before any input, 22 after the root element ends, the others as handled in
     * feedChar.
     */
    int state;
    private String decodedText;
    private String attributeName;
    /**
     * Attributes and name of the element whose start tag has been read but not yet reported.
     */
    Hashtable attributes;
    String currentTag;
    /**
     * Unescaped text and CDATA gathered so far in the current element's body; set to null once a
     * child element begins.
     */
    private String bodyText;
    /**
     * Stack size when raw capture started, so that only the end tag at that same depth closes the
     * capture.
     */
    private int bodyDepth;
    /**
     * Pending UTF-8 bytes for feedByte; byteIndex counts how many are held.
     */
    private byte[] utf8Bytes = new byte[3];
    private int byteIndex = 0;

    public XmlStreamParser(SearchCallback handler) {
        this.bodyText = null;
        this.entityBuffer = null;
        this.handler = handler;
        // Starting in state 21 makes the first character reset the handler and the tag stack.
        this.state = 21;
        this.byteIndex = 0;
        this.buffer = new StringBuffer();
    }

    /**
     * Decodes the whole array and feeds each character in order; parse shares its state with
     * feedByte and feedChar, so mixing them continues the same document.
     */
    public final void parse(byte[] responseData) {
        this.decodedText = decodeXml(responseData);

        for (int i = 0; i < this.decodedText.length(); ++i) {
            char ch = this.decodedText.charAt(i);
            this.feedChar(ch);
        }
    }

    // Collects UTF-8 sequences of up to three bytes and feeds the decoded character.
    public void feedByte(byte byteValue) {
        this.utf8Bytes[this.byteIndex] = byteValue;
        ++this.byteIndex;
        // Masking with 255 turns Java's signed byte into 0..255 so the range and bit tests below
        // work.
        int firstByte = this.utf8Bytes[0] & 255;
        int secondByte;
        int thirdByte;
        if (this.byteIndex == 1) {
            // A byte below 128 is a complete ASCII character; any other lead byte waits for more
            // bytes.
            if (firstByte < 128) {
                this.feedChar((char)firstByte);
                this.byteIndex = 0;
            }
        } else if (this.byteIndex == 2) {
            // Two-byte form 110xxxxx 10xxxxxx, where secondByte holds the lead's bits shifted into
            // place. Example: C3 A4 gives (3 << 6) | 0x24 = 228. A lead byte of any other form
            // waits for a third byte.
            if ((firstByte & 224) == 192) {
                secondByte = (firstByte & 31) << 6;
                thirdByte = this.utf8Bytes[1] & 255;
                if ((thirdByte & 192) != 128) {
                    throw new IllegalArgumentException("UTF-8 error 1");
                }

                this.feedChar((char)(secondByte | thirdByte & 63));
                this.byteIndex = 0;
            }
        } else if (this.byteIndex == 3) {
            // With three bytes held, the lead must be 1110xxxx, so a continuation byte or a
            // four-byte lead throws here.
            if ((firstByte & 240) != 224) {
                throw new IllegalArgumentException("UTF-8 error 4");
            }

            // Assembles 4 + 6 + 6 bits in secondByte; each continuation byte must match 10xxxxxx.
            secondByte = (firstByte & 15) << 12;
            thirdByte = this.utf8Bytes[1] & 255;
            if ((thirdByte & 192) != 128) {
                throw new IllegalArgumentException("UTF-8 error 3");
            }

            secondByte |= (thirdByte & 63) << 6;
            int utf8ThirdByte = this.utf8Bytes[2] & 255;
            if ((utf8ThirdByte & 192) != 128) {
                throw new IllegalArgumentException("UTF-8 error 2");
            }

            this.feedChar((char)(secondByte | utf8ThirdByte & 63));
            this.byteIndex = 0;
        }

    }

    // State 21 is the initial state before any input; the other numbers are the parser's states.
    public final void feedChar(char ch) {
        // A finished parser stays in state 22 and never returns to state 21, so each document
        // needs a new instance.
        if (this.state == 21) {
            this.state = 0;
            this.handler.cancel();
            this.tagStack = new Stack();
        }

        this.buffer.append(ch);
        if (this.entityBuffer != null) {
            this.entityBuffer.append(ch);
        }

        int newCapacity;
        // Whenever fewer than five characters of capacity remain, the buffer is copied into one
        // with 2048 more; entityBuffer follows the same rule below.
        if (this.buffer.capacity() - this.buffer.length() < 5) {
            newCapacity = this.buffer.length() + 2048;
            this.buffer = new StringBuffer(newCapacity).append(this.buffer.toString());
        }

        if (this.entityBuffer != null && this.entityBuffer.capacity() - this.entityBuffer.length() < 5) {
            newCapacity = this.entityBuffer.length() + 2048;
            this.entityBuffer = new StringBuffer(newCapacity).append(this.entityBuffer.toString());
        }

        // State 0 lies between prolog items: whitespace is dropped and only '<' may start the next
        // one.
        if (this.state == 0) {
            trimBuffer(this.buffer);
            if (startsWith(this.buffer, "<")) {
                this.state = 1;
            } else if (this.buffer.length() != 0) {
                throw new IllegalArgumentException("Expected < at beginning of XML Stream found " + this.buffer);
            }
        } else if (this.state == 1) {
            // startsWith needs the buffer to equal the pattern exactly, so each test fires at the
            // moment enough characters have arrived: "<?" at two, "<!--" at four, "<!DOCTYPE" at
            // nine.
            trimBuffer(this.buffer);
            if (startsWith(this.buffer, "<?")) {
                this.state = 5;
            } else if (startsWith(this.buffer, "<!--")) {
                this.state = 4;
            } else if (startsWith(this.buffer, "<!DOCTYPE")) {
                this.state = 2;
            } else {
                // A letter as the second character starts the root element, with a letter meaning
                // a character whose case changes; more than ten unmatched characters throws.
                if (this.buffer.length() == 2 && Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                    this.state = 15;
                } else if (this.buffer.length() > 10) {
                    throw new IllegalArgumentException("Found " + this.buffer + " instead of tag at beginning of XML Stream");
                }
            }
        } else if (this.state == 5) {
            // States 5 and 4 skip a processing instruction or a comment up to its terminator and
            // return to state 0.
            if (endsWith(this.buffer, "?>")) {
                this.state = 0;
                this.buffer.setLength(0);
            }
        } else if (this.state == 4) {
            if (endsWith(this.buffer, "-->")) {
                this.state = 0;
                this.buffer.setLength(0);
            }
        } else if (this.state == 2) {
            // In a DOCTYPE, '>' ends it and '[' enters the internal subset (state 3), whose ']'
            // returns here.
            if (endsWith(this.buffer, ">")) {
                this.state = 0;
                this.buffer.setLength(0);
            } else if (endsWith(this.buffer, "[")) {
                this.state = 3;
                this.buffer.setLength(0);
            }
        } else if (this.state == 3) {
            if (endsWith(this.buffer, "]")) {
                this.state = 2;
                this.buffer.setLength(0);
            }
        } else if (this.state == 15) {
            // State 15 reads a tag name after '<'. "/>" makes a self-closing element that is
            // reported at once with empty attributes and true; its name is the buffer without "<"
            // and "/>".
            if (endsWith(this.buffer, "/>")) {
                this.currentTag = substring(this.buffer, 1, this.buffer.length() - 2);
                this.attributes = new Hashtable();
                this.handler.startSearch(this.currentTag, this.attributes, true, (String)null);
                this.currentTag = null;
                this.attributes = null;
                // A self-closing root ends the document; otherwise parsing continues between
                // siblings in state 11.
                if (this.tagStack.size() == 0) {
                    this.handler.onFinished();
                    this.state = 22;
                } else {
                    this.state = 11;
                }

                this.buffer.setLength(0);
            } else if (ch == '>') {
                // '>' pushes the name and enters the body with an empty bodyText; the start event
                // is deferred.
                this.currentTag = substring(this.buffer, 1, this.buffer.length() - 1);
                this.attributes = new Hashtable();
                this.tagStack.push(this.currentTag);
                this.state = 6;
                this.buffer.setLength(0);
                this.bodyText = "";
            } else {
                // Whitespace ends the name, and attributes follow in state 16.
                if (ch <= ' ') {
                    this.currentTag = substring(this.buffer, 1, this.buffer.length() - 1);
                    this.attributes = new Hashtable();
                    this.state = 16;
                }

            }
        } else if (this.state == 16) {
            // State 16 lies between attributes: "/>" and '>' act as for a bare name, and a letter
            // starts an attribute name in a fresh buffer.
            if (endsWith(this.buffer, "/>")) {
                this.handler.startSearch(this.currentTag, this.attributes, true, (String)null);
                this.currentTag = null;
                this.attributes = null;
                if (this.tagStack.size() == 0) {
                    this.handler.onFinished();
                    this.state = 22;
                } else {
                    this.state = 11;
                }

                this.buffer.setLength(0);
            } else if (ch == '>') {
                this.tagStack.push(this.currentTag);
                this.state = 6;
                this.buffer.setLength(0);
                this.bodyText = "";
            } else if (Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                this.buffer.setLength(0);
                this.buffer.append(ch);
                this.state = 17;
            }
        } else if (this.state == 17) {
            // The name ends at '=' or whitespace, and either way it is the buffer minus its last
            // character. Example: "id=" gives "id".
            if (ch == '=') {
                this.attributeName = substring(this.buffer, 0, this.buffer.length() - 1);
                this.state = 19;
                this.buffer.setLength(0);
            } else if (ch <= ' ') {
                this.attributeName = substring(this.buffer, 0, this.buffer.length() - 1);
                this.state = 18;
            }
        } else if (this.state == 18) {
            // After a name and whitespace, only more whitespace or '=' may follow.
            if (ch == '=') {
                this.state = 19;
                this.buffer.setLength(0);
            } else if (ch > ' ') {
                throw new IllegalArgumentException("Awaiting '=' in " + this.currentTag + " " + this.attributeName);
            }
        } else if (this.state == 19) {
            // Values must be double-quoted; any other non-space character throws.
            if (ch == '"') {
                this.state = 20;
                this.buffer.setLength(0);
            } else if (ch > ' ') {
                throw new IllegalArgumentException("Awaiting '\"' in " + this.currentTag + " " + this.attributeName);
            }
        } else if (this.state == 20) {
            if (ch == '"') {
                // The value is unescaped before it is stored; a repeated attribute name overwrites
                // the earlier value in the Hashtable.
                this.attributes.put(this.attributeName, unescape(substring(this.buffer, 0, this.buffer.length() - 1)));
                this.attributeName = null;
                this.buffer.setLength(0);
                this.state = 16;
            }
        } else {
            if (this.state == 11) {
                // State 11 follows an element inside the root: whitespace is skipped and only '<'
                // may follow, so text between sibling elements throws.
                trimBuffer(this.buffer);
                if (startsWith(this.buffer, "<")) {
                    this.state = 12;
                } else if (this.buffer.length() != 0) {
                    throw new IllegalArgumentException("Expected beginning of tag found " + this.buffer);
                }
            } else if (this.state == 12) {
                // Accepts a comment, an end tag or a child start tag; unlike state 1, there is no
                // processing instruction or DOCTYPE, and more than four unmatched characters
                // throws.
                trimBuffer(this.buffer);
                if (startsWith(this.buffer, "<!--")) {
                    this.state = 13;
                } else if (startsWith(this.buffer, "</")) {
                    this.state = 14;
                } else if (this.buffer.length() == 2 && Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                    this.state = 15;
                } else if (this.buffer.length() > 4) {
                    throw new IllegalArgumentException("Found " + this.buffer + " instead of tag");
                }
            } else if (this.state == 13) {
                if (endsWith(this.buffer, "-->")) {
                    this.state = 11;
                    this.buffer.setLength(0);
                }
            } else if (this.state == 14) {
                // End tag of an element that had children; the name between "</" and '>' must
                // match the top of the stack.
                if (ch == '>') {
                    String tag = substring(this.buffer, 2, this.buffer.length() - 1).trim();
                    if (!tag.equals((String)this.tagStack.peek())) {
                        throw new IllegalArgumentException("End tag " + tag + " != expected tag " + (String)this.tagStack.peek());
                    }

                    String rawBody = null;
                    // When capture began at this depth, the closing tag's characters are cut from
                    // entityBuffer and the rest becomes the end event's text. Example: inside <a>,
                    // capture "<b>x</b>\n</a>" minus "</a>" leaves "<b>x</b>\n".
                    if (this.entityBuffer != null && this.bodyDepth == this.tagStack.size()) {
                        this.entityBuffer.setLength(this.entityBuffer.length() - this.buffer.length());
                        rawBody = this.entityBuffer.toString();
                        this.entityBuffer = null;
                    }

                    this.tagStack.pop();
                    // End events carry the name with a leading '/' and null attributes.
                    this.handler.startSearch("/" + tag, (Hashtable)null, false, rawBody);
                    if (this.tagStack.size() == 0) {
                        this.handler.onFinished();
                        this.state = 22;
                    } else {
                        this.state = 11;
                    }

                    this.buffer.setLength(0);
                }
            } else if (this.state == 6) {
                // At '<', the text before it is unescaped onto bodyText and scanning restarts with
                // "<". While capture is on, text is simply dropped from buffer, since entityBuffer
                // already holds it.
                if (ch == '<') {
                    this.bodyText = this.bodyText + unescape(substring(this.buffer, 0, this.buffer.length() - 1));
                    this.buffer.setLength(0);
                    this.buffer.append(ch);
                    this.state = 7;
                } else if (this.entityBuffer != null) {
                    this.buffer.setLength(0);
                }
            } else if (this.state == 7) {
                // After '<' in a body, the next characters decide between a comment, an end tag, a
                // CDATA section or a child element.
                if (startsWith(this.buffer, "<!--")) {
                    this.state = 8;
                } else if (startsWith(this.buffer, "</")) {
                    this.state = 10;
                } else if (startsWith(this.buffer, "<![CDATA[")) {
                    this.buffer.setLength(0);
                    this.state = 9;
                } else if (this.buffer.length() == 2 && Character.toLowerCase(ch) != Character.toUpperCase(ch)) {
                    // A child element begins, so the parent is reported now with null text. A true
                    // answer starts raw capture, seeded with the two characters already read, and
                    // records the depth; state 15 then reads the child's name from the same
                    // buffer.
                    this.bodyText = null;
                    if (this.handler.startSearch(this.currentTag, this.attributes, false, (String)null)) {
                        this.entityBuffer = new StringBuffer(substring(this.buffer, 0, 2));
                        this.bodyDepth = this.tagStack.size();
                    }

                    this.currentTag = null;
                    this.attributes = null;
                    this.state = 15;
                } else if (this.buffer.length() > 10) {
                    throw new IllegalArgumentException("Found " + this.buffer + " instead of tag or entity in body of " + this.currentTag);
                }
            } else if (this.state == 10) {
                if (ch == '>') {
                    // End tag of a leaf element: the deferred start event goes out with the
                    // collected text, followed by the end event with null text.
                    String tag = substring(this.buffer, 2, this.buffer.length() - 1).trim();
                    if (!tag.equals((String)this.tagStack.peek())) {
                        throw new IllegalArgumentException("End tag " + tag + " != expected tag " + (String)this.tagStack.peek());
                    }

                    this.tagStack.pop();
                    this.handler.startSearch(this.currentTag, this.attributes, false, this.bodyText);
                    this.currentTag = null;
                    this.attributes = null;
                    this.bodyText = null;
                    this.handler.startSearch("/" + tag, (Hashtable)null, false, (String)null);
                    if (this.tagStack.size() == 0) {
                        this.handler.onFinished();
                        this.state = 22;
                    } else {
                        this.state = 11;
                    }

                    this.buffer.setLength(0);
                }
            } else if (this.state == 8) {
                // A comment inside a body keeps the text gathered before it, and collection then
                // resumes.
                if (endsWith(this.buffer, "-->")) {
                    this.state = 6;
                    this.buffer.setLength(0);
                }
            } else if (this.state == 9) {
                // CDATA content is appended without unescaping and without the "]]>" terminator;
                // the buffer was cleared after "<![CDATA[", so only the content remains.
                if (endsWith(this.buffer, "]]>")) {
                    this.bodyText = this.bodyText + substring(this.buffer, 0, this.buffer.length() - 3);
                    this.state = 6;
                    this.buffer.setLength(0);
                }
            } else if (this.state == 22) {
                // After the root element closes, only whitespace may follow.
                trimBuffer(this.buffer);
                if (this.buffer.length() != 0) {
                    throw new IllegalArgumentException("Found " + this.buffer + " after XML ends");
                }
            }

        }
    }

    /**
     * Replaces the five XML entities, &nbsp; and numeric references; an '&' that starts nothing
     * recognised is kept as is.
     */
    public static String unescape(String text) {
        int pos = 0;
        StringBuffer result = new StringBuffer();

        do {
            // Finds the next '&' from pos; with none left, the rest of the text is copied and the
            // loop ends, and empty input returns an empty string.
            int offset = text.indexOf(38, pos);
            if (offset < 0) {
                offset = text.length();
            }

            result.append(text.substring(pos, offset));
            int semicolonPos;
            if (text.startsWith("&amp;", offset)) {
                result.append('&');
                pos = offset + 5;
            } else if (text.startsWith("&lt;", offset)) {
                result.append('<');
                pos = offset + 4;
            } else if (text.startsWith("&gt;", offset)) {
                result.append('>');
                pos = offset + 4;
            } else if (text.startsWith("&apos;", offset)) {
                result.append("'");
                pos = offset + 6;
            } else if (text.startsWith("&quot;", offset)) {
                result.append("\"");
                pos = offset + 6;
            } else if (text.startsWith("&#8211;", offset)) {
                result.append("-");
                pos = offset + 7;
            } else if (text.startsWith("&nbsp;", offset)) {
                result.append('\u00a0');
                pos = offset + 6;
            } else {
                int rparen;
                // Example: "&#x41;" parses 41 in base 16 = 65 = 'A'; an unparsable number is
                // dropped from the output.
                if (text.startsWith("&#x", offset) && text.indexOf(59, offset) != -1) {
                    // Everything up to the first ';' after the '&' is consumed; a value that does
                    // not parse stays -1 and nothing is appended.
                    rparen = text.indexOf(59, offset);
                    semicolonPos = -1;

                    try {
                        semicolonPos = Integer.parseInt(text.substring(offset + 3, rparen), 16);
                    } catch (Exception e) {
                    }

                    if (semicolonPos != -1) {
                        appendCodePoint(result, semicolonPos);
                    }

                    pos = rparen + 1;
                } else if (text.startsWith("&#", offset) && text.indexOf(59, offset) != -1) {
                    rparen = text.indexOf(59, offset);
                    semicolonPos = -1;

                    try {
                        semicolonPos = Integer.parseInt(text.substring(offset + 2, rparen));
                    } catch (Exception e) {
                    }

                    if (semicolonPos != -1) {
                        appendCodePoint(result, semicolonPos);
                    }

                    pos = rparen + 1;
                } else if (text.startsWith("&", offset)) {
                    result.append("&");
                    pos = offset + 1;
                } else {
                    // Reached only when no '&' was found, since offset is then the text length;
                    // setting pos there ends the loop.
                    pos = offset;
                }
            }
        } while(pos < text.length());

        return result.toString();
    }

    /**
     * Appends a code point, as a surrogate pair when it lies above U+FFFF.
     */
    private static void appendCodePoint(StringBuffer sb, int cp) {
        if (cp > 0xFFFF) {
            // 0xD7C0 equals 0xD800 minus (0x10000 >> 10). Example: 0x1F600 gives 0xD83D, and the
            // low half is 0xDC00 + 0x200 = 0xDE00.
            sb.append((char)(0xD7C0 + (cp >> 10)));
            sb.append((char)(0xDC00 + (cp & 0x3FF)));
        } else {
            sb.append((char)cp);
        }
    }

    /**
     * Compares match against the tail of buffer, from the last character backwards; returns false
     * when match is longer than the buffer.
     */
    private static boolean endsWith(StringBuffer buffer, String match) {
        boolean result = false;
        int len = match.length();
        int bufferLen = buffer.length();
        if (len <= bufferLen) {
            result = true;

            for(int i = 0; i < len; ++i) {
                if (match.charAt(len - i - 1) != buffer.charAt(bufferLen - i - 1)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * True only when the buffer equals match exactly, not merely when it begins with it; feedChar
     * relies on this so each test fires once, at the pattern's length.
     */
    private static boolean startsWith(StringBuffer buffer, String match) {
        boolean result = false;
        int len = match.length();
        if (len == buffer.length()) {
            result = true;

            for(int i = 0; i < len; ++i) {
                if (match.charAt(i) != buffer.charAt(i)) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Strips characters up to and including space, such as tabs and newlines, from both ends in
     * place.
     */
    private static void trimBuffer(StringBuffer buffer) {
        while(buffer.length() != 0 && buffer.charAt(0) <= ' ') {
            buffer.deleteCharAt(0);
        }

        while(buffer.length() != 0 && buffer.charAt(buffer.length() - 1) <= ' ') {
            buffer.deleteCharAt(buffer.length() - 1);
        }

    }

    /**
     * Copies buffer characters begin to end-1 into a new String.
     */
    private static String substring(StringBuffer buffer, int begin, int end) {
        char[] chars = new char[end - begin];
        buffer.getChars(begin, end, chars, 0);
        return new String(chars);
    }

    /**
     * Decodes as UTF-8, falling back to StringUtils.bytesToString if that throws, then decodes the
     * raw bytes again with the encoding named in an XML declaration. Example:
     * encoding="ISO-8859-1" re-decodes with that charset, while an unknown charset keeps the first
     * result.
     */
    public static String decodeXml(byte[] rawData) {
        String tempString;
        try {
            tempString = StringUtils.decodeUtf8(rawData);
        } catch (Exception e) {
            tempString = StringUtils.bytesToString(rawData);
        }

        int idx1 = tempString.indexOf("<?");
        int idx2 = tempString.indexOf("?>") + 2;
        if (idx1 > -1 && idx2 > idx1) {
            String xmlHeader = tempString.substring(idx1, idx2);
            idx1 = xmlHeader.indexOf("encoding");
            String encoding = null;
            // Only a double-quoted encoding value is read; any other form leaves the first
            // decoding in place.
            if (idx1 > 0) {
                idx1 = xmlHeader.indexOf("\"", idx1);
                idx2 = xmlHeader.indexOf("\"", idx1 + 1);
                if (idx1 > -1 && idx2 > idx1) {
                    encoding = xmlHeader.substring(idx1 + 1, idx2);
                }
            }

            if (encoding != null) {
                try {
                    tempString = new String(rawData, encoding);
                } catch (Exception e) {
                }
            }
        }

        return tempString;
    }
}
