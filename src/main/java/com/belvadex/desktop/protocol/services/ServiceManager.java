/*
 * Wraps a remote transaction service reached over HTTP through the Utils helpers. The constructor
 * fixes a base URL and a "transactions" sub-URL, and every other call except the version query
 * builds its URL under that sub-URL. The token is set by the constructor, by setToken, or by
 * getToken, which asks the server to start a transaction and stores the id it returns. Response
 * bodies are decoded as UTF-8, and JSON bodies are parsed with Jackson. Failures come back as
 * RestServiceException, except in getToken, which reports them as i18nE.
 */
package com.belvadex.desktop.protocol.services;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvadex.desktop.protocol.exceptions.RestServiceException;
import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolInputVO;
import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolVersionVO;

import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ServiceManager {

    /**
     * Used both to decode every response body and to re-encode JSON text before Jackson parses it,
     * so the two sides always agree on the charset.
     */
    private static final String ENCODING_REST_SERVICE = "UTF-8";

    /**
     * Appended to the server URL once, in the constructor, so that every token-scoped service
     * hangs under serverURL/transactions.
     */
    private static final String UniverseTransaction = "transactions";

    /**
     * Keys of the form-parameter maps built by addSignature, setError, updateFileInput and
     * addSignature; PARAM_IDX is shared by updateFileInput and addSignature.
     */
    private static final String PARAM_PUT_SIGNATURE    = "base64-signature-result";
    private static final String PARAM_ERROR_MESSAGE   = "error-message";
    private static final String PARAM_IDX          = "idx";
    private static final String PARAM_INFILE          = "infile";
    private static final String PARAM_OUTFILE          = "outfile";

    /**
     * Relative paths of the remote operations. Paths with {placeholders} are filled with
     * String.replace before use. Most paths are appended after transactionServerURL/token, but
     * StartTransaction takes no token, GetVersionInfo hangs directly off serverURL, and
     * AddSignatureFile carries the token inside its own path.
     */
    private enum Services {
        StartTransaction("add"),
        SetOption("option/{option-key-id}/{option-value}/add"),
        GetConfiguration("configuration/get"),
        GetActionConfiguration("action/configuration/get"),
        AddActionOutput("action/output/add"),
        AddInput("input/add"),
        UpdateInputFile("input/update-intype-file"),
        GetInputCount("input/count/get"),
        AddSignature("signature/add"),
        AddSignatureFile("signaturefile-upload/{transaction-id}/{idx}/add"),
        GetSignature("signature/get"),
        PutError("error/add"),
        GetVersionInfo("version/info/get"),
        SetSayHello("status/update/hello");
        private String path;

        private Services(String path) {
            this.path = path;
        }
        public String getServiceName() {
            return this.path;
        }
    }

    private String transactionServerURL;
    private String token;
    private String serverURL;

    public ServiceManager(String serverURL, String token) throws Exception {
        this.transactionServerURL = serverURL + '/' + UniverseTransaction;
        this.serverURL = serverURL;
        this.token = token;
    }

    /**
     * Forzar el token.
     * @param token
     */
    public void setToken(String token){
        this.token = token;
    }

    /**
     * Sends a GET to transactions/add and treats the whole decoded body as the new transaction id.
     * It overwrites the field, so every later token-scoped call targets the new transaction.
     */
    public String getToken() throws i18nE {
        String fullURL = transactionServerURL + "/" + Services.StartTransaction.getServiceName();
        try {
            byte[] res = Utils.getHttp(fullURL);
            String newToken = new String(res, ENCODING_REST_SERVICE);
            Tracer.trace("desktop-protocol: " + newToken);
            // An empty body means no id was issued, and building URLs with "" would give paths
            // such as "transactions//input/count/get".
            if( newToken.length()==0 ) {
                throw new i18nE(i18n.get("ERR_INTERNALERROR"));
            }
            token = newToken;
            return token;
        } catch (i18nE e) {
            throw e;
        } catch (Exception e) {
            Tracer.trace("error", e);
            throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",fullURL));
        }
    }

    /**
     * Sends a POST with no form data to transactions/{token}/status/update/hello and ignores the
     * response.
     */
    public void setSayHello() throws RestServiceException {
        String fullURL = this.transactionServerURL + "/" + this.token + "/" + Services.SetSayHello.getServiceName();
        try {
            Utils.postHttp(fullURL);
        } catch (Exception e) {
            Tracer.trace("error", e);
            throw new RestServiceException(e);
        }
    }

    /**
     * Needs no token, because the URL is serverURL/version/info/get. The body is bound to
     * IdazkiProtocolVersionVO with Jackson. A parse failure is wrapped once in the inner catch and
     * then wrapped again by the outer one.
     */
    public IdazkiProtocolVersionVO getVersionInfo() throws RestServiceException {
        String fullURL = serverURL + "/" + Services.GetVersionInfo.getServiceName();
        Tracer.trace("desktop-protocol | setOption |  " + fullURL);
        IdazkiProtocolVersionVO versionInfo = null;
        try {
            byte[] res = Utils.getHttp(fullURL);
            String json = new String(res, ENCODING_REST_SERVICE);
            try {
                InputStream is = new ByteArrayInputStream(json.getBytes(ENCODING_REST_SERVICE));
                ObjectMapper mapper = new ObjectMapper();
                versionInfo = mapper.readValue(is, IdazkiProtocolVersionVO.class);
            } catch (IOException e) {
                Tracer.trace("Se ha producido un error al deserializar el json (version) " + json, e);
                throw new RestServiceException(e);
            }
            Tracer.trace("desktop-protocol | result: " + new String(res));
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
        return versionInfo;
    }

    /**
     * Key and value go into the path exactly as given. Example: key "lang", value "eu" gives
     * transactions/{token}/option/lang/eu/add. A value containing "/" would therefore add extra
     * path segments.
     */
    public void setOption(String key, String value) throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/" +
                Services.SetOption.getServiceName().replace("{option-key-id}", key)
                                            .replace("{option-value}", value);
        //zerbitzura deitzeko url-a sortu
        Tracer.trace("desktop-protocol | setOption |  " + fullURL );
        try {
            byte[] res = Utils.postHttp(fullURL, null, null, null);
            Tracer.trace("desktop-protocol | result: " + new String(res,ENCODING_REST_SERVICE ));
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * GETs transactions/{token}/configuration/get and turns the JSON object into a map. The
     * empty-body check makes a missing configuration an error rather than an empty map.
     */
    public Map<String, String> getConfig() throws RestServiceException {
        String fullURL;
            fullURL = transactionServerURL + "/" + token + "/" + Services.GetConfiguration.getServiceName();
        Tracer.trace("desktop-protocol | getConfig: " + fullURL );
        try {
            byte[] res = Utils.getHttp(fullURL);
            String config = new String(res, ENCODING_REST_SERVICE );
            Tracer.trace("desktop-protocol | getConfig: " + config);
            if( config.length()==0 ) {
                throw new Exception("No config found");
            }
            Tracer.trace("desktop-protocol | config: " + config);
            Map<String, String> map = getConfigurationMapFromJson(config);

            return map;
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * Same flow as getConfig, but against the action/configuration/get path.
     */
    public Map<String, String> getActionConfig() throws RestServiceException {
        String fullURL;
        fullURL = transactionServerURL + "/" + token + "/" + Services.GetActionConfiguration.getServiceName();
        Tracer.trace("desktop-protocol | getActionConfig: " + fullURL );
        try {
            byte[] res = Utils.getHttp(fullURL);
            String config = new String(res, ENCODING_REST_SERVICE );
            Tracer.trace("desktop-protocol | getActionConfig: " + config);
            if( config.length()==0 ) {
                throw new Exception("No config found");
            }
            Tracer.trace("desktop-protocol | config action: " + config);
            Map<String, String> map = getConfigurationMapFromJson(config);

            return map;
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * Sends the text as the single form field "action-output"; the server's response is discarded.
     */
    public void setActionOutput(String actionOutput) throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/"
                + Services.AddActionOutput.getServiceName();
        Tracer.trace("desktop-protocol | setSignResults |  " + fullURL );
        Map<String, String> params = new HashMap<String, String>();
        params.put("action-output", actionOutput);
        try {
            Utils.postFormHttp(fullURL, "*", params);
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * The body must be a bare decimal integer. Example: "3" gives 3, but "3\n" or "" makes
     * Integer.parseInt throw, and that is wrapped in RestServiceException.
     */
    public int getInputCount() throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/" + Services.GetInputCount.getServiceName();
        Tracer.trace("desktop-protocol | getInputCount: " + fullURL );
        try {
            byte[] res = Utils.getHttp(fullURL);
            String inputCountString = new String(res, ENCODING_REST_SERVICE );
            int inputCount = Integer.parseInt(inputCountString);
            Tracer.trace("desktop-protocol | getConfig: " + inputCountString );
            return inputCount;
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * The index is placed straight into the path; for example, 0 gives
     * transactions/{token}/input/0/get, and a null Integer gives ".../input/null/get". An empty
     * body raises i18nE, which the catch then wraps in RestServiceException.
     */
    public IdazkiProtocolInputVO getInput(Integer idx) throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/input/" + idx + "/get";
        try {
            byte[] res = Utils.getHttp(fullURL);
            String input = new String(res, ENCODING_REST_SERVICE );
            if( input.length()==0 ) {
                throw new i18nE(i18n.get("ERR_INVALIDPARAMETERS_PARAMETERS",fullURL));
            }
            IdazkiProtocolInputVO inputVO = IdazkiProtocolInputVO.getInstanceFromJSON(input);
            return inputVO;
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * Only builds the download URL for input idx and contacts nothing, so this method never
     * actually throws.
     */
    public String getInputUrl(Integer idx) throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/inputfile/" + idx + "/get";
        return fullURL;
    }

    /**
     * Sends the index and both file values as form fields to input/update-intype-file and traces
     * the decoded response.
     */
    public void updateFileInput(int idx, String infile, String outfile) throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/" + Services.UpdateInputFile.getServiceName();
        Tracer.trace("desktop-protocol | updateFileInput |  " + fullURL );
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_IDX, String.valueOf(idx));
        params.put(PARAM_INFILE, infile);
        params.put(PARAM_OUTFILE, outfile);
        try {
            byte[] res = Utils.postFormHttp(fullURL, "*", params);
            Tracer.trace("desktop-protocol | updateFileInput | result: " + new String(res,ENCODING_REST_SERVICE ) );
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * Sends the index together with the result string, under "base64-signature-result", as form
     * fields.
     */
    public void addSignature(int idx, String result) throws  RestServiceException{
        String fullURL = transactionServerURL + "/" + token + "/" + Services.AddSignature.getServiceName();
        Tracer.trace("desktop-protocol | addSignature |  " + fullURL );
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_IDX, String.valueOf(idx));
        params.put(PARAM_PUT_SIGNATURE, result);
        try {
            Utils.postFormHttp(fullURL, "*", params);
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * The token fills the {transaction-id} placeholder instead of being prefixed. Example: token
     * "abc", idx 2 gives transactions/signaturefile-upload/abc/2/add. The raw bytes are sent as a
     * multipart upload with an empty form map.
     */
    public void addSignatureFile(int idx, byte[] result) throws  RestServiceException{
        String fullURL = transactionServerURL + "/" + Services.AddSignatureFile.getServiceName()
                .replace("{transaction-id}", this.token)
                .replace("{idx}", String.valueOf(idx));
        Tracer.trace("desktop-protocol | addSignatureFile |  " + fullURL );
        try {
            Map<String, String> formObjects = new HashMap<String, String>();
            Utils.postHttpMultipart(fullURL, formObjects, result);
            Tracer.trace("desktop-protocol | addSignatureFile | ok");
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /**
     * Sends the message under "error-message"; the message and the server's reply both go to the
     * trace.
     */
    public void setError(String error) throws RestServiceException {
        String fullURL = transactionServerURL + "/" + token + "/" + Services.PutError.getServiceName();
        Tracer.trace("desktop-protocol | setError |  " + fullURL );
        Tracer.trace("desktop-protocol | error: " + error );
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_ERROR_MESSAGE, error);
        try {
            byte[] res = Utils.postFormHttp(fullURL, "*", params);
            Tracer.trace("desktop-protocol | setError: " + new String(res,ENCODING_REST_SERVICE) );
        } catch (Exception e) {
            throw new RestServiceException(e);
        }
    }

    /* Private functions */
    private static Map<String, String> getConfigurationMapFromJson(String json) throws JsonParseException,
            JsonMappingException, IOException {
        // Parses into a raw HashMap, so Jackson stores each JSON value as its natural Java type. A
        // number or nested object therefore sits in the Map<String, String> unchecked and fails
        // only when a caller reads it as a String.
        return new ObjectMapper().readValue(json.getBytes(ENCODING_REST_SERVICE), HashMap.class);
    }
}
