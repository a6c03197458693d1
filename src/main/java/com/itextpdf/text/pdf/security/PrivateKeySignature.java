/*
 * Signs a message with a private key through the standard Java Signature API, implementing
 * ExternalSignature. The constructor normalizes the hash name through DigestAlgorithms and takes
 * the encryption algorithm from the key itself. sign() then joins the two into one algorithm name
 * and asks the default provider lookup for a matching Signature. Each step also appends a
 * timestamped line to a local log file and prints to standard output.
 */
package com.itextpdf.text.pdf.security;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class PrivateKeySignature implements ExternalSignature {

    private PrivateKey pk;
    private String hashAlgorithm;
    private String encryptionAlgorithm;
    /**
     * Opens, writes and closes the file on every call, so no handle is kept between calls; an
     * IOException is dropped, so a logging failure never stops construction or signing.
     */
    private void log(String text) {
    try {
        java.io.FileWriter fw = new java.io.FileWriter("/tmp/log.txt", true);
        String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
        fw.write("[" + timestamp + "] BELVADEX FIX: " + text + "\n");
        fw.flush();
        fw.close();
    } catch (java.io.IOException e) {
    }
}
    /**
     * Constructor.
     *
     * BELVADEX: Always use default provider instead of the given one
     *
     * @param pk a private key
     * @param hashAlgorithm a hash algorithm
     * @param provider the provider (will be ignored and default used instead)
     */
    public PrivateKeySignature(PrivateKey pk, String hashAlgorithm, String provider) {
        this.pk = pk;
        this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigests(hashAlgorithm));
        // The key's own algorithm name is used as is, except that any name starting with "EC"
        // becomes "ECDSA", so both resolve to a name Signature.getInstance accepts.
        this.encryptionAlgorithm = pk.getAlgorithm();
        
        // BELVADEX: Fix algorithm names for ECC keys
        if (this.encryptionAlgorithm.startsWith("EC"))
            this.encryptionAlgorithm = "ECDSA";
        
        // BELVADEX: Log constructor call
        log("PrivateKeySignature constructor called");
        // The provider argument is only logged here and is never stored, so nothing later can use
        // it.
        log("  Original provider: " + provider);
        log("  Hash algorithm: " + hashAlgorithm);
        log("  Encryption algorithm: " + this.encryptionAlgorithm);
        log("  Using default provider instead of Apple");
        System.out.println("\ud83d\udd27 BELVADEX FIX: PrivateKeySignature created");
        System.out.println("   Original provider: " + provider);
        System.out.println("   Using default provider instead");
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public byte[] sign(byte[] message) throws GeneralSecurityException {
        // For example, hash "SHA256" with an RSA key gives "SHA256withRSA".
        String algorithm = hashAlgorithm + "with" + encryptionAlgorithm;
        
        // BELVADEX: Log signing attempt
        log("sign() method called with algorithm: " + algorithm);
        log("  Message length: " + message.length + " bytes");
        
        // Signature.getInstance is called without a provider, so the first installed provider
        // supporting the algorithm is used.
        try {
            // BELVADEX: Always use default provider
            Signature sig = Signature.getInstance(algorithm);
            sig.initSign(pk);
            sig.update(message);
            byte[] signature = sig.sign();
            
            // BELVADEX: Log successful signing
            log("  Signature created successfully, length: " + signature.length + " bytes");
            log("  Used default provider instead of Apple");
            System.out.println("\ud83d\udd27 BELVADEX FIX: Signed with algorithm " + algorithm + " using default provider");
            
            return signature;
        } catch (Exception e) {
            // Logs the failure, then rethrows the same exception unchanged to the caller.
            log("  Signing failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            throw e;
        }
    }
}
