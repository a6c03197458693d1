/*
 * Pins down how Version orders strings and how DesktopUtils checks a client against a fixed
 * service version record.
 */
package com.belvadex.desktop.protocol.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolVersionVO;

import org.junit.jupiter.api.Test;

class VersionTest {

    private static int compare(String a, String b) {
        return new Version(a).compareTo(new Version(b));
    }

    @Test
    void comparesNumberByNumberWithMissingOrTextPartsAsZero() {
        // These cases require a numeric comparison part by part: 1.10 beats 1.9.9, and 1.09 equals
        // 1.9, so 1.09.1 wins by its extra part.
        assertEquals(0, compare("2.0", "2.0.0"));
        assertEquals(-1, compare("1.9.9", "1.10"));
        assertEquals(1, compare("2.1", "2.0.5"));
        assertEquals(1, compare("1.09.1", "1.9"));
        assertEquals(0, compare("2.casads", "2.0"));
        assertEquals(-1, compare("", "0.0.1"));
    }

    @Test
    void clientVersionsWithSuffixes() {
        // Minimum 1.0, maximum and latest 2.0: the text after the hyphen must not move 2.0-final
        // past either bound.
        IdazkiProtocolVersionVO service = new IdazkiProtocolVersionVO("1.0", "2.0", "2.0", "2.0", "2.0", "2.0", "http://x");
        assertTrue(DesktopUtils.isClientTooNew(service, "2.1-casads"));
        assertTrue(DesktopUtils.isClientTooOld(service, "0.0.1-vadsas"));
        assertTrue(DesktopUtils.isClientUpdateable(service, "1.09.1-cvasa"));
        assertFalse(DesktopUtils.isClientTooNew(service, "2.0-final"));
        assertFalse(DesktopUtils.isClientUpdateable(service, "2.0-final"));
    }
}
