/*
 * Supplies a PIN to password callbacks: for each PasswordCallback, handle calls initPassword,
 * which either asks the user through a GUI dialog or, when PIN caching is enabled, decrypts a
 * cached PIN held in Parameter. The result is kept in passwordProtection, which
 * getPasswordProtection returns afterwards, so that getter gives null until handle has obtained a
 * PIN. Errors inside initPassword are only traced, and a missing password reaches the caller as an
 * IOException wrapping PasswordCallbackCanceledException.
 */
package belvadex.lib.crypto;

import belvadex.gui.GUI;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.CifradoUtils;
import com.belvadex.desktop.protocol.utils.DesktopProperties;
import belvadex.lib.utils.Utils;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class PasswordCallbackHandler implements CallbackHandler, PasswordExtractor{

	private KeyStore.PasswordProtection passwordProtection = null;
	private String aliasCertificado = "";
	
	public PasswordCallbackHandler(String aliasCertificado) {
		this.aliasCertificado = aliasCertificado;
	}	
	
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
	{
      for (Callback c : callbacks) 
      {
          if (c instanceof PasswordCallback) 
          {
        	  PasswordCallback pc = (PasswordCallback) c;
        	  // Runs again for every PasswordCallback, so each one can prompt anew; if
        	  // initPassword fails, the value from an earlier call stays in the field.
        	  initPassword();
        	  // The field is still null when initPassword failed before any earlier success.
        	  if (passwordProtection == null || passwordProtection.getPassword() == null ) {
        		  throw new IOException(new PasswordCallbackCanceledException());
              } else {
            		pc.setPassword(passwordProtection.getPassword());
              }
          } 
       }
    }
	
	private void initPassword() {
		try { 
			// With caching on, the PIN may come from the encrypted cache; otherwise the user is
			// always asked.
			if (Utils.isPinCacheEnabled()) {
				cargarPinCacheado();
			} else {
				String pin = "";

				// When showCNPinDialog is true, the certificate alias is appended to the
				// translated GUI_ENTERPIN_PKCS11 prompt; otherwise the generic GUI_ENTERPIN text
				// is shown.
				boolean mostrarVentanaPersonalizadaPin = DesktopProperties.getPropertyBooleanDefaultFalse(DesktopProperties.Keys.showCNPinDialog.name());
				if (mostrarVentanaPersonalizadaPin) {
				   pin = GUI.askPassword(i18n.get("GUI_ENTERPIN_PKCS11").translate() + this.aliasCertificado);
				} else {
				   pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
				}
				// If askPassword returns null, toCharArray throws here and the catch below only
				// logs it, leaving passwordProtection unchanged.
				passwordProtection= new KeyStore.PasswordProtection(pin.toCharArray());
			}
							 
		 } catch (i18nE e) {
			 // Both catches only log, so callers learn of a failure solely through the field
			 // handle checks.
			 Tracer.trace("error al obtener el pin", e);
         } catch (Exception e) {
        	 Tracer.trace("error al obtener el pin", e);
		}
	}
	
	public KeyStore.PasswordProtection getPasswordProtection() {
		return this.passwordProtection;
	}

	private void cargarPinCacheado() throws Exception {
		  // El usuario nunca ha introducido el pin o nunca se activo el cacheo  
		  if ("undefined".equals(Parameter.PIN) || "undefined".equals(Parameter.PASSWORD)) {
			  String pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
			  passwordProtection= new KeyStore.PasswordProtection(pin.toCharArray());
		   // Se activo el cacheo del pin: si la sesion ha expirado se vuelve a pedir, si no se descifra el pin cacheado
		  } else if(Utils.isPinSessionExpired()) {
			  String pin = GUI.askPassword(i18n.get("GUI_ENTERPIN").translate());
			  passwordProtection= new KeyStore.PasswordProtection(pin.toCharArray());			  
		  }else{
			// Parameter.PASSWORD is Base64 text whose decoded string builds the CifradoUtils, and
			// Parameter.PIN is the ciphertext it decrypts into the PIN.
			CifradoUtils cifradoUtils = new CifradoUtils(new String(Base64.getDecoder().decode(Parameter.PASSWORD)));
			passwordProtection= new KeyStore.PasswordProtection(cifradoUtils.decrypt(Parameter.PIN).toCharArray());			
		  }
	}	
}
