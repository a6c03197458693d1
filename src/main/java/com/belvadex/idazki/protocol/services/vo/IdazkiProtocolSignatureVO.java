/*
 * Holds a signature and its numeric type; the empty constructor and setters let a mapper fill it
 * field by field, while the two-argument constructor builds it complete.
 */
package com.belvadex.idazki.protocol.services.vo;

/**
 * Firma de una transaccion: el resultado y su tipo (IdazkiProtocolTransactionVO.SIGN_TYPE_*).
 * Bean para Jackson.
 */
public class IdazkiProtocolSignatureVO {

    private String signature;
    /**
     * Stays 0 after the empty constructor until setSignatureType is called.
     */
    private int signatureType;

    public IdazkiProtocolSignatureVO() {
    }

    public IdazkiProtocolSignatureVO(String signature, int signatureType) {
        this.signature = signature;
        this.signatureType = signatureType;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(int signatureType) {
        this.signatureType = signatureType;
    }
}
