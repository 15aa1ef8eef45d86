package com.obletix.client.plaform.xml;

import com.obletix.client.platform.xml.XPathException;
import com.obletix.client.platform.xml.XPathResult;
import com.obletix.client.platform.xml.XPathResult.XPathResultType;
import com.obletix.client.platform.xml.XmlNode;
import com.obletix.client.platform.xml.XmlParserException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XmlEngineImplTest {

    private static final String XML = "<pets><pet id=\"1\"><name>Rex</name></pet><pet id=\"2\"><name>Tom</name></pet></pets>";

    private final XmlEngineImpl engine = new XmlEngineImpl();

    private static List<String> texts(XPathResult result) {
        List<String> texts = new ArrayList<>();
        for (XmlNode node : result.getMatchingNodes()) {
            texts.add(node.toString());
        }
        return texts;
    }

    @Test
    public void theResultTypeIsTheOneOfTheExpression() throws Exception {
        XPathResult nodes = engine.evaluateXpath("/pets/pet/name", XML);
        assertEquals(XPathResultType.OrderedNodeSnapshot, nodes.getResultType());
        assertEquals("[<name>Rex</name>, <name>Tom</name>]", texts(nodes).toString());
        assertEquals("[Tom]", texts(engine.evaluateXpath("/pets/pet[@id='2']/name/text()", XML)).toString());
        assertEquals("[1]", texts(engine.evaluateXpath("/pets/pet[1]/@id", XML)).toString());
        assertTrue(engine.evaluateXpath("/pets/dog", XML).isEmpty());

        XPathResult string = engine.evaluateXpath("string(/pets/pet[2]/name)", XML);
        assertEquals(XPathResultType.String, string.getResultType());
        assertEquals("Tom", string.getStringValue());

        XPathResult number = engine.evaluateXpath("count(/pets/pet)", XML);
        assertEquals(XPathResultType.Number, number.getResultType());
        assertEquals(2.0, number.getNumberValue(), 0);

        XPathResult bool = engine.evaluateXpath("count(/pets/pet) > 5", XML);
        assertEquals(XPathResultType.Boolean, bool.getResultType());
        assertFalse(bool.getBooleanValue());
        assertFalse(bool.isEmpty());
    }

    @Test
    public void aBadExpressionOrDocumentThrows() throws Exception {
        try {
            engine.evaluateXpath("/pets/pet[", XML);
            fail("a bad expression throws");
        } catch (XPathException expected) {
            assertTrue(expected.getCause() != null);
        }
        try {
            engine.evaluateXpath("/pets", "<pets>");
            fail("a bad document throws");
        } catch (XmlParserException expected) {
            assertTrue(expected.getCause() != null);
        }
    }
}
