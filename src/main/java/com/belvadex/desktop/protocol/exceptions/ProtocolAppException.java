package com.belvadex.desktop.protocol.exceptions;

import belvadex.lib.i18nE;

/**
 * Error de una accion del protocolo. Su codigo es el error que recibe el servidor.
 */
public class ProtocolAppException extends Exception {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_CODE = "ERR_INTERNALERROR";

    private final String code;

    public ProtocolAppException(Throwable cause) {
        this(cause, null);
    }

    public ProtocolAppException(String message) {
        this(message, null);
    }

    public ProtocolAppException(Throwable cause, String code) {
        super(cause);
        this.code = code;
    }

    public ProtocolAppException(String message, String code) {
        super(message);
        this.code = code;
    }

    /**
     * Codigo de error: el indicado al crearla; si no, el de la primera i18nE de
     * la cadena de causas; si no, ERR_INTERNALERROR.
     */
    public String getCode() {
        if (code != null) {
            return code;
        }
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (t instanceof i18nE) {
                return ((i18nE) t).getCode();
            }
        }
        return DEFAULT_CODE;
    }
}
