/*
 * Feeds XML as UTF-8 byte streams to TreeNode.parse and checks the nodes it builds. The cases
 * cover reading a Jabber stream one element per call and empty values for missing nodes. They also
 * cover entity and CDATA decoding, nested value search, errors on a closed stream, and NodeState
 * built from a home tree.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The parse rules of TreeNode, the XML reader of the station replies and the Jabber stream. */
public class TreeNodeTest {

    static InputStream in(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    /**
     * Each call reads only the next element, so repeated calls on one stream walk it element by
     * element.
     */
    static TreeNode parse(InputStream in) throws Exception {
        TreeNode node = new TreeNode();
        node.parse("", in);
        return node;
    }

    @Test
    public void readsOneElementAtATimeFromALiveStream() throws Exception {
        InputStream stream = in("<?xml version='1.0'?><stream:stream to='vendor.example' xmlns='jabber:client'>"
            + "<message from='a@b' type=\"chat\"><!-- c --><body>hi</body><composing/></message><presence/>");
        // The stream header comes back as its own childless node even though its end tag never
        // arrives; the XML declaration before it is passed over.
        TreeNode open = parse(stream);
        assertEquals("stream:stream", open.getName());
        assertEquals(0, open.children.size());
        TreeNode message = parse(stream);
        assertEquals("chat", message.getAttribute("type"));
        assertEquals("hi", message.getChildText("body"));
        assertTrue(message.hasChild("composing"));
        assertEquals("presence", parse(stream).name());
        // The stream is consumed exactly up to the end of the last element.
        assertEquals(0, stream.available());
    }

    @Test
    public void missingChildrenAndAttributesChainToEmptyValues() throws Exception {
        TreeNode iq = parse(in("<iq><query xmlns='jabber:iq:roster'/></iq>"));
        // Missing nodes chain without null checks: getChild of an absent name still gives a node
        // whose attributes and text read as empty strings.
        assertEquals("", iq.getChild("query").getChild("item").getAttribute("jid"));
        assertEquals("", iq.child("error").text("text"));
        assertFalse(iq.hasChild("error"));
        assertEquals("", iq.getAttribute("from"));
    }

    @Test
    public void decodesEntitiesCdataAndUtf8() throws Exception {
        // Named, decimal and hex character references are decoded in attributes and text, while
        // CDATA content is kept exactly as written.
        TreeNode body = parse(in("<body a='&quot;x&quot;'>a &amp; b &lt;&#233;&#x41;&gt; ñ<![CDATA[<i>&amp;</i>]]></body>"));
        assertEquals("\"x\"", body.getAttribute("a"));
        assertEquals("a & b <éA> ñ<i>&amp;</i>", body.text());
    }

    @Test
    public void optValueSearchesBelow() throws Exception {
        TreeNode rp = parse(in("<rp><op><cd>66</cd><zd>ab12</zd></op></rp>"));
        // optValue finds zd two levels down, and unlike getAttribute it gives null, not an empty
        // string, for an absent name.
        assertEquals("ab12", rp.optValue("zd"));
        assertNull(rp.optValue("sc"));
    }

    @Test
    public void aClosedStreamThrows() throws Exception {
        // A stray end tag, an element cut off before its end, and an empty stream must each throw
        // IOException.
        for (String xml : new String[] {"</stream:stream>", "<a><b>", ""}) {
            try {
                parse(in(xml));
                fail(xml);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void nodeStateReadsTheHomeTreeNames() throws Exception {
        TreeNode home = parse(in("<home label='Home'><submodule label='s'/><node label='News' type='modulo'>"
            + "<call type='true' target='news'/></node><node label='Web'/></home>"));
        NodeState top = new NodeState(home);
        NodeState news = new NodeState((TreeNode) home.children.elementAt(1));
        NodeState web = new NodeState((TreeNode) home.children.elementAt(2));
        assertTrue(top.isModule() && !news.isModule());
        assertTrue(new NodeState((TreeNode) home.children.elementAt(0)).isSubmodule);
        assertEquals("News true news", news.label + " " + news.call.type + " " + news.call.target);
        // A node without a call child still has a call object, whose type reads as the text
        // "null".
        assertEquals("null", web.call.type);
    }
}
