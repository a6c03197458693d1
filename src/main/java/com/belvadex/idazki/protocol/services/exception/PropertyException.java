package com.belvadex.idazki.protocol.services.exception;

/**
 * Error al tratar las propiedades de un objeto del protocolo.
 */
public class PropertyException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyException(String msg, Exception ex) {
        super(msg, ex);
    }
}
