/*
 * Runs one request from the service. It builds a ServiceManager for the server address and
 * transaction id, and a HiApiManager that shares it. executeAction checks the client version
 * against what the service reports, reads the configuration, and dispatches on actionMethod. It
 * either runs sign or hash over the service's inputs or makes an XAdES node signature, then posts
 * the result back. sayHello only posts the JVM and client versions, and both public methods report
 * failures to the service as an error code, throwing only if that report itself fails.
 */
package com.belvadex.desktop.protocol.services;

import com.belvadex.desktop.protocol.exceptions.ProtocolAppException;
import com.belvadex.desktop.protocol.exceptions.RestServiceException;
import com.belvadex.desktop.protocol.utils.DesktopUtils;
import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolInputVO;
import com.belvadex.idazki.protocol.services.vo.IdazkiProtocolVersionVO;

import belvadex.gui.GUI;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IdazkiDesktopManager {
    private ServiceManager serviceManager;
    private HiApiManager coreManager;

    public IdazkiDesktopManager(String serverURL, String idTrans) throws Exception {
        serviceManager = new ServiceManager(serverURL, idTrans);
        // Creating HiApiManager clears the shared engine's inputs, so a new manager starts with
        // none.
        coreManager = new HiApiManager(serviceManager);

    }

    public void setOverrideConfig(Map<String, String> config) {
        coreManager.setOverrideConfig(config);
    }

    public void sayHello() {
        try {
            try {
                Tracer.trace("desktop-protocol | sayHello ");
                String versionJRE = System.getProperty("java.version");
                String versionIdazki = DesktopUtils.getClientVersion();
                // The versions are sent as the action output first, then setSayHello is called.
                serviceManager.setActionOutput("{\"JVM\": \"" + versionJRE + "\", \"idazkiVersion\": \"" + versionIdazki + "\"}");
                serviceManager.setSayHello();
            }
            catch (RestServiceException e) {
                // Service and runtime failures are wrapped so the single outer handler below
                // reports them.
                throw new ProtocolAppException(e);
            }
            catch (RuntimeException e) {
                throw new ProtocolAppException(e);
            }
        }
        catch (ProtocolAppException e) {
            Tracer.trace("Code: " + e.getCode(), e);
            try {
                // Reports the code to the service; if that call fails there is no channel left, so
                // it escapes as an unchecked exception.
                serviceManager.setError(e.getCode());
            }
            catch (RestServiceException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    public void executeAction() {
        try {
            try {
                IdazkiProtocolVersionVO idazkiProtocolVersionVO = serviceManager.getVersionInfo();
                String clientCurrentVersion = DesktopUtils.getClientVersion();
                // Runs first, so a rejected or declined version aborts before any configuration is
                // read.
                testVersion(idazkiProtocolVersionVO, clientCurrentVersion);

                // Check supported actionMethod
                Map<String, String> config = serviceManager.getConfig();
                // A missing actionMethod gives null, and the equals call below then throws a
                // NullPointerException, which the RuntimeException handler turns into a reported
                // error.
                String actionMethod = config.get(HiApiManager.CustomOptions.actionMethod.name());
                Map<String, String> actionConfig = serviceManager.getActionConfig();

                if (actionMethod.equals(HiApiManager.Action.sign.name()) || actionMethod.equals(HiApiManager.Action.hash.name())) {
                    // Load service inputs
                    int inputCount = serviceManager.getInputCount();
                    List<IdazkiProtocolInputVO> idazkiProtocolInputVOList = new ArrayList<IdazkiProtocolInputVO>();
                    // Inputs are fetched by position 0 to inputCount - 1; doAction uses the same
                    // positions when it reports results.
                    for (int idx = 0; idx < inputCount; idx++) {
                        IdazkiProtocolInputVO idazkiProtocolInputVO = serviceManager.getInput(idx);
                        idazkiProtocolInputVOList.add(idazkiProtocolInputVO);
                    }

                    // Launch Action
                    boolean actionOutput = false;
                    if (actionMethod.equals(HiApiManager.Action.sign.name())) {
                        actionOutput = coreManager.doAction(HiApiManager.Action.sign, config, actionConfig, idazkiProtocolInputVOList);
                    }
                    else if (actionMethod.equals(HiApiManager.Action.hash.name())) {
                        actionOutput = coreManager.doAction(HiApiManager.Action.hash, config, actionConfig, idazkiProtocolInputVOList);
                    }
                    // Sent as the text true or false; doAction throws rather than return false, so
                    // on this path it is true.
                    serviceManager.setActionOutput(String.valueOf(actionOutput));
                }
                else if (actionMethod.equals(HiApiManager.Action.signXAdESEnvelopedSelectNode.name()) || actionMethod
                        .equals(HiApiManager.Action.signXAdESEnvelopedSelectNodeBase64.name())) {
                    // Both XAdES names share one path; only the Base64 variant sets the flag.
                    boolean isbase64Encoded = actionMethod.equals(HiApiManager.Action.signXAdESEnvelopedSelectNodeBase64.name());
                    String actionOutput = coreManager.doSignXAdESEnvelopedSelectNode(isbase64Encoded, config, actionConfig);
                    serviceManager.setActionOutput(actionOutput);
                }
                else {
                    // Any other actionMethod is rejected here and reported through the outer
                    // handler.
                    throw new ProtocolAppException("actionMethod desconocido");
                }
            }
            catch (RestServiceException e) {
                throw new ProtocolAppException(e);
            }
            catch (RuntimeException e) {
                throw new ProtocolAppException(e);
            }
        }
        catch (ProtocolAppException e) {
            Tracer.trace("Code: " + e.getCode(), e);
            try {
                serviceManager.setError(e.getCode());
            }
            catch (RestServiceException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    private void testVersion(IdazkiProtocolVersionVO idazkiProtocolVersionVO, String clientCurrentVersion) throws ProtocolAppException {
        // Checks run in order: updateable, too new, too old. An updateable client that chooses to
        // continue still goes on to the other two checks.
        if (DesktopUtils.isClientUpdateable(idazkiProtocolVersionVO, clientCurrentVersion)) {
            try {
                boolean continuar = GUI.updateableVersionDialog("GUI_UPDATEABLEVERSION");
                if (!continuar) {
                    // Declining the update is thrown as i18nE so that the catch below maps it to
                    // ERR_UPDATED.
                    throw new i18nE(i18n.get("ERR_UPDATED"));
                }
            }
            catch (i18nE e) {
                throw new ProtocolAppException(e.getCause(), "ERR_UPDATED");
            }
        }
        if (DesktopUtils.isClientTooNew(idazkiProtocolVersionVO, clientCurrentVersion)) {
            try {
                GUI.tooNewVersionDialog("GUI_TOONEWVERSION");
            }
            catch (i18nE e) {
                throw new ProtocolAppException(e.getCause(), "ERR_APP_CLIENTINCOMPATIBLE");
            }
            // Reached whether or not the dialog succeeded, so a too-new client never proceeds.
            throw new ProtocolAppException("El cliente es demasiado nuevo para invocar el servicio " + idazkiProtocolVersionVO.toString(),
                    "ERR_APP_CLIENTINCOMPATIBLE");
        }
        if (DesktopUtils.isClientTooOld(idazkiProtocolVersionVO, clientCurrentVersion)) {
            try {
                GUI.tooOldVersionDialog("GUI_TOOOLDVERSION");
                // Always thrown after the dialog, so a too-old client is always stopped with
                // ERR_UPDATED.
                throw new i18nE(i18n.get("ERR_UPDATED"));
            }
            catch (i18nE e) {
                throw new ProtocolAppException(e.getCause(), "ERR_UPDATED");
            }
        }
    }

}
