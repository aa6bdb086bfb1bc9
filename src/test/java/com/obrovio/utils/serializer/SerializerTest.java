package com.obrovio.utils.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SerializerTest {

    @Test
    public void nestedBlocksAndEscapedTextReadBackAsWritten() {
        // The text holds all five characters XML escapes (<, >, &, " and '), so a writer that
        // skipped escaping would break the parse or the readback of both the value and the
        // attribute.
        String text = "a<b & \"c\" 'd'>";
        Serializer writer = new Serializer();
        writer.initData("Root");
        writer.addProperty("Text", text);
        writer.addAttribute("attr", text);
        // A property with a null value followed by unnamed blocks reads back as a node whose list
        // holds those blocks, two here.
        writer.addProperty("List", null);
        writer.initData("");
        writer.addProperty("Item", "1");
        writer.endData(false);
        writer.initData("");
        writer.addProperty("Item", "2");
        writer.endData(false);
        writer.addProperty("Empty", null);
        // The root block is closed with true and the inner blocks with false.
        writer.endData(true);

        Serializer reader = new Serializer();
        reader.fromXML(writer.toXML());
        ArrayList<Serializer.SerializedNode> nodes = reader.getPropertyList();

        // The three nodes are Text, List and Empty. The attribute is not a node of its own; it
        // comes back on the Text node.
        assertEquals(3, nodes.size());
        assertEquals(text, nodes.get(0).value);
        assertEquals(text, nodes.get(0).attrs.get(0).getValue());
        assertEquals("List", nodes.get(1).name);
        assertEquals(2, nodes.get(1).list.size());
        assertEquals("2", nodes.get(1).list.get(1).value);
        assertEquals("Empty", nodes.get(2).name);
        // A property written with null reads back with a null value, not an empty string.
        assertNull(nodes.get(2).value);
    }

    // WebService.getFault and SynchroThread:1114-1118: the EntityData answer carried, escaped, in a Fault.
    @Test
    public void faultFragmentCarriesEntityDataXml() {
        String entityData = "<EntityData><XmlDataSerialized><Entity name=\"Orders\"><Row>"
                + "<Column name=\"$PK\">7</Column><Column name=\"Note\">x &amp; y</Column>"
                + "</Row></Entity></XmlDataSerialized></EntityData>";
        // The & is replaced before the <, so the &amp; inside entityData becomes &amp;amp; and
        // survives one round of unescaping. The other order would also turn each new &lt; into
        // &amp;lt;.
        String body = "<Fault><faultcode>s:Client</faultcode><faultstring>done</faultstring><detail>"
                + "<ServiceError><Code>2</Code><Message>" + entityData.replace("&", "&amp;").replace("<", "&lt;")
                + "</Message></ServiceError></detail></Fault>";

        Serializer faultReader = new Serializer();
        faultReader.fromXML(body, false);
        Serializer.SerializedNode fault = faultReader.getPropertyList().get(0);
        assertEquals("Fault", fault.name);
        // Fault's third child is detail (after faultcode and faultstring), its first child is
        // ServiceError, and that node's second child is Message.
        String message = fault.list.get(2).list.get(0).list.get(1).value;
        assertEquals(entityData, message);

        Serializer dataReader = new Serializer();
        dataReader.fromXML(message);
        EntityData response = new EntityData();
        response.deserialize(dataReader.getPropertyList());
        EntityRow row = response.getXmlDataSerialized().getEntity().getRowAt(0);
        assertEquals("7", row.getColumnValue("$PK"));
        // Parsing the message unescapes a second time, so &amp; ends up as a plain &.
        assertEquals("x & y", row.getColumnValue("Note"));
    }

    // WebService.getHeaders: a header of sibling elements gives them all; no header gives no list.
    @Test
    public void headerFragmentGivesItsElements() {
        Serializer reader = new Serializer();
        reader.fromXML("<Session>abc</Session><Version>1.14.5</Version>");
        assertEquals(2, reader.getPropertyList().size());
        assertEquals("1.14.5", reader.getPropertyList().get(1).value);

        // Empty input gives a null list, not an empty one. It also replaces the list from the
        // previous call on the same reader.
        reader.fromXML("");
        assertNull(reader.getPropertyList());
    }
}
