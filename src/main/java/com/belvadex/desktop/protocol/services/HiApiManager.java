/*
 * Drives the shared HiAPI engine for one request. It merges the service configuration with an
 * optional local override and pushes options and a key store into the engine. It then either signs
 * a selected XML node directly, or feeds a list of inputs to a sign or hash run and sends each
 * result back through the ServiceManager. The engine is the process-wide singleton, so option,
 * input and output state set here stays in it between calls; the constructor clears its inputs.
 * doAction records how many outputs each input added so it can later read results back by
 * position.
 */
package com.belvadex.desktop.protocol.services;

import com.belvadex.desktop.protocol.exceptions.ProtocolAppException;
import com.belvadex.desktop.protocol.exceptions.RestServiceException;
import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolInputVO;

import belvadex.hiapi.HiAPI;
import belvadex.lib.Tracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiApiManager {
    /**
     * Configuration keys with special handling. In loadParams only signSetAdESLevel gets its own
     * call, and the other names are kept out of HiAPI's generic options; loadKeystore reads the
     * key-store ones.
     */
    public enum CustomOptions {
        signSetAdESLevel,
        setCryptoStoreAuto,
        actionMethod,
        useKeyStorePKCS12,
        pkcs12file,
        pkcs12passwd
    }

    /**
     * Keys read from the action configuration: signType is used by the sign step of doAction, the
     * others by doSignXAdESEnvelopedSelectNode.
     */
    public enum CustomActionOptions {
        signType,
        xmlDocumentBase64,
        nodeNameToSign,
        nodeNameToInsertSignature,
        c14method,
        xmlDocumentEncoding
    }

    /**
     * Values of the actionMethod option; doAction handles only sign and hash, and the other two go
     * to doSignXAdESEnvelopedSelectNode.
     */
    public enum Action {
        sign,
        hash,
        signXAdESEnvelopedSelectNode,
        signXAdESEnvelopedSelectNodeBase64
    }

    private HiAPI core;
    private ServiceManager service;
    /**
     * Optional map set by setOverrideConfig; its entries replace same-named keys of the service
     * configuration on each call.
     */
    private Map<String, String> configOverride;

    public HiApiManager(ServiceManager service) {
        this.service = service;
        this.core = HiAPI.singleton();
        // The engine is shared, so inputs left by an earlier use are dropped here before any new
        // addInput.
        this.core.clearInputs();
    }

    public void setOverrideConfig(Map<String, String> config) {
        configOverride = config;
    }

    // Copy of the config suitable for tracing, with the PKCS12 password hidden
    private static Map<String, String> maskSecrets(Map<String, String> config) {
        if (config == null || !config.containsKey(CustomOptions.pkcs12passwd.name())) {
            return config;
        }
        // Copying leaves the caller's map, which is still used for the real load, with its
        // password intact.
        Map<String, String> masked = new LinkedHashMap<String, String>(config);
        masked.put(CustomOptions.pkcs12passwd.name(), "****");
        return masked;
    }

    public String doSignXAdESEnvelopedSelectNode(boolean isBase64Encoded, Map<String, String> config, Map<String, String> actionConfig)
            throws ProtocolAppException {
        Tracer.trace("desktop-protocol | config: " + maskSecrets(config));
        if (configOverride != null) {
            // putAll writes into the caller's map, so an override key wins over the service value
            // and stays in that map after the call.
            config.putAll(configOverride);
        }
        loadParams(config);
        // The key store must load before signing; a failed load throws before any XML is touched.
        loadKeystore(config);

        // A key absent from actionConfig yields null, which is handed to HiAPI as is.
        String xmlDocumentBase64 = actionConfig.get(CustomActionOptions.xmlDocumentBase64.name());
        String nodeNameToSign = actionConfig.get(CustomActionOptions.nodeNameToSign.name());
        String nodeNameToInsertSignature = actionConfig.get(CustomActionOptions.nodeNameToInsertSignature.name());
        String c14method = actionConfig.get(CustomActionOptions.c14method.name());
        String xmlDocumentEncoding = actionConfig.get(CustomActionOptions.xmlDocumentEncoding.name());

        String output = null;
        if (isBase64Encoded) {
            output = core
                    .signXAdESEnvelopedSelectNodeBase64(xmlDocumentBase64, nodeNameToSign, nodeNameToInsertSignature, c14method, xmlDocumentEncoding);
        }
        else {
            output = core
                    .signXAdESEnvelopedSelectNode(xmlDocumentBase64, nodeNameToSign, nodeNameToInsertSignature, c14method, xmlDocumentEncoding);
        }
        if (output == null) {
            // A null result means the engine failed; its last error text is used for both
            // constructor arguments.
            throw new ProtocolAppException(core.getLastError(), core.getLastError());
        }
        return output;
    }

    // Keys that are not CustomOptions are passed to HiAPI as generic options, except "proxy"
    private void loadParams(Map<String, String> config) throws ProtocolAppException {
        for (String optionKey : config.keySet()) {
            try {
                // valueOf throws for any key that is not a CustomOptions name, so the catch block
                // is the path for generic options. Example: signSetAdESLevel is applied directly,
                // setCryptoStoreAuto matches the enum and falls through the switch untouched, and
                // a key like foo goes to setOption.
                CustomOptions customKey = CustomOptions.valueOf(optionKey);
                switch (customKey) {
                    case signSetAdESLevel:
                        String adeslvl = config.get(CustomOptions.signSetAdESLevel.name());
                        Tracer.trace("desktop-protocol | signSetAdESLevel: " + adeslvl);
                        core.signSetAdESLevel(adeslvl);
                        break;
                }
            }
            catch (Exception e) {
                // proxy is skipped here and never reaches the engine as an option.
                if (optionKey.equals("proxy")) {
                    continue;
                }
                core.setOption(optionKey, config.get(optionKey));
            }
        }
    }

    private void loadKeystore(Map<String, String> config) throws ProtocolAppException {
        String cryptostoreauto = config.get(CustomOptions.setCryptoStoreAuto.name());
        String usekeystorepkcs12 = config.get(CustomOptions.useKeyStorePKCS12.name());
        Tracer.trace("desktop-protocol | cryptostoreauto: " + cryptostoreauto);
        Tracer.trace("desktop-protocol | usekeystorepkcs12: " + usekeystorepkcs12);

        // PKCS12 takes precedence over the automatic store
        boolean loadOk = false;
        // Only the text true, in any letter case, selects the PKCS12 file; any other value or a
        // missing key falls back to the automatic store.
        if (usekeystorepkcs12 != null && "true".equalsIgnoreCase(usekeystorepkcs12)) {
            String pkcs12file = config.get(CustomOptions.pkcs12file.name());
            String pkcs12passwd = config.get(CustomOptions.pkcs12passwd.name());
            Tracer.trace("desktop-protocol | pkcs12file: " + pkcs12file);
            loadOk = core.setCryptoStorePkcs12(pkcs12file, pkcs12passwd);
        }
        else {
            loadOk = core.setCryptoStoreAuto();
        }
        if (!loadOk) {
            throw new ProtocolAppException(core.getLastError(), core.getLastError());
        }
    }

    public boolean doAction(Action action, Map<String, String> config, Map<String, String> actionConfig,
            List<IdazkiProtocolInputVO> inputs) throws ProtocolAppException, RestServiceException {
        Tracer.trace("desktop-protocol | config: " + maskSecrets(config));

        if (configOverride != null) {
            config.putAll(configOverride);
        }
        // Unlike the XAdES path, the key store is not loaded here; only the sign case below loads
        // it, so hash runs without one.
        loadParams(config);

        // Embed Inputs
        int idx = 0;
        // Declared outside the loop and never reset, so once one input used a file prompt, every
        // later input is also sent to updateFileInput.
        boolean updateFileIO = false;
        // One entry per input: how many engine outputs its addInput created, used later to locate
        // each input's results.
        List<Integer> elementCount = new ArrayList<Integer>();
        Iterator<IdazkiProtocolInputVO> it = inputs.iterator();
        while (it.hasNext()) {
            IdazkiProtocolInputVO idazkiProtocolInputVO = it.next();
            String intype = idazkiProtocolInputVO.getInType();
            String incontent = idazkiProtocolInputVO.getInContent();
            String outtype = idazkiProtocolInputVO.getOutType();
            String outcontent = idazkiProtocolInputVO.getOutContent();
            Map<String, String> inputConfig = idazkiProtocolInputVO.getInputConfig();

            Tracer.trace("desktop-protocol | inType: " + intype);
            Tracer.trace("desktop-protocol | outType: " + outtype);
            Tracer.trace("desktop-protocol | inputConfig: " + inputConfig);

            // Filesystem Prompts
            if (intype.equals("filechooser")) {
                updateFileIO = true;
                intype = "file";
                // Opens a chooser for reading; the chosen path replaces the content and is written
                // back into the input object. A null answer aborts the whole action.
                incontent = core.promptFilesystem(true, false, null);
                if (incontent == null) {
                    throw new ProtocolAppException(core.getLastError(), core.getLastError());
                }
                idazkiProtocolInputVO.setInContent(incontent);
            }
            if (outtype.equals("filechooser")) {
                updateFileIO = true;
                outtype = "file";
                // Same as above, but for a target to write to.
                outcontent = core.promptFilesystem(false, false, null);
                if (outcontent == null) {
                    throw new ProtocolAppException(core.getLastError(), core.getLastError());
                }
                idazkiProtocolInputVO.setOutContent(outcontent);
            }

            // Set Input Url
            if (intype.equals("url") && (incontent == null || "".equals(incontent) || "null".equals(incontent))) {
                incontent = service.getInputUrl(idx);
            }

            Tracer.trace("desktop-protocol | post-file/folder handlers");
            Tracer.trace("desktop-protocol | inType: " + intype);
            Tracer.trace("desktop-protocol | outType: " + outtype);
            Tracer.trace("desktop-protocol | inputConfig: " + inputConfig);

            if (outtype.equals("url")) {
                // The engine gets url outputs as inline; the input object keeps outType url, which
                // the second loop uses to upload bytes.
                outtype = "inline";
            }
            int before = core.getOutputCount();
            core.addInput(intype, incontent, outtype, outcontent, inputConfig);
            // Example: a folder input whose addInput adds 3 outputs records 3, and a single inline
            // input records 1.
            elementCount.add(core.getOutputCount() - before);
            if (updateFileIO) {
                // Reports the resolved in and out paths to the service for this index.
                service.updateFileInput(idx, incontent, outcontent);
            }
            idx++;
        }

        // Execute Action
        boolean actionOutput = false;
        switch (action) {
            case sign:
                // Only signing needs the key store; a failed load throws before sign is called.
                loadKeystore(config);
                String signtype = actionConfig.get(CustomActionOptions.signType.name());
                Tracer.trace("desktop-protocol | sign | signType: " + signtype);
                actionOutput = core.sign(signtype);
                break;
            case hash:
                Tracer.trace("desktop-protocol | hash");
                actionOutput = core.hash();
                break;
        }
        // The switch leaves actionOutput false for the two XAdES actions, so passing one of them
        // here ends in this exception.
        if (!actionOutput) {
            throw new ProtocolAppException(core.getLastError(), core.getLastError());
        }

        // Update Output Inline (a folder input adds one element per file)
        idx = 0;
        // Running sum of elementCount, giving each input's first output index; with counts [3, 1]
        // the second input reads element 3.
        int element = 0;
        it = inputs.iterator();
        while (it.hasNext()) {
            IdazkiProtocolInputVO idazkiProtocolInputVO = it.next();
            String outtype = idazkiProtocolInputVO.getOutType();

            // Reads the input object's original outType, so filechooser outputs land in the no-op
            // branch even though they were sent as file.
            if (outtype.equals("url")) {
                // The raw bytes of the output are uploaded as a file for this input index.
                byte[] outputResult = core.getOutputContentAsByteArray(element);
                service.addSignatureFile(idx, outputResult);
            }
            else if ("file".equals(outtype) || "filechooser".equals(outtype) || "folder".equals(outtype)) {
                // do nothing
            }
            else {
                // Other types, inline included, are read as text and sent as the signature for
                // this index.
                String outputResult = core.getOutputContent(element, true);
                service.addSignature(idx, outputResult);
            }
            element += elementCount.get(idx);
            idx++;
        }
        // Always true here, since a false result has already thrown.
        return actionOutput;
    }

}
