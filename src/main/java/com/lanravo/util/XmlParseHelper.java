package com.lanravo.util;

import java.io.IOException;

import javax.inject.Inject;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks an XML document (e.g. a compiled res/xml resource) into an {@link XmlParsable}: the
 * document's root element must be the parsable's root tag, and every direct child start tag is
 * handed to {@link XmlParsable#parseTag}, which reads it through {@link #getParser()} or drops it
 * with {@link #skip()}.
 */
public class XmlParseHelper {

    /**
     * An object that can be filled from the children of one root element.
     */
    public interface XmlParsable {
        String getRootTagName();

        /**
         * Called with the parser on the child's START_TAG; must leave it on the matching END_TAG.
         */
        void parseTag(XmlParseHelper helper, String tagName) throws IOException, XmlPullParserException;
    }

    private XmlPullParser mParser;

    @Inject
    public XmlParseHelper() {
    }

    public XmlPullParser getParser() {
        return mParser;
    }

    /**
     * Creates a clz instance with its no-arg constructor and fills it from the parser's document.
     */
    public <T extends XmlParsable> T parse(XmlPullParser parser, Class<T> clz) throws XmlPullParserException, IOException, InstantiationException, IllegalAccessException {
        T parsable = clz.newInstance();
        mParser = parser;

        // Move to the root element, past the document start and any processing instructions.
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            eventType = parser.next();
        }
        parser.require(XmlPullParser.START_TAG, null, parsable.getRootTagName());

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            parsable.parseTag(this, parser.getName());
        }
        return parsable;
    }

    /**
     * Skips the element whose START_TAG the parser is on, including all of its children.
     */
    public void skip() throws XmlPullParserException, IOException {
        if (mParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (mParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }
}
