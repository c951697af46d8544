package com.telnenix.mirror.server;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds one XPath and one factory per instance; each call parses its document with a fresh
 * DocumentBuilder.
 */
public class XPathUtil {

    private XPath mXPath;
    private DocumentBuilderFactory mDocumentBuilderFactory;

    public XPathUtil() {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        mXPath = xPathFactory.newXPath();
        mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Don't resolve external entities or DTDs from parsed documents
        try {
            mDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            mDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            mDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // Parser doesn't support these features; keep its defaults
        }
        mDocumentBuilderFactory.setXIncludeAware(false);
        mDocumentBuilderFactory.setExpandEntityReferences(false);
    }

    /**
     * Given an XPath expression and a path to the XML document evaluates the expression
     * and returns the result as a string.
     * @param xpathExpression XPath expression
     * @param path path to the XML document to which the expression is applied
     * @return evaluation result as per XPath expression
     * @throws IOException, SAXException
     */
    public String getStringValueFromXMLFile(String xpathExpression, String path) throws IOException, SAXException {
        try {
            DocumentBuilder builder = mDocumentBuilderFactory.newDocumentBuilder();
            // parse(String) treats the argument as a URI string, not just a file-system path.
            Document doc = builder.parse(path);

            XPathExpression expr = mXPath.compile(xpathExpression);
            // Evaluates to the XPath string value; an expression matching no nodes yields an empty
            // string, not null.
            return expr.evaluate(doc);
        } catch (XPathExpressionException e) {
            // A malformed expression surfaces as an unchecked IllegalArgumentException, while I/O
            // and parse errors keep their checked types.
            throw new IllegalArgumentException("Can't evaluate XPath expression", e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
}
