/*
 * Plain stand-in for the phone's push registry of SMS connections, which MicroEmulator leaves
 * empty: started with "--impl org.microemu.cldc.sms.SmsPushRegistry", it takes PushRegistry's
 * place. Registrations are kept while the emulator runs; listConnections(true) names the
 * registered sms connections whose folder (see Connection) holds a waiting message.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Keeps sms registrations in two tables keyed by connection string, filled and emptied together.
 */
public class SmsPushRegistry implements PushRegistryDelegate, Implementation, ImplementationInitialization {
    private final Hashtable midlets = new Hashtable();
    private final Hashtable filters = new Hashtable();

    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /**
     * Unlike MIDP's PushRegistry, the filter is stored but never applied, the MIDlet class is
     * never checked, and registering a connection again overwrites it instead of throwing
     * IOException.
     */
    public void registerConnection(String connection, String midlet, String filter) throws ClassNotFoundException, IOException {
        if (!connection.startsWith("sms://:")) {
            throw new ConnectionNotFoundException(connection);
        }
        midlets.put(connection, midlet);
        filters.put(connection, filter);
    }

    public boolean unregisterConnection(String connection) {
        filters.remove(connection);
        return midlets.remove(connection) != null;
    }

    public String[] listConnections(boolean available) {
        Vector found = new Vector();
        for (Enumeration e = midlets.keys(); e.hasMoreElements();) {
            String connection = (String) e.nextElement();
            if (!available || Connection.next(Connection.folder(connection.substring(7))) != null) {
                found.addElement(connection);
            }
        }
        String[] list = new String[found.size()];
        found.copyInto(list);
        return list;
    }

    public String getMIDlet(String connection) {
        return (String) midlets.get(connection);
    }

    public String getFilter(String connection) {
        return (String) filters.get(connection);
    }

    public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
        throw new ConnectionNotFoundException("alarms are not served");
    }
}
