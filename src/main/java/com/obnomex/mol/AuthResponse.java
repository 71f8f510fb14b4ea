/*
 * Parses an XML reply from the sign-in server into plain fields: the root element's status,
 * msgcode and msgtext attributes, the text of the first authToken element, and each productId
 * element split into an id and an eight-digit date string. All parsing happens in the constructor,
 * so malformed input throws from there and no partly filled object is returned.
 */
package com.obnomex.mol;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class AuthResponse {

    final ExtAbo owner;

    String statusText;
    int status;

    String msgCode;
    String msgText;

    String authToken;
    /**
     * Stays null when the reply has no productId element; otherwise it holds one [id, date] pair
     * per element, in document order.
     */
    List<String[]> productIds;

    protected AuthResponse (ExtAbo owner, String xml) throws IOException, ParserConfigurationException, SAXException {
        this.owner = owner;

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // external entities are never resolved
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();

        statusText = root.getAttribute("status");
        // getAttribute yields an empty string when the attribute is absent, so a missing status
        // makes parseInt throw.
        status = Integer.parseInt(statusText);

        msgCode = root.getAttribute("msgcode");
        msgText = root.getAttribute("msgtext");

        NodeList nodes = root.getElementsByTagName("authToken");

        if (nodes.getLength() > 0) authToken = ((Element) nodes.item(0)).getTextContent();

        nodes = root.getElementsByTagName("productId");

        if (nodes.getLength() > 0) {
            productIds = new ArrayList<String[]>();

            for (int i=0; i<nodes.getLength(); i++) {
                String pid = ((Element) nodes.item(i)).getTextContent();

                // Skips the one character just before the last eight: for a 12-character value,
                // chars 0-2 become the id, char 3 is dropped and chars 4-11 are the date; a value
                // shorter than 9 characters throws.
                productIds.add(new String[] {
                        pid.substring(0, pid.length() - 9),     // productId
                        pid.substring(pid.length() - 8)         // yyyyMMdd
                });
            }
        }
    }

}
