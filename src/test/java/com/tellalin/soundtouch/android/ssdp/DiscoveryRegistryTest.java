/*
 * Calls the static device and server registries directly to test how entries are added and aged
 * out. Before each test both registries are emptied, and a listener on each counts change
 * notifications in changes. Timestamps are in seconds, and entries are stamped 60 s in the past
 * against a max-age of 10. The lists are cleared again after each test so no entries carry over to
 * other tests in the same JVM.
 */
package com.tellalin.soundtouch.android.ssdp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The age-out rules of the speaker and music server lists (max-age from SSDP; -1 from jmDNS never expires). */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRegistryTest {
    /**
     * Seconds, to match the max-age values: an entry stamped now - 60 with a max-age of 10 is 50 s
     * past its age.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private int changes;

    @Before
    public void emptyLists() {
        SoundTouchDevice.clearDevices();
        ServerRegistry.close();
        // Registered after the lists are cleared; every notification from either registry adds one
        // to changes.
        SoundTouchDevice.registerListener(() -> changes++);
        ServerRegistry.registerListener(() -> changes++);
    }

    @After
    public void releaseLists() {
        SoundTouchDevice.clearDevices();
        ServerRegistry.close();
    }

    /**
     * Takes the first column of each row and sorts it, so comparisons do not depend on list order.
     */
    private static List<String> ids(List<String[]> list) {
        List<String> ids = new ArrayList<>();
        for (String[] row : list) {
            ids.add(row[0]);
        }
        java.util.Collections.sort(ids);
        return ids;
    }

    @Test
    public void devicesExpireAfterMaxAgeUnlessSeenAgainOrFoundOverJmDns() {
        // Trace: ...1 is stale. ...2 is stale and then seen again now. ...3 comes first with
        // max-age -1 and then again stale over SSDP. The empty and null ids are not added. That
        // makes three new ids, so three changes.
        SoundTouchDevice.addDevice("loc", "AAAAAAAAAAA1", 10, "127.0.0.1", now - 60);
        SoundTouchDevice.addDevice("loc", "AAAAAAAAAAA2", 10, "127.0.0.1", now - 60);
        SoundTouchDevice.addDevice("loc", "AAAAAAAAAAA2", 10, "127.0.0.1", now);
        SoundTouchDevice.addDevice("http://127.0.0.1:8090/XD/x", "AAAAAAAAAAA3", -1, "127.0.0.1", -1);
        SoundTouchDevice.addDevice("loc", "AAAAAAAAAAA3", 10, "127.0.0.1", now - 60);
        SoundTouchDevice.addDevice("loc", "", 10, "127.0.0.1", now);
        SoundTouchDevice.addDevice("loc", null, 10, "127.0.0.1", now);
        assertEquals("one change per new device", 3, changes);

        // ...1 expires (change 4). ...2 was refreshed. ...3 keeps its jmDNS entry although a later
        // SSDP entry for it is stale.
        SoundTouchDevice.ageOutDevices();

        assertEquals(List.of("AAAAAAAAAAA2", "AAAAAAAAAAA3"), ids(SoundTouchDevice.getDeviceList()));
        assertEquals(4, changes);
        // Removing an unknown id sends no change notification.
        SoundTouchDevice.removeDevice("BBBBBBBBBBBB");
        assertEquals("an unknown id changes nothing", 4, changes);
    }

    @Test
    public void serversExpireAfterMaxAgeUnlessSeenAgain() {
        // Trace: S1 stale; S2 stale and then refreshed; S3 stale and then given a timestamp of -1;
        // the empty id is ignored; s4 stale. That makes four new ids, so four changes.
        ServerRegistry.addServer("loc", "S1", 10, "127.0.0.1:8085", now - 60);
        ServerRegistry.addServer("loc", "S2", 10, "127.0.0.1:8086", now - 60);
        ServerRegistry.addServer("loc", "S2", 10, "127.0.0.1:8086", now);
        ServerRegistry.addServer("loc", "S3", 10, "127.0.0.1:8087", now - 60);
        ServerRegistry.addServer("loc", "S3", 10, "127.0.0.1:8087", -1);
        ServerRegistry.addServer("loc", "", 10, "127.0.0.1:8088", now);
        ServerRegistry.addServer("loc", "s4", 10, "127.0.0.1:8089", now - 60);
        assertEquals(4, changes);

        // S1, S3 and s4 are removed, one change each, giving 7: a -1 timestamp with a positive
        // max-age does not keep a server.
        ServerRegistry.removeExpiredServers();

        assertEquals(List.of("S2"), ids(ServerRegistry.getServerList()));
        assertEquals(7, changes);
    }
}
