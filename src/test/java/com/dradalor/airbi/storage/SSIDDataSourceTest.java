/*
 * Checks the SSID store against a real database under Robolectric: the method must open the source
 * before inserting, and close it at the end. Duplicate names are kept as separate rows, lookups
 * need the exact stored text, and deleteAll leaves nothing that matches.
 */
package com.dradalor.airbi.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSIDDataSourceTest {

    @Test
    public void listedSsidsMatchExactlyAndDeleteAllEmptiesTheTable() {
        SSIDDataSource source = new SSIDDataSource(RuntimeEnvironment.getApplication());
        source.open();
        // "Hotspot A" is given twice and the three-row count below shows that duplicates are
        // stored, not merged.
        assertTrue(source.insertElementToDBFromJSon(new ArrayList<>(Arrays.asList("Hotspot A", "Hotspot B", "Hotspot A"))));

        assertEquals(3, source.numberOfElements());
        assertTrue(source.isDradalorWiFi("Hotspot A"));
        // Lookup is case-sensitive: the lower-case form of a stored name does not match.
        assertFalse(source.isDradalorWiFi("hotspot a"));
        // A name with embedded quotes must be compared as literal text and so matches nothing.
        assertFalse(source.isDradalorWiFi("Hotspot A' OR '1'='1"));

        source.deleteAll();
        assertEquals(0, source.numberOfElements());
        assertFalse(source.isDradalorWiFi("Hotspot B"));
        source.close();
    }
}
