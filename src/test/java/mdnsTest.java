/*
 * Tests for the static mdns helper: main's console output, responders kept in a shared map under
 * the string they were created from, Enumeration-to-array conversion, and advertising, listing and
 * withdrawing services. Because responders live in that shared static map, each test destroys what
 * it creates in a finally block.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.jmdns.ServiceInfo;

import org.junit.Test;

public class mdnsTest {

    @Test
    public void mainPrintsGreetingThenArguments() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush sends every printed line to buf before the assertion; the finally restores the
        // real stream even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            mdns.main(new String[] {"hello", "world"});
        } finally {
            System.setOut(out);
        }
        // Stripping carriage returns lets the expected text match on platforms whose line
        // separator is \r\n.
        assertEquals("Hello, World in java\nhello\nworld\n", buf.toString().replace("\r", ""));
    }

    @Test
    public void createKeepsResponderUnderItsStringAndDestroyClosesIt() {
        mdns.create("127.0.0.1");
        javax.jmdns.JmDNS j = mdns.jmdns.get("127.0.0.1");
        assertNotNull(j);
        mdns.destroy("127.0.0.1");
        assertFalse(mdns.jmdns.containsKey("127.0.0.1"));
        // The implementation's isCanceled shows destroy closed the responder, not just dropped it
        // from the map.
        assertTrue(((javax.jmdns.impl.JmDNSImpl) j).isCanceled());
        try {
            // Names under .invalid are reserved never to resolve, so create must throw and leave
            // no entry behind.
            mdns.create("no.such.host.invalid");
            fail();
        } catch (RuntimeException e) {
        }
        assertFalse(mdns.jmdns.containsKey("no.such.host.invalid"));
    }

    @Test
    public void enumToStringArrayKeepsOrder() {
        String[] a = {"b", "a", "c"};
        assertArrayEquals(a, mdns.enumToStringArray(new java.util.Vector<String>(Arrays.asList(a)).elements()));
    }

    static HashMap<String, String> props(String v) {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("path", v);
        return p;
    }

    /**
     * Returns null for an absent name, which the withdrawal check relies on.
     */
    static ServiceInfo find(ServiceInfo[] infos, String name) {
        for (ServiceInfo i : infos)
            if (i.getName().equals(name))
                return i;
        return null;
    }

    @Test
    public void servicesAreAdvertisedListedAndWithdrawn() {
        String type = "_http._tcp.local.";
        mdns.create("127.0.0.1");
        mdns.create("localhost");
        try {
            // The returned handle is what removeService later takes to withdraw this service.
            int first = mdns.addService("127.0.0.1", type, "Web One", 8081, props("/one"));
            mdns.addService("127.0.0.1", type, "Web Two", 8082, props("/two"));
            // Listing through the other responder checks the adverts are visible beyond the one
            // that made them.
            ServiceInfo[] seen = mdns.getServices("localhost", type);
            ServiceInfo one = find(seen, "Web One"), two = find(seen, "Web Two");
            assertEquals(8081, one.getPort());
            assertEquals("/one", one.getPropertyString("path"));
            assertEquals(8082, two.getPort());
            assertEquals("/two", two.getPropertyString("path"));
            mdns.removeService("127.0.0.1", first);
            seen = mdns.getServices("127.0.0.1", type);
            assertNull(find(seen, "Web One"));
            assertNotNull(find(seen, "Web Two"));
        } finally {
            mdns.destroy("127.0.0.1");
            mdns.destroy("localhost");
        }
    }
}
