package belvadex.lib.crypto;

import belvadex.gui.SelectCertificateDialog;
import belvadex.lib.Parameter;
import belvadex.lib.Tracer;
import belvadex.lib.crypto.firefox.IdazkiKeyStore;
import belvadex.lib.crypto.firefox.keystoremanager.KeyStoreFactory;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import com.belvadex.desktop.protocol.utils.DesktopProperties;
import belvadex.lib.utils.ExceptionUtil;
import belvadex.lib.utils.Filesystem;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * CertKeyStore permite utilizar un KeyStore de datos para obtener claves para el firmado o
 * validación.
 */
public class CertKeyStore {

  private static final String CERT_POLICY_DNI_AUTHN = "2.16.724.1.2.2.2.4";

  /**
   * This stays null until one of the use methods sets it, and every lookup method dereferences it.
   */
  IdazkiKeyStore m_keyStore;

  /**
   * Filled once by the constructor and read by getParentCertificate.
   */
  ArrayList<X509Certificate> m_trustedCerts;

  /**
   * Set by useKeyStore and useKeyStorePKCS12 and cleared by the Windows, Mozilla and keychain
   * loaders. useKeyStorePKCS11 leaves it as it was.
   */
  String m_pin;

  String cnAndSerialNumberSeleccionado = null;

  List<String> m_listaAliasPkcs11 = null;

  boolean certExpired = false;

  public boolean isCertExpired() {
    return certExpired;
  }

  public void setCertExpired(boolean certExpired) {
    this.certExpired = certExpired;
  }

  public String getCnAndSerialNumberSeleccionado() {
    return cnAndSerialNumberSeleccionado;
  }

  public void setCnAndSerialNumberSeleccionado(String cnAndSerialNumberSeleccionado) {
    this.cnAndSerialNumberSeleccionado = cnAndSerialNumberSeleccionado;
  }

  public List<String> getM_listaAliasPkcs11() {
    return m_listaAliasPkcs11;
  }

  public void setM_listaAliasPkcs11(List<String> m_listaAliasPkcs11) {
    this.m_listaAliasPkcs11 = m_listaAliasPkcs11;
  }

  /**
   * Establece un keystore en el sistema
   * 
   * @param ks
   */
  public void useKeyStore(KeyStore ks, String keyPin) {
    // This replaces any earlier combined store. useKeyStoreLlavero, by contrast, adds to an
    // existing one.
    m_keyStore = new IdazkiKeyStore();
    m_keyStore.addKeyStores(ks);
    m_pin = keyPin;
  }

  /**
   * Load Winx keystore into memory
   * 
   * @throws Exception
   */
  public void useKeyStoreMSCAPI() throws Exception {
    KeyStore ks;

    ks = KeyStore.getInstance("Windows-MY");
    // Windows-MY is read from the current user's Windows certificate store and needs no password,
    // so m_pin is cleared and getPin returns null.
    ks.load(null, null);
    m_keyStore = new IdazkiKeyStore();
    m_keyStore.addKeyStores(ks);

    boolean enableMozillaKeystore = DesktopProperties
        .getPropertyBoolean(DesktopProperties.Keys.enableMozillaKeyStore.name());

    // When enabled, the Mozilla store is merged into the same combined store as the Windows one.
    if (enableMozillaKeystore) {
      KeyStore mozks = KeyStoreFactory.getInstance().getMozillaKeyStore();
      m_keyStore.addKeyStores(mozks);
    }

    m_pin = null;
  }

  /**
   * Carga un keystore de Mozilla
   * 
   * @return true si el keystore existe y tiene claves, false si no se pudo cargar el almacen.
   * 
   * @throws KeyStoreException
   */
  public boolean useKeyStoreMozilla() throws KeyStoreException {
    // On a null or empty store this returns false and leaves m_keyStore and m_pin untouched.
    KeyStore ks = KeyStoreFactory.getInstance().getMozillaKeyStore();
    if (ks == null) {
      return false;
    }

    // Comprobar si el keystore contiene claves
    Enumeration<String> aliases = ks.aliases();
    List<String> aliasList = Collections.list(aliases);
    if (aliasList.isEmpty()) {
      return false;
    }

    m_keyStore = new IdazkiKeyStore();
    m_keyStore.addKeyStores(ks);
    m_pin = null;
    return true;
  }

