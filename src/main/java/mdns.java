/*
 * Wraps JmDNS so native code can run mDNS responders keyed by an address string, register services
 * and watch service types. create stores a JmDNS instance in the jmdns map, and the service and
 * listener methods look it up by the same string, so create must run first for that string.
 * Registered services and listeners are appended to shared vectors, and their positions serve as
 * integer handles for later removal. Listener callbacks forward each event to native methods.
 */
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 *  JNI glue class between Java and the JmDNS library
 *
 */
public class mdns {

    /**
     * Keyed by the exact string given to create, not by the resolved address.
     */
    public static HashMap<String, JmDNS> jmdns = new HashMap<String, JmDNS>();
    /**
     * Entries are never removed, so an index returned earlier stays valid after removeService or
     * removeServiceListener.
     */
    public static Vector<ServiceInfo>    services = new Vector<ServiceInfo>();
    public static Vector<ServiceListener>    listeners = new Vector<ServiceListener>();

    /**
     * Each callback hands the event to native code before logging it.
     */
    static class WiliListener implements ServiceListener {
        public void serviceAdded(ServiceEvent event) {
            mdns.Add(event);
            System.out.println("Service added   : " + event.getName() + "."
                    + event.getType());
        }

        public void serviceRemoved(ServiceEvent event) {
            mdns.unRegister(event);
            System.out.println("Service removed : " + event.getName() + "."
                    + event.getType());
        }

        public void serviceResolved(ServiceEvent event) {
            mdns.Register(event);
            System.out.println("Service resolved: " + event.getInfo());
        }
    }

    public static void create (String strInetAddress)
    {
        try {
            InetAddress addr = InetAddress.getByName(strInetAddress);
            jmdns.put(strInetAddress, JmDNS.create(addr));
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown unchecked so the caller sees the failure, and no map entry is added.
            throw new RuntimeException(e);
        }
    }

    public static void destroy (String strInetAddress)
    {
        try {
            jmdns.get(strInetAddress).close();
            // Runs only after close succeeds; if close throws IOException, the entry stays in the
            // map.
            jmdns.remove(strInetAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int addServiceListener (String strInetAddress, String strType) {
        ServiceListener listener = new WiliListener();
        jmdns.get(strInetAddress).addServiceListener(strType, listener);
        listeners.addElement(listener);
        // The handle is this listener's index, so the first listener added returns 0.
        return listeners.size()-1;
    }

    public static ServiceInfo[] getServices (String strInetAddress, String strType)
    {
        return (jmdns.get(strInetAddress).list(strType));
    }

    /**
     * Returns the position of the new entry in services, which removeService takes as its handle,
     * or -1 if registration failed.
     */
    public static int addService (String strInetAddress, String strType, String strName, int port, HashMap<String, String> props) {
        try {
            ServiceInfo serviceInfo = ServiceInfo.create(strType, strName, port, 0, 0, props);
            jmdns.get(strInetAddress).registerService(serviceInfo);
            services.addElement(serviceInfo);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // Counts every registration so far: the third successful addService returns 2. A failed
        // registration adds nothing.
        return services.size()-1;
    }

    public static void Stop () {
        System.exit(0);
    }

    public static void iterateOverMap(Map<String,Object> map)
    {
        Iterator<Entry<String,Object>> iterator = map.entrySet().iterator();
        while(iterator.hasNext())
        {
            Entry<String,Object> pairs = iterator.next();
            // Each value must be a byte array, or the cast throws ClassCastException; bytes are
            // decoded with the platform default charset.
            keyValue(pairs.getKey(), new String((byte[])pairs.getValue()));
        }
    }

    public static String[] enumToStringArray (final Enumeration<String>LE) {
        Vector<String> v = new Vector<String>();
        while (LE.hasMoreElements()) {
            v.addElement(LE.nextElement());
        }
        String s[] = new String[v.size()];
        v.toArray(s);
        return s;
    }
    public static void removeService (String strInetAddress, int n) {
        // n must be a handle from addService, or Vector.get throws ArrayIndexOutOfBoundsException.
        jmdns.get(strInetAddress).unregisterService(services.get(n));

    }

    public static void removeServiceListener (String strInetAddress, int n, String strType) {
        // strType should match the type given when this listener was added.
        jmdns.get(strInetAddress).removeServiceListener(strType, listeners.get(n));
    }

    /**
     * Calling any of these before the native library is loaded throws UnsatisfiedLinkError.
     */
    static public native void keyValue (String key, String value);
    static public native void Register (ServiceEvent ev);
    static public native void unRegister (ServiceEvent ev);
    static public native void Add (ServiceEvent ev);

    public static void main(String[] args) {
        System.out.println("Hello, World in java");
        for (int i = 0; i < args.length; i++)
            System.out.println(args[i]);
    }

}
