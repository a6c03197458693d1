/*
 * IdazkiServer: a small working stand-in for the hosts Idazki Desktop talks to: the Idazki REST
 * server (ServiceManager; transactions in memory as IdazkiProtocolTransactionVO keyed by uuid, the
 * token), a TSA (RFC 3161, timestamp-url: base/tsa or /tsa) and an OCSP responder
 * (va-universal-ocsp-url: base/ocsp or /ocsp). The TSA signs with an RSA key and a self-signed
 * certificate made at start; the OCSP responder answers as the issuer of the certificate asked
 * about when --issuers holds that issuer's key, else with its own self-signed certificate, which
 * is no authorized responder.
 *
 * Run from the project's root after the build (listens on 127.0.0.1 only; PORT 0 picks a free one):
 *   java -cp "target/classes:target/lib/*" stubs/IdazkiServer.java PORT [--min 1.0] [--max 9.9]
 *        [--last 3.6.1] [--revoked SERIAL,...] [--issuers P12 --issuers-password PW]
 * --min/--max/--last: clientMin/Max/LastVersion of version/info/get (the defaults let 3.6.1 pass
 * with no dialog); --revoked: serials the OCSP responder answers as revoked (decimal, or hex with
 * 0x); --issuers: a PKCS#12 whose key entries are the issuers the OCSP responder signs for. It
 * prints "IdazkiServer ready on port N" once listening, then one line per request.
 *
 * Base URL: http://127.0.0.1:PORT/<any path>, as DesktopUtils derives it from
 * idazki://127.0.0.1:PORT/<any path>/h/TOKEN. Under base/transactions/ (POST unless it ends in get):
 *   add                    GET: an empty transaction; POST: one seeded from a transaction JSON -> token
 *   T/option/K/V/add       configuration (K, V url-encoded)
 *   T/input/add            form inType inContent outType outContent inputConfig(JSON) -> its idx
 *   T/inputfile/I/add      body (raw, or a multipart file part): the url input's document; .../get serves it
 *   T/input/I/get  T/input/count/get  T/configuration/get  T/action/configuration/get
 *   T/input/update-intype-file  T/signature/add  T/action/output/add (status SIGN_EXECUTED)
 *   T/error/add (SIGN_EXECUTED_ERROR)  T/status/update/hello (SIGN_SAY_HELLO_FROM_DESKTOP)
 *   signaturefile-upload/T/I/add   multipart/form-data; the file part, base64, is input I's signature
 *   T/signature/get        JSON of all signatures
 *   T/get                  the transaction (status, errors, actionOutput, signatureList...)
 * and base/version/info/get. Unknown token or path: 404.
 */

import com.belvadex.idazki.protocol.services.vo.*;
import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolTransactionVO.TransactionStatus;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.*;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.regex.*;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;
import static java.nio.charset.StandardCharsets.*;

public class IdazkiServer {

    static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    static final Map<String, IdazkiProtocolTransactionVO> TX = new HashMap<>();
    static final Map<String, byte[]> FILES = new HashMap<>();          // "token/idx" -> document
    static final Map<String, String> OPT = new LinkedHashMap<>();
    static final Set<BigInteger> REVOKED = new HashSet<>();
    static final Map<X509Certificate, PrivateKey> ISSUERS = new LinkedHashMap<>();
    static final Date REVOKED_AT = new Date(System.currentTimeMillis() - 86400_000L);
    static long serial = System.currentTimeMillis();
    static KeyPair ocspKey;
    static X509Certificate tsaCert, ocspCert;
    static TimeStampTokenGenerator tsaGen;