  /**
   * Carga el keystore del llavero
   * 
   * @return true si el keystore existe y tiene claves, false si no se pudo cargar el almacen.
   * 
   * @throws KeyStoreException
   */
  public boolean useKeyStoreLlavero() throws KeyStoreException {
    KeyStore ks = KeyStoreFactory.getInstance().getLlaveroKeyStore();
    if (ks == null) {
      return false;
    }

    // Comprobar si el keystore contiene claves
    Enumeration<String> aliases = ks.aliases();
    List<String> aliasList = Collections.list(aliases);
    if (aliasList.isEmpty()) {
      return false;
    }

    // This adds to the current combined store rather than replacing it.
    if (m_keyStore == null) {
      m_keyStore = new IdazkiKeyStore();
    }
    m_keyStore.addKeyStores(ks);
    m_pin = null;
    return true;
  }

  private static void _fixAliases(KeyStore keyStore) {
    Field field;
    Object entry;
    Collection<Object> entries;
    KeyStoreSpi keyStoreVeritable;

    String alias;

    try {
      field = keyStore.getClass().getDeclaredField("keyStoreSpi");
      field.setAccessible(true);
      keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);

      if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {
        field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
        field.setAccessible(true);

        Tracer.tracetime("_fixAliases init", "_fixAliases");
        entries = (Collection<Object>) field.get(keyStoreVeritable);
        for (Iterator<Object> iter = entries.iterator(); iter.hasNext();) {
          try {
            entry = iter.next();

            field = entry.getClass().getDeclaredField("certChain");
            field.setAccessible(true);
            X509Certificate[] certificates = ((X509Certificate[]) field.get(entry));
            String hashCode = Integer.toString(certificates[0].hashCode());
            field = entry.getClass().getDeclaredField("alias");
            field.setAccessible(true);
            alias = (String) field.get(entry);
            if (!alias.equals(hashCode)) {
              field.set(entry, alias.concat(" - ").concat(hashCode));
            }
          } catch (Exception ex) {
            Tracer.tracetime("_fixAliases end", "_fixAliases");
          }

        }
        Tracer.tracetime("_fixAliases end", "_fixAliases");
      }
    } catch (Exception ex) {
      Tracer.tracetime("_fixAliases end", "_fixAliases");
    }
  }

  /**
   * Load PKCS12 keystore into memory
   * 
   * @throws Exception
   */
  public void useKeyStorePKCS12(byte[] p12, String pin) throws Exception {
    // Se carga el PKCS12
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // pin must be non-null. A wrong password makes KeyStore.load throw before m_keyStore is
    // replaced.
    keyStore.load(new ByteArrayInputStream(p12), pin.toCharArray());
    m_keyStore = new IdazkiKeyStore();
    m_keyStore.addKeyStores(keyStore);
    m_pin = pin;
  }

  /**
   * Load a valid PKCS#11 configuration for specified native lib
   * 
   * @param libPath absolute PKCS lib path
   * @return PKCS11 configuration string for specified lib path
   */
  public String isKeyStorePKCS11Available(String libPath) throws Exception {
    String pkcs11ConfigSettings = null;
    try {
      // Assign slot attribute
      pkcs11ConfigSettings = "name = SmartCard" + "\n" + "library = " + libPath;
      // A slot of -1 means no slot with a token was found or the lookup failed. In that case no
      // slot line is written and the provider uses its default slot. Example result: "name =
      // SmartCard\nlibrary = /path/lib.so\nslot=0".
      long slot = getPKCS11Slot(libPath);
      if (slot != -1) {
        pkcs11ConfigSettings = pkcs11ConfigSettings + "\n" + "slot="
            + slot;
      }
      Tracer.trace("Using p11 config: {" + pkcs11ConfigSettings + "}");

      // The leading "--" makes SunPKCS11 read the argument as inline configuration text rather
      // than as a file path. The provider is named "SunPKCS11-" plus the name entry, so with "name
      // = SmartCard" it becomes "SunPKCS11-SmartCard".
      Provider prov = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
      Security.addProvider(prov);
      KeyStore.getInstance("PKCS11", prov);

      // The probe provider is deregistered so that only the returned configuration string leaves
      // this method. useKeyStorePKCS11 then configures and registers its own provider from that
      // string. Any failure in configure, addProvider or getInstance ends in the catch and yields
      // null.
      Security.removeProvider(prov.getName());
      return pkcs11ConfigSettings;
    } catch (Exception ex) {
      Tracer.trace("isKeyStorePKCS11Available (" + libPath + ") failed " + ex.getMessage());
      return null;
    }
  }

  /**
   * Load PKCS#11 keystore into memory
   * 
   * @param pkcs11ConfigSettings PKCS11 configuration string
   */
  public void useKeyStorePKCS11(String pkcs11ConfigSettings, List<String> aliasCertificados)
      throws Exception {

    // This local label stays empty unless the Windows dialog branch runs. The field of the same
    // name is assigned only inside that branch, so otherwise it keeps its earlier value.
    String cnAndSerialNumberSeleccionado = "";

    // Leemos si se muestra la caja de texto personalizada para el PIN que contiene el CN del
    // certificado. Si no somos windows directamente el comportamiento es el original
    boolean mostrarVentanaPersonalizadaPin = DesktopProperties
        .getPropertyBooleanDefaultFalse(DesktopProperties.Keys.showCNPinDialog.name());
    if (Utils.isWindowsOS() && mostrarVentanaPersonalizadaPin) {

      // This runs against the store m_keyStore already holds, not the PKCS#11 store opened further
      // down. m_keyStore must therefore be set before this call, or aliases() throws.
      List<CertKey> certs =
          filterCertificatesPkcs11(Parameter.getValue("dlgcertsel-certfilter"), true, true,
              aliasCertificados);
      if (Parameter.isOn("dlgcertsel-selectfirst") && certs.size() == 1) {
        cnAndSerialNumberSeleccionado =
            certs.get(0).getSubjectCN() + " [" + certs.get(0).getSerialNumber() + "]";
      } else if (certs.size() == 1) {
        cnAndSerialNumberSeleccionado =
            certs.get(0).getSubjectCN() + " [" + certs.get(0).getSerialNumber() + "]";
      } else {
        SelectCertificateDialog dlg =
            new SelectCertificateDialog(i18n.get("GUI_SELECTSIGNINGCERTIFICATE").translate(), certs);
        CertKey ck = dlg.selectSigningCertificate();
        cnAndSerialNumberSeleccionado = ck.getSubjectCN() + " [" + ck.getSerialNumber() + "]";
      }
      this.cnAndSerialNumberSeleccionado = cnAndSerialNumberSeleccionado;
    }

    Tracer.trace("useKeyStorePKCS11: " + pkcs11ConfigSettings);

    // Instancia del proveedor pkcs11
    Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

    Security.removeProvider("SunPKCS11-Darwin");
    for (Provider prov : Security.getProviders()) {
      Tracer.trace("Provider: " + prov.getName() + " - " + prov.getInfo());
    }
    // Security.addProvider returns -1 and leaves the installed provider in place when one with the
    // same name already exists. Removing the old one first ensures the freshly configured instance
    // is the one registered.
    if (Security.getProvider(pkcs11Provider.getName()) != null) {
      Security.removeProvider(pkcs11Provider.getName());
    }
    Security.addProvider(pkcs11Provider);

    // The callback receives the "CN [serial]" label, or an empty string when the custom PIN dialog
    // is off. That happens on non-Windows systems or when showCNPinDialog is false.
    PasswordCallbackHandler callback = new PasswordCallbackHandler(cnAndSerialNumberSeleccionado);
    KeyStore.CallbackHandlerProtection chp = new KeyStore.CallbackHandlerProtection(callback);
    KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", pkcs11Provider, chp);

    try {
      KeyStore keyStore = builder.getKeyStore();
      m_keyStore = new IdazkiKeyStore();
      m_keyStore.addKeyStores(keyStore);
      Tracer.trace("keystore pkcs11 cargado correctamente");
    } catch (KeyStoreException ke) {
      // The provider is deregistered on every KeyStoreException, so a retry registers a new one.
      // The PKCS#11 error is recognised by its code name in the root cause text. The cache
      // property file is deleted for a wrong PIN or a locked token, but not when the dialog is
      // cancelled.
      Security.removeProvider(pkcs11Provider.getName());
      Throwable rootCause = ExceptionUtil.getRootCause(ke);
      if (rootCause.toString().contains("CKR_PIN_INCORRECT")) {
        Tracer.trace("PIN incorrecto");
        Utils.deleteCachePropertyFile();
        // Si el PIN es incorrecto, borrar la cache y mostrar mensaje informativo.
        throw new i18nE(i18n.get("ERR_INCORRECTPPASSWORD"));
      } else if (rootCause.toString().contains("CKR_PIN_LOCKED")) {
        Tracer.trace("tarjeta bloqueada");
        Utils.deleteCachePropertyFile();
        // Si la tarjeta/token esta bloqueada, borrar la cache y mostrar mensaje informativo.
        throw new i18nE(i18n.get("ERR_PIN_LOCKED"));
      } else if (rootCause instanceof PasswordCallbackCanceledException) {
        Tracer.trace("PIN dialogo cancelado");
        throw new i18nE(i18n.get("ERR_CANCELEDBYUSER"));
      } else {
        Tracer.trace("error al cargar el keystore pkcs11", ke);
        throw ke;
      }
    } catch (RuntimeException re) {
      Tracer.trace("error al cargar el keystore pkcs11", re);
      throw re;
    }
  }

  /**
   * Returns first slot from given PKCS#11 library, returns -1 if this operation fails.
   * 
   * @param pkcs11Library
   * @return
   * @throws Exception
   */
  private long getPKCS11Slot(String pkcs11Library) throws Exception {
    try {
      Tracer.trace("Trying to retrieve slot for lib " + pkcs11Library);
      // C_GetSlotList(true) lists only slots that have a token present. Only the first one is
      // used, so with several tokens inserted the others are never offered.
      PKCS11 pkcs11 = PKCS11.getInstance(pkcs11Library, "C_GetFunctionList", null, false);
      // get slot list for slots with a token present
      long[] slotIDs = pkcs11.C_GetSlotList(true);

      if (slotIDs == null) {
        Tracer.trace("NULL SLOTIDs response");
        return -1;
      }

      Tracer.trace("Found " + slotIDs.length + " slots");
      for (long s : slotIDs) {
        Tracer.trace("Found slotindex " + s);
      }

      if (slotIDs.length < 1) {
        return -1;
      }
      return slotIDs[0];
    } catch (Exception ex) {
      Tracer.trace("Error al acceder al certificado: " + ex.getMessage());
      return -1;
    }
  }

  /**
   * Obtiene la lista de certificados que cumplen determinados requisitos
   * 
   * @param filter Filtro aplicado para seleccionar los certificados, a nivel de política
   *        ["policy=1.2.3,1.2.4"] o en función del hash del certificado
   *        ["sha1thumb=91ea699cd1f3a9dc7a5ab2d7c1ea22c0a57a24f2]
   * @param onlyForSigning Si es true se filtran los certificificados no validos para hacer el
   *        firmado
   * @param comesFromTrustedCA No se aplica.
   * @return
   * @throws Exception
   */
  public List<CertKey> filterCertificates(String filter, boolean onlyForSigning,
      boolean comesFromTrustedCA) throws Exception {
    String primaryKey = null;
    CertKey certKey;
    List<CertKey> ret = new ArrayList<CertKey>();
    List<String> aliases = new ArrayList<String>();
    List<String> duplicatedAliases = new ArrayList<String>();
    List<String> primaryKeys = new ArrayList<String>();
    // Aliases are deduplicated on subject DN plus serial, for example "CN=Test, C=ES|1234". The
    // first alias in enumeration order is kept, and later ones are only logged.
    Enumeration<String> aliasEnum = m_keyStore.aliases();

    // Making sure there are no duplicated keystore alias. There are different alias that represents
    // the same certificate.
    // In the following code we avoid duplicating key alias
    while (aliasEnum.hasMoreElements()) {
      String alias = aliasEnum.nextElement();

      // Discarding CA Certificates, they have no private keys
      if (!m_keyStore.isKeyEntry(alias)) {
        Tracer.trace("Discarded CA certificate (is not keyEntry): " + alias);
        continue;
      }

      // Serial number alone is not enough, so the subject DN is prepended to build the key
      primaryKey =
          m_keyStore.getCertificate(alias).getSubjectDN().getName() + "|"
              + m_keyStore.getCertificate(alias).getSerialNumber();
      if (primaryKeys.contains(primaryKey)) {
        duplicatedAliases.add(alias);
        continue;
      } else if (!primaryKeys.contains(primaryKey)) {
        aliases.add(alias);
        primaryKeys.add(primaryKey);
      }

    }

    if (!duplicatedAliases.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      for (String alias : duplicatedAliases) {
        if (builder.length() > 0) {
          builder.append(",");
        }
        builder.append("'").append(alias).append("'");
      }
      Tracer.trace("Found duplicated aliases in KeyStore: " + "[" + builder.toString() + "]");
    }

    for (String alias : aliases) {
      try {
        boolean addCertificate = true;
        certKey = new CertKey(m_keyStore.getCertificate(alias), alias, this);
        String certificateDescription = certKey.describe(false, false);
        if (onlyForSigning) {
          // Verificar que tiene privilegios de firma: keyusage = digitalsignature,
          // nonrepudiation
          if (certKey.cert.getKeyUsage() == null) {
            Tracer.trace("Discarding certificate " + certificateDescription
                + ": does not have keyUsage");
            continue;
          }
          if (certKey.cert.getKeyUsage() != null) {
            // keyUsage index 0 is digitalSignature and index 1 is nonRepudiation. Either one is
            // enough. A certificate without the extension returns null and is rejected above.
            if (!certKey.cert.getKeyUsage()[1] && !certKey.cert.getKeyUsage()[0]) {
              Tracer.trace("Discarding certificate " + certificateDescription
                  + ": keyUsage witout [ds,nr]");
              continue;
            }
          }

          // Verificamos la validez fecha
          try {
            certKey.cert.checkValidity(Calendar.getInstance().getTime());
          } catch (CertificateExpiredException e) {
            Tracer.trace("Certificado caducado: ", e);
            Tracer.trace("Discarding certificate " + certificateDescription + ": outdated ");
            // certExpired is raised only for expired certificates whose entry comes from a
            // PKCS11-type store. It is never cleared here and stays true until
            // setCertExpired(false) is called.
            if (m_keyStore.getKeyStore(alias) != null
                && "PKCS11".equals(m_keyStore.getKeyStore(alias).getType())) {
              this.certExpired = true;
            }
            continue;
          } catch (CertificateNotYetValidException e) {
            Tracer.trace("Certficado no activado: ", e);
            Tracer.trace("Discarding certificate " + certificateDescription
                + ": not yet valid ");
            continue;
          }
        }

        // No se pueden usar para firmado los certificados de autenticación infomal
        if (CERT_POLICY_DNI_AUTHN.equals(certKey.getCertificatePolicyOIDs(true))) {
          Tracer.trace("Discarding certificate: policy OID not valid");
          continue;
        }

        // Para aplicar el filtro del frontend
        if (filter != null && filter.length() > 0) {
          Tracer.trace("Applying filter '" + filter + "'");
          for (String filterPatternElement : filter.split(";")) {
            // "=x", "a=" and anything shorter than three characters are rejected. Here the throw
            // is caught per alias, so a malformed filter discards every certificate and yields an
            // empty list rather than an exception.
            if (filterPatternElement.indexOf("=") < 1 || filterPatternElement.length() < 3) {
              throw new Exception("Invalid certificate filter pattern [" + filterPatternElement
                  + "]");
            }
            String[] filterParts = filterPatternElement.split("=", 2);
            if (filterParts[1].length() == 0) {
              throw new Exception("Invalid certificate filter pattern [" + filterPatternElement
                  + "]");
            }
            if ("policy".equals(filterParts[0])) {
              boolean policyFound = false;
              for (String policy : filterParts[1].split(",")) {
                if (certKey.getCertificatePolicyOIDs(true).equals(policy)) {
                  policyFound = true;
                  break;
                }
              }
              if (!policyFound) {
                Tracer.trace("Discarding certificate " + certificateDescription
                    + ": cannot matches filter " + filterPatternElement);
                addCertificate = false;
                break;
              }
            } else if ("sha1thumb".equals(filterParts[0])) {
              boolean thumbFound = false;
              for (String thumb : filterParts[1].split(",")) {
                // The thumbprint must equal the getSHA1Thumbnail output exactly, including letter
                // case.
                if (certKey.getSHA1Thumbnail().equals(thumb)) {
                  thumbFound = true;
                  break;
                }
              }
              if (!thumbFound) {
                Tracer.trace("Discarding certificate " + certificateDescription
                    + ": cannot matches filter " + filterPatternElement);
                addCertificate = false;
                break;
              }
            }
          }
        }

        // si hemos llegado hasta aqui
        if (addCertificate) {
          ret.add(certKey);
          Tracer.trace("Accepting certificate " + certificateDescription);
        }
      } catch (Exception ex) {
        Tracer.trace("Error al procesar el Alias del certificado: ", ex);
        Tracer.trace("Error processing certificate alias=" + alias);
      }
    }
    return ret;
  }

  /**
   * Obtiene la lista de certificados que cumplen determinados requisitos, limitada a los alias
   * PKCS#11 indicados
   * 
   * @param filter Filtro aplicado para seleccionar los certificados, a nivel de política
   *        ["policy=1.2.3,1.2.4"] o en función del hash del certificado
   *        ["sha1thumb=91ea699cd1f3a9dc7a5ab2d7c1ea22c0a57a24f2]
   * @param onlyForSigning Si es true se filtran los certificificados no validos para hacer el
   *        firmado
   * @param comesFromTrustedCA No se aplica.
   * @return
   * @throws Exception
   */
  public List<CertKey> filterCertificatesPkcs11(String filter, boolean onlyForSigning,
      boolean comesFromTrustedCA, List<String> listaAliasesPkcs11) throws Exception {
    String primaryKey = null;
    CertKey certKey;
    final List<CertKey> ret = new ArrayList<CertKey>();
    final List<String> aliases = new ArrayList<String>();
    List<String> duplicatedAliases = new ArrayList<String>();
    List<String> primaryKeys = new ArrayList<String>();
    final Enumeration<String> aliasEnum = m_keyStore.aliases();

    // Making sure there are no duplicated keystore alias. There are different alias that represents
    // the same certificate.
    // In the following code we avoid duplicating key alias
    while (aliasEnum.hasMoreElements()) {
      String alias = aliasEnum.nextElement();

      // Serial number alone is not enough, so the subject DN is prepended to build the key
      primaryKey =
          m_keyStore.getCertificate(alias).getSubjectDN().getName() + "|"
              + m_keyStore.getCertificate(alias).getSerialNumber();
      if (primaryKeys.contains(primaryKey)) {
        duplicatedAliases.add(alias);
        continue;
      } else if (!primaryKeys.contains(primaryKey)) {
        aliases.add(alias);
        primaryKeys.add(primaryKey);
      }

    }

    if (!duplicatedAliases.isEmpty()) {
      StringBuilder builder = new StringBuilder();
      for (String alias : duplicatedAliases) {
        if (builder.length() > 0) {
          builder.append(",");
        }
        builder.append("'").append(alias).append("'");
      }
      Tracer.trace("Found duplicated aliases in KeyStore: " + "[" + builder.toString() + "]");
    }
    // Only aliases present in listaAliasesPkcs11 are considered, so the list must not be null.
    // Unlike filterCertificates, this variant neither skips non-key entries nor sets certExpired.
    boolean aliasesIguales = false;
    for (String alias : aliases) {
      aliasesIguales = false;
      for (int i = 0; i < listaAliasesPkcs11.size(); i++) {
        if (alias.equals(new String(listaAliasesPkcs11.get(i).getBytes(), "UTF-8"))) {
          aliasesIguales = true;
        }
      }

      if (aliasesIguales) {
        try {
          boolean addCertificate = true;
          certKey = new CertKey(m_keyStore.getCertificate(alias), alias, this);
          String certificateDescription = certKey.describe(false, false);
          if (onlyForSigning) {
            // Verificar que tiene privilegios de firma: keyusage = digitalsignature, nonrepudiation
            if (certKey.cert.getKeyUsage() == null) {
              Tracer.trace("Discarding certificate " + certificateDescription
                  + ": does not have keyUsage");
              continue;
            }
            if (certKey.cert.getKeyUsage() != null) {
              if (!certKey.cert.getKeyUsage()[1] && !certKey.cert.getKeyUsage()[0]) {
                Tracer.trace("Discarding certificate " + certificateDescription
                    + ": keyUsage witout [ds,nr]");
                continue;
              }
            }

            // Verificamos la validez fecha
            try {
              certKey.cert.checkValidity(Calendar.getInstance().getTime());
            } catch (CertificateExpiredException e) {
              Tracer.trace("Certificado caducado: ", e);
              Tracer.trace("Discarding certificate " + certificateDescription + ": outdated ");
              continue;
            } catch (CertificateNotYetValidException e) {
              Tracer.trace("Certficado no activado: ", e);
              Tracer.trace("Discarding certificate " + certificateDescription
                  + ": not yet valid ");
              continue;
            }
          }

          // No se pueden usar para firmado los certificados de autenticación infomal
          if (CERT_POLICY_DNI_AUTHN.equals(certKey.getCertificatePolicyOIDs(true))) {
            Tracer.trace("Discarding certificate: policy OID not valid");
            continue;
          }

          // Para aplicar el filtro del frontend
          if (filter != null && filter.length() > 0) {
            Tracer.trace("Applying filter '" + filter + "'");
            for (String filterPatternElement : filter.split(";")) {
              if (filterPatternElement.indexOf("=") < 1 || filterPatternElement.length() < 3) {
                throw new Exception("Invalid certificate filter pattern [" + filterPatternElement
                    + "]");
              }
              String[] filterParts = filterPatternElement.split("=", 2);
              if (filterParts[1].length() == 0) {
                throw new Exception("Invalid certificate filter pattern [" + filterPatternElement
                    + "]");
              }
              if ("policy".equals(filterParts[0])) {
                boolean policyFound = false;
                for (String policy : filterParts[1].split(",")) {
                  if (certKey.getCertificatePolicyOIDs(true).equals(policy)) {
                    policyFound = true;
                    break;
                  }
                }
                if (!policyFound) {
                  Tracer.trace("Discarding certificate " + certificateDescription
                      + ": cannot matches filter " + filterPatternElement);
                  addCertificate = false;
                  break;
                }
              } else if ("sha1thumb".equals(filterParts[0])) {
                boolean thumbFound = false;
                for (String thumb : filterParts[1].split(",")) {
                  if (certKey.getSHA1Thumbnail().equals(thumb)) {
                    thumbFound = true;
                    break;
                  }
                }
                if (!thumbFound) {
                  Tracer.trace("Discarding certificate " + certificateDescription
                      + ": cannot matches filter " + filterPatternElement);
                  addCertificate = false;
                  break;
                }
              }
            }
          }

          // si hemos llegado hasta aqui
          if (addCertificate) {
            ret.add(certKey);
            Tracer.trace("Accepting certificate " + certificateDescription);
          }
        } catch (Exception ex) {
          Tracer.trace("Error al procesar el Alias del certificado: ", ex);
          Tracer.trace("Error processing certificate alias=" + alias);

        }
        aliasesIguales = false;
      }

    }

    return ret;
  }

  /**
   * Obtiene el certificado cuyo CN y número de serie coinciden con el indicado
   * 
   * @param filter Filtro aplicado para seleccionar los certificados, a nivel de política
   *        ["policy=1.2.3,1.2.4"] o en función del hash del certificado
   *        ["sha1thumb=91ea699cd1f3a9dc7a5ab2d7c1ea22c0a57a24f2]
   * @param cnAndSerialNumberSeleccionado String DEL ALIAS A BUSCAR
   * @param onlyForSigning Si es true se comprueba si el certificado es valido para hacer el
   *        firmado
   * @return el certificado con el alias cnAndSerialNumberSeleccionado
   * @throws Exception
   */
  public CertKey getCertificateFromCnAndSerialNumber(String filter,
      String cnAndSerialNumberSeleccionado, boolean onlyForSigning) throws Exception {
    // Returns the first alias whose "CN [serial]" equals the label, with no key-entry check or
    // deduplication. A missing match, a failed signing check, a non-matching filter, the rejected
    // policy OID, a malformed filter or a null label all end in null, because every exception is
    // caught below.
    CertKey certKey = null;
    try {
      Enumeration<String> aliasEnum = m_keyStore.aliases();
      while (aliasEnum.hasMoreElements()) {
        String alias = aliasEnum.nextElement();
        CertKey candidate = new CertKey(m_keyStore.getCertificate(alias), alias, this);
        if (cnAndSerialNumberSeleccionado.equals(candidate.getSubjectCN() + " ["
            + candidate.getSerialNumber() + "]")) {
          certKey = candidate;
          break;
        }
      }

      if (null == certKey) {
        Tracer.trace("Error processing certificate alias=" + cnAndSerialNumberSeleccionado);
        return certKey;
      }

      String certificateDescription = certKey.describe(false, false);
      if (onlyForSigning) {
        // Verificar que tiene privilegios de firma: keyusage = digitalsignature,
        // nonrepudiation
        if (certKey.cert.getKeyUsage() == null) {
          Tracer.trace("Discarding certificate " + certificateDescription
              + ": does not have keyUsage");
          return null;
        }
        if (certKey.cert.getKeyUsage() != null) {
          if (!certKey.cert.getKeyUsage()[1] && !certKey.cert.getKeyUsage()[0]) {
            Tracer.trace("Discarding certificate " + certificateDescription
                + ": keyUsage witout [ds,nr]");
            return null;
          }
        }

        // Verificamos la validez fecha
        try {
          certKey.cert.checkValidity(Calendar.getInstance().getTime());
        } catch (CertificateExpiredException e) {
          Tracer.trace("Certificado caducado: ", e);
          Tracer.trace("Discarding certificate " + certificateDescription + ": outdated ");
          return null;
        } catch (CertificateNotYetValidException e) {
          Tracer.trace("Certficado no activado: ", e);
          Tracer.trace("Discarding certificate " + certificateDescription + ": not yet valid ");
          return null;
        }
      }

      // No se pueden usar para firmado los certificados de autenticación infomal
      if (CERT_POLICY_DNI_AUTHN.equals(certKey.getCertificatePolicyOIDs(true))) {
        throw new Exception("Discarding certificate: policy OID not valid");
      }

      // Para aplicar el filtro del frontend
      if (filter != null && filter.length() > 0) {
        Tracer.trace("Applying filter '" + filter + "'");
        for (String filterPatternElement : filter.split(";")) {
          if (filterPatternElement.indexOf("=") < 1 || filterPatternElement.length() < 3) {
            throw new Exception("Invalid certificate filter pattern [" + filterPatternElement
                + "]");
          }
          String[] filterParts = filterPatternElement.split("=", 2);
          if (filterParts[1].length() == 0) {
            throw new Exception("Invalid certificate filter pattern [" + filterPatternElement
                + "]");
          }
          if ("policy".equals(filterParts[0])) {
            boolean policyFound = false;
            for (String policy : filterParts[1].split(",")) {
              if (certKey.getCertificatePolicyOIDs(true).equals(policy)) {
                policyFound = true;
                break;
              }
            }
            if (!policyFound) {
              Tracer.trace("Discarding certificate " + certificateDescription
                  + ": cannot matches filter " + filterPatternElement);
              return null;
            }
          } else if ("sha1thumb".equals(filterParts[0])) {
            boolean thumbFound = false;
            for (String thumb : filterParts[1].split(",")) {
              if (certKey.getSHA1Thumbnail().equals(thumb)) {
                thumbFound = true;
                break;
              }
            }
            if (!thumbFound) {
              Tracer.trace("Discarding certificate " + certificateDescription
                  + ": cannot matches filter " + filterPatternElement);
              return null;
            }
          }
        }
      }

      // si hemos llegado hasta aqui
      return certKey;

    } catch (Exception ex) {
      Tracer.trace("Error al procesar el Alias del certificado: ", ex);
      Tracer.trace("Error processing certificate alias=" + cnAndSerialNumberSeleccionado);
      certKey = null;
    }

    return certKey;
  }

  /**
   * Obtiene el certificado padre de un certificado. Si el certificado está autofirmado y es una
   * CA confiable devuelve el propio certificado; null si no es confiable o no se encuentra el
   * padre entre las CA de confianza
   * 
   * @param cert Certificado en formato X509Certificate.
   * @return Certificado en formato X509Certificate
   */
  public X509Certificate getParentCertificate(X509Certificate cert) {
    X509Certificate issuer;
    Iterator<X509Certificate> iter;
    // A self-issued certificate is its own parent only if an equal certificate is in the trusted
    // list. Otherwise the first trusted certificate whose key verifies the signature is returned,
    // so the order of m_trustedCerts decides ties.
    if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
      for (iter = m_trustedCerts.iterator(); iter.hasNext();) {
        issuer = iter.next();
        if (cert.equals(issuer)) {
          return cert;
        }
      }
      return null;
    }

    for (iter = m_trustedCerts.iterator(); iter.hasNext();) {
      issuer = iter.next();
      try {
        cert.verify(issuer.getPublicKey());
        return issuer;
      } catch (Exception e) {
      }
    }

    return null;
  }


  /**
   * Obtiene la cadena de confianza del certificado, vacia si no se encuentra el padre entre los
   * almacenes del sistema
   * 
   * @param ck Certificado en formato CertKey.
   * @return Cadena de certificados
   */
  public Certificate[] getCertificationChain(CertKey ck) throws Exception {
    // The chain excludes the leaf. For leaf L issued by intermediate I, which is issued by trusted
    // self-signed root R, the result is [I, R]. A leaf that is itself a trusted root gives an
    // empty array, the same as an untrusted or unresolved chain.
    ArrayList<Certificate> chain = new ArrayList<Certificate>();
    X509Certificate cert = ck.cert;
    while (true) {
      X509Certificate lastCert = cert;
      cert = getParentCertificate(cert);
      if (cert == null) {
        return new Certificate[0]; // It's an empty array, the chain cannot be verified
      }
      // The identity comparison works because getParentCertificate returns the very reference it
      // was given for a trusted self-signed certificate.
      if (cert == lastCert) {
        break; // LastCert is the self-signed CA certificate
      }
      chain.add(cert);
    }
    return chain.toArray(new Certificate[chain.size()]);
  }

  public char[] getPin() {
    // Each call returns a new array built from the stored string.
    if (m_pin == null) {
      return null;
    }
    return m_pin.toCharArray();
  }

  /**
   * addProvider is a no-op when BouncyCastle is already installed, so creating several instances
   * does not register it twice.
   */
  public CertKeyStore() {
    // Se registra el provider de BouncyCastle
    Security.addProvider(new BouncyCastleProvider());
    try {
      m_trustedCerts = new ArrayList<X509Certificate>();
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
      Tracer.tracetime("CertKeyStore init", "CertKeyStore");

      // Carga todos los certificados de las AC del almacen
      Properties p = new Properties();
      // Each property value is a file name under /resources/ca/, and the keys serve only for
      // iteration. Properties enumerates in hash order, so the order of trusted certificates is
      // unspecified.
      try (InputStream in = Filesystem.getResource("/resources/ca.properties")) {
        p.load(in);
      }
      Enumeration<Object> keys = p.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        String resourceName = "/resources/ca/" + p.getProperty(key);
        X509Certificate x509certificate;
        try (InputStream in = Filesystem.getResource(resourceName)) {
          x509certificate = (X509Certificate) certificateFactory.generateCertificate(in);
        }
        Tracer.trace("Loaded CA certificate " + x509certificate.getSubjectDN());
        m_trustedCerts.add(x509certificate);
      }
      Tracer.tracetime("CertKeyStore end", "CertKeyStore");
    } catch (Exception ex) {
      Tracer.trace("TrustedPath exception", ex);
    }
  }

  /**
   * Method for test purpose
   * 
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    CertKeyStore cks = new CertKeyStore();
    cks.useKeyStoreMSCAPI();
    int i = cks.filterCertificates(null, false, false).size();
    System.out.println("=>>>" + i);
  }
}
