package com.zaltefen.cyberscript;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The JVM's SAX parser with Android's default: Android's parser processes namespaces unless told not to, so the
 * app's handlers get element names as localName. Chosen for the tests through the system property
 * javax.xml.parsers.SAXParserFactory (pom.xml).
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
    /**
     * newDefaultInstance ignores the system property. newInstance would pick this class again and
     * recurse.
     */
    private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        jvm.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jvm.newSAXParser();
    }

    /**
     * Only features are forwarded. setNamespaceAware on this factory changes its own flag, not
     * jvm's.
     */
    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jvm.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jvm.getFeature(name);
    }
}