    /** An answer other than 200. */
    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    public static void main(String[] a) throws Exception {
        OPT.put("min", "1.0"); OPT.put("max", "9.9"); OPT.put("last", "3.6.1");
        OPT.put("revoked", ""); OPT.put("issuers", ""); OPT.put("issuers-password", "");
        boolean bad = a.length % 2 == 0 || !a[0].matches("\\d+");
        for (int i = 1; !bad && i < a.length; i += 2) {
            bad = !a[i].startsWith("--") || !OPT.containsKey(a[i].substring(2));
            if (!bad) OPT.put(a[i].substring(2), a[i + 1]);
        }
        if (bad) {
            System.err.println("usage: IdazkiServer PORT [--min|--max|--last|--revoked|--issuers|--issuers-password VALUE]...");
            System.exit(2);
        }
        for (String v : OPT.get("revoked").trim().split("\\s*,\\s*"))
            if (!v.isEmpty()) REVOKED.add(v.startsWith("0x") ? new BigInteger(v.substring(2), 16) : new BigInteger(v));
        if (!OPT.get("issuers").isEmpty()) {
            char[] pw = OPT.get("issuers-password").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(OPT.get("issuers"))) { ks.load(in, pw); }
            for (String alias : Collections.list(ks.aliases()))
                if (ks.isKeyEntry(alias)) ISSUERS.put((X509Certificate) ks.getCertificate(alias), (PrivateKey) ks.getKey(alias, pw));
        }

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair tsaKey = kpg.generateKeyPair();
        ocspKey = kpg.generateKeyPair();
        tsaCert = cert(tsaKey, "TSA", KeyPurposeId.id_kp_timeStamping);
        ocspCert = cert(ocspKey, "OCSP", KeyPurposeId.id_kp_OCSPSigning);
        tsaGen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                tsaKey.getPrivate(), tsaCert), sha1(), new ASN1ObjectIdentifier("1.2.3.4.1"));
        tsaGen.addCertificates(new JcaCertStore(List.of(tsaCert)));

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[0])), 0);
        server.createContext("/", IdazkiServer::handle);   // no executor: one request at a time
        server.start();
        System.out.println("IdazkiServer ready on port " + server.getAddress().getPort() + " " + OPT);
    }

    static org.bouncycastle.operator.DigestCalculator sha1() throws Exception {
        return new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1);
    }

    /** A self-signed certificate whose only (critical) extended key usage is purpose. */
    static X509Certificate cert(KeyPair kp, String cn, KeyPurposeId purpose) throws Exception {
        X500Name name = new X500Name("CN=Idazki stand-in " + cn + ",O=Idazki stand-in");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(++serial),
                new Date(now - 3600_000L), new Date(now + 3650L * 86400_000L), name, kp.getPublic());
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        int code = 200;
        String[] type = {"text/plain; charset=UTF-8"};
        byte[] out;
        try {
            out = route(ex, type);
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            out = (e instanceof Fail ? e.getMessage() : e.toString()).getBytes(UTF_8);
            type[0] = "text/plain; charset=UTF-8";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code
                + (code == 200 ? "" : " " + new String(out, UTF_8)));
        ex.getResponseHeaders().set("Content-Type", type[0]);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    static byte[] route(HttpExchange ex, String[] type) throws Exception {
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/"))
            if (!s.isEmpty()) p.add(URLDecoder.decode(s.replace("+", "%2B"), UTF_8));
        int n = p.size();
        String last = n == 0 ? "" : p.get(n - 1);

        if (last.equals("tsa")) {
            type[0] = "application/timestamp-reply";
            return new TimeStampResponseGenerator(tsaGen, TSPAlgorithms.ALLOWED)
                    .generate(new TimeStampRequest(body), BigInteger.valueOf(++serial), new Date()).getEncoded();
        }
        if (last.equals("ocsp")) {
            type[0] = "application/ocsp-response";
            return ocsp(body);
        }
        if (n >= 3 && String.join("/", p.subList(n - 3, n)).equals("version/info/get")) {
            need(method, "GET");
            return json(type, new IdazkiProtocolVersionVO(OPT.get("min"), OPT.get("max"), "1.0", "9.9",
                    OPT.get("last"), "1.0", "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/download"));
        }

        int t = p.indexOf("transactions");
        if (t < 0 || t == n - 1) throw new Fail(404, "not found");
        List<String> r = p.subList(t + 1, n);
        int c = r.size();
        if (c == 1 && r.get(0).equals("add")) return add(method, body);
        if (c == 4 && r.get(0).equals("signaturefile-upload") && r.get(3).equals("add")) {
            need(method, "POST");
            found(TX.get(r.get(1)), "transaction " + r.get(1)).addSignature(idx(r.get(2)), Base64.getEncoder().encodeToString(filePart(ex, body)),
                    IdazkiProtocolTransactionVO.SIGN_TYPE_FILE);
            return ok();
        }
        IdazkiProtocolTransactionVO tx = found(TX.get(r.get(0)), "transaction " + r.get(0));
        String cmd = String.join("/", r.subList(1, c));
        need(method, cmd.endsWith("get") ? "GET" : "POST");
        Map<String, String> f = form(ex, body);
        Matcher m;
        // option/K/V/add on the decoded segments, so that a value may hold %2F
        if (c == 5 && r.get(1).equals("option") && r.get(4).equals("add")) {
            tx.getConfiguration().put(r.get(2), r.get(3));
            tx.updateModifiedDate();
            return ok();
        }
        if ((m = Pattern.compile("input/(\\d+)/get").matcher(cmd)).matches()) return json(type, found(tx.getInput(idx(m.group(1))), "input " + m.group(1)));
        if ((m = Pattern.compile("inputfile/(\\d+)/(add|get)").matcher(cmd)).matches()) {
            String key = tx.getUuid() + "/" + idx(m.group(1));
            if (m.group(2).equals("add")) {
                FILES.put(key, filePart(ex, body));
                return ok();
            }
            type[0] = "application/octet-stream";
            return found(FILES.get(key), "document uploaded for input " + m.group(1));
        }
        switch (cmd) {
            case "get":
                return json(type, tx);
            case "configuration/get":
                return json(type, tx.getConfiguration());
            case "action/configuration/get":
                return json(type, tx.getActionConfiguration());
            case "input/count/get":
                return String.valueOf(tx.getInputs().size()).getBytes(UTF_8);
            case "input/add": {
                int i = tx.getInputs().size();
                tx.addInput(i, field(f, "inType"), f.get("inContent"), field(f, "outType"),
                        f.get("outContent"), f.get("inputConfig"));
                tx.updateModifiedDate();
                return String.valueOf(i).getBytes(UTF_8);
            }
            case "input/update-intype-file": {   // after the program's file choosers
                IdazkiProtocolInputVO in = found(tx.getInput(idx(field(f, "idx"))), "input " + f.get("idx"));
                if ("filechooser".equals(in.getInType())) in.setInType("file");
                if ("filechooser".equals(in.getOutType())) in.setOutType("file");
                if (f.get("infile") != null) in.setInContent(f.get("infile"));
                if (f.get("outfile") != null) in.setOutContent(f.get("outfile"));
                tx.updateModifiedDate();
                return ok();
            }
            case "signature/add":
                tx.addSignature(idx(field(f, "idx")), field(f, "base64-signature-result"),
                        IdazkiProtocolTransactionVO.SIGN_TYPE_BASE64);
                return ok();
            case "signature/get":
                return json(type, tx.getSignatureList());
            case "action/output/add":
                tx.setActionOutput(field(f, "action-output"));
                tx.setStatus(TransactionStatus.SIGN_EXECUTED);
                return ok();
            case "error/add":
                tx.setError(field(f, "error-message"));
                tx.setStatus(TransactionStatus.SIGN_EXECUTED_ERROR);
                return ok();
            case "status/update/hello":
                tx.setStatus(TransactionStatus.SIGN_SAY_HELLO_FROM_DESKTOP);
                return ok();
            default:
                throw new Fail(404, "not found: " + cmd);
        }
    }

    /** transactions/add: GET makes an empty transaction, POST one seeded from its JSON; answers the token. */
    static byte[] add(String method, byte[] body) throws Exception {
        if (!method.equals("GET") && !method.equals("POST")) throw new Fail(405, "use GET or POST");
        String token = UUID.randomUUID().toString();
        IdazkiProtocolTransactionVO tx = new IdazkiProtocolTransactionVO(token);
        if (method.equals("POST") && body.length > 0) JSON.readerForUpdating(tx).readValue(body);   // its fields over the defaults
        if (tx.getUuid() == null || tx.getUuid().isBlank()) tx.setUuid(token);
        TX.put(tx.getUuid(), tx);
        return tx.getUuid().getBytes(UTF_8);
    }

    /** o, or a 404 answer naming what was not found. */
    static <T> T found(T o, String what) {
        if (o == null) throw new Fail(404, "no " + what);
        return o;
    }

    static void need(String method, String wanted) {
        if (!method.equals(wanted)) throw new Fail(405, "use " + wanted);
    }

    static int idx(String s) {
        if (!s.trim().matches("\\d{1,9}")) throw new Fail(400, "bad idx " + s);
        return Integer.parseInt(s.trim());
    }

    static String field(Map<String, String> f, String name) {
        if (f.get(name) == null) throw new Fail(400, "missing form field " + name);
        return f.get(name);
    }

    static byte[] json(String[] type, Object o) throws Exception {
        type[0] = "application/json";
        return JSON.writeValueAsBytes(o);
    }

    static byte[] ok() {
        return "OK".getBytes(UTF_8);
    }

    /** The query's fields, and the body's when it is application/x-www-form-urlencoded. */
    static Map<String, String> form(HttpExchange ex, byte[] body) {
        Map<String, String> f = new HashMap<>();
        boolean isForm = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form");
        String all = Objects.toString(ex.getRequestURI().getRawQuery(), "") + "&" + (isForm ? new String(body, UTF_8) : "");
        for (String kv : all.split("&")) {
            String[] two = kv.split("=", 2);
            if (!kv.isEmpty()) f.put(URLDecoder.decode(two[0], UTF_8), two.length < 2 ? "" : URLDecoder.decode(two[1], UTF_8));
        }
        return f;
    }

    /** A multipart/form-data body's file part (with filename=), else its last part; any other body whole. */
    static byte[] filePart(HttpExchange ex, byte[] body) {
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!ct.toLowerCase().startsWith("multipart/") || !m.find()) return body;
        String chosen = null;
        String[] parts = new String(body, ISO_8859_1).split(Pattern.quote("--" + m.group(1)), -1);   // keeps every byte
        for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
            int h = parts[i].indexOf("\r\n\r\n");
            if (h < 0) continue;
            chosen = parts[i].substring(h + 4, Math.max(h + 4, parts[i].length() - 2));
            if (parts[i].substring(0, h).toLowerCase().contains("filename=")) break;
        }
        if (chosen == null) throw new Fail(400, "no part in multipart body");
        return chosen.getBytes(ISO_8859_1);
    }

    /**
     * A signed OCSP answer for each certificate asked about: revoked for --revoked serials, else good;
     * signed by the issuer of the first one if --issuers holds it, else by the stand-in's own key.
     */
    static byte[] ocsp(byte[] request) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(request);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        PrivateKey key = ocspKey.getPrivate();
        X509Certificate signer = ocspCert;
        for (Map.Entry<X509Certificate, PrivateKey> e : ISSUERS.entrySet())
            if (req.getRequestList().length > 0 && req.getRequestList()[0].getCertID().matchesIssuer(
                    new JcaX509CertificateHolder(e.getKey()), new JcaDigestCalculatorProviderBuilder().build())) {
                key = e.getValue();
                signer = e.getKey();
            }
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(SubjectPublicKeyInfo.getInstance(
                signer.getPublicKey().getEncoded()), sha1()));
        Date now = new Date();
        for (Req one : req.getRequestList()) {
            CertificateID id = one.getCertID();
            // Every serial not in --revoked is answered good, even one the issuer never issued.
            // This stub never answers unknown, a status RFC 6960 provides for certificates a
            // responder does not know.
            b.addResponse(id, REVOKED.contains(id.getSerialNumber())
                    ? new RevokedStatus(REVOKED_AT, CRLReason.keyCompromise) : CertificateStatus.GOOD,
                    now, new Date(now.getTime() + 86400_000L), null);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) b.setResponseExtensions(new Extensions(nonce));
        BasicOCSPResp basic = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key),
                new X509CertificateHolder[]{new JcaX509CertificateHolder(signer)}, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }
}
