/*
 * Checks how ProtocolAppException picks its error code: a code passed in wins; without one, it
 * uses the first i18nE met when walking the cause chain from the outside in; with no i18nE, the
 * code is ERR_INTERNALERROR.
 */
package com.belvadex.desktop.protocol.exceptions;

import static org.junit.jupiter.api.Assertions.*;

import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import org.junit.jupiter.api.Test;

class ProtocolAppExceptionTest {

    @Test
    void codeIsTheGivenOneElseFirstI18nEInTheCausesElseInternalError() {
        // inner is the cause of outer, so a walk from outside reaches outer first.
        i18nE inner = new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
        i18nE outer = new i18nE(i18n.get("ERR_PIN_LOCKED"), inner);

        // The given code wins even though outer holds ERR_PIN_LOCKED.
        assertEquals("ERR_UPDATED", new ProtocolAppException(outer, "ERR_UPDATED").getCode());
        assertEquals("ERR_APP_CLIENTINCOMPATIBLE", new ProtocolAppException("texto", "ERR_APP_CLIENTINCOMPATIBLE").getCode());

        // The chain RestServiceException → RuntimeException → outer reaches outer before inner, so
        // its key is the code.
        assertEquals("ERR_PIN_LOCKED",
                new ProtocolAppException(new RestServiceException(new RuntimeException(outer))).getCode());
        // A null code falls back to the chain, where inner is the first i18nE.
        assertEquals("ERR_CANCELEDBYUSER", new ProtocolAppException(new RuntimeException(inner), null).getCode());

        // A chain with no i18nE, a plain message and null for both arguments all give the internal
        // error code.
        assertEquals("ERR_INTERNALERROR", new ProtocolAppException(new RestServiceException(new IllegalStateException())).getCode());
        assertEquals("ERR_INTERNALERROR", new ProtocolAppException("actionMethod desconocido").getCode());
        assertEquals("ERR_INTERNALERROR", new ProtocolAppException((String) null, (String) null).getCode());
    }
}
