package com.belvadex.desktop.protocol.exceptions;

/**
 * Error en la llamada a un servicio REST del servidor.
 */
public class RestServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestServiceException(Throwable cause) {
        super(cause);
    }
}
