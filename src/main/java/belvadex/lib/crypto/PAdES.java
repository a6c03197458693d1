package belvadex.lib.crypto;

import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.codec.Base64;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.SignaturePolicyInfo;
import com.itextpdf.text.pdf.security.TSAClient;

import belvadex.lib.Parameter;
import belvadex.lib.PdfTextFontProperties;
import belvadex.lib.PdfTextTypeProperties;
import belvadex.lib.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase que encapsula la generacion de firmas de tipo PDF Advanced Electronic Signatures (PAdES).
 */
public class PAdES extends AdES {

	// Razon establecida en las firmas
	private String reason;
	// Localizacion international establecida en las firmas
	private String location;
	// Contacto electronico establecido en las firmas
	private String contact;
	// Fecha en la que se emitio la firma
	private Calendar date;

	
	/**
	 * Both maps are replaced on each signPades call, from inputConfig if given and otherwise from
	 * the global parameters.
	 */
	Map<String, String>textFontParametersMap = new HashMap<String, String>();
	Map<String, String>textDateParametersMap = new HashMap<String, String>();		

	/**
	 * Metodo que devuelve un ObjetoSignatureInformation, con la informacion de la firma existente en un PDF.
	 * 
	 * @param data Contenido del pdf con mas de una firma.
	 * @return ObjetoSignatureInformation con la informacion del certificado utilizado para las firmas del pdf.
	 * @throws Exception
	 */
	public ObjectSignatureInformation getSignatureInfo(byte[] data) throws Exception {
		// Informacion de las firmas del pdf
		ObjectSignatureInformation objectSignatureInformation = new ObjectSignatureInformation();

		// Crear le lector del pdf
		PdfReader pdfReader = new PdfReader(data);

		// Obtener los campos del PDF
		AcroFields acroFields = pdfReader.getAcroFields();

		// Obtener los nombre de las firmas existentes
		List<String> signatureNameList = acroFields.getSignatureNames();

		// Obtener las firmas
		for (String name : signatureNameList) {
			// Recuperar firma 'pdfLibrerias'
			PdfPKCS7 pdfPKCS7 = acroFields.verifySignature(name);

			// Certificado uilizado en la firma 'pdfLibrerias'
			X509Certificate x509Certificate = pdfPKCS7.getSigningCertificate();
			// Only the certificate is kept, with no key or alias. There is one entry per
			// signature, in the order getSignatureNames returns them.
			objectSignatureInformation.add(new CertKey(x509Certificate, null, null));
		}

		// Informacion que retornar del pdf
		return objectSignatureInformation;
	}

	/**
	 * Resolves an image from a path or URL, or else from Base64 bytes. A non-empty imageStr wins
	 * over imageBytesStr, and null is returned when both are null or empty.
	 */
	private Image getImage(String imageStr, String imageBytesStr) throws Exception {
		if (imageStr != null && imageStr.length() > 0) {
			// Only http and https addresses are fetched through Utils.getHttp. Any other text goes
			// straight to Image.getInstance.
			if (imageStr.startsWith("http://") || imageStr.startsWith("https://")) {
				byte[] data = Utils.getHttp(imageStr);
				return Image.getInstance(data);
			} else {
				return Image.getInstance(imageStr);
			}
		} else {
			if (imageBytesStr != null && imageBytesStr.length() > 0) {
				byte[] data = Base64.decode(imageBytesStr);
				return Image.getInstance(data);							
			} else {
				return null;
			}
		}
	}

	/**
	 * Firma un fichero PDF: Lee parametros de Parameter
	 * 
	 * @param docToSign Documento en bytes.
	 * @param inputConfig Fichero de configuracion con las props.
	 * @param timestamped Si true, firma con sello de tiempo.
	 * @param sigtype Tipo de firma a utilizar.
	 * @return Array de bytes con el pdf firmado.
	 * @throws Exception
	 */

	public byte[] signPades(byte[] docToSign, Map<String, String> inputConfig, boolean timestamped, MakeSignature.CryptoStandard sigtype) throws Exception {
		// Parametros de Parameter
		float llx = Float.parseFloat(Parameter.getValue("pdf-signature-llx", inputConfig));
		// All four coordinates must parse as numbers even for an invisible signature, because
		// parseFloat throws on null or non-numeric text.
		float lly = Float.parseFloat(Parameter.getValue("pdf-signature-lly", inputConfig));
		float urx = Float.parseFloat(Parameter.getValue("pdf-signature-urx", inputConfig));
		float ury = Float.parseFloat(Parameter.getValue("pdf-signature-ury", inputConfig));
		// A page of 0 or less counts back from the end. With 10 pages, 0 gives page 10 and -1
		// gives page 9.
		int page = Integer.parseInt(Parameter.getValue("pdf-signature-page", inputConfig));		
		String reason = Parameter.getValue("pdf-signature-reason", inputConfig);
		String location = Parameter.getValue("pdf-signature-location", inputConfig);
		String contact = Parameter.getValue("pdf-signature-contact", inputConfig);
		String imageBackgroundStr = Parameter.getValue("pdf-signature-image", inputConfig);
		String imageForegroundStr = Parameter.getValue("pdf-signature-image-foreground", inputConfig);
		String imageBackgroundBytesStr = Parameter.getValue("pdf-signature-image-bytes", inputConfig);
		String imageForegroundBytesStr = Parameter.getValue("pdf-signature-image-foreground-bytes", inputConfig);
		String text = Parameter.getValue("pdf-signature-text", inputConfig);
		// The hash algorithm and the estimated size come only from the global parameters, never
		// from inputConfig.
		String idazkiParamHashAlgorithm = Parameter.getValue("signature-hashalgo");
		String estimatedSignatureSize = Parameter.getValue("estimated-signature-size");
		
		// Array de bytes para almacenar la firma del pdf
		byte[] output = null;
	
		// Crear flujo de salida para el contenido firmado
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	
		// These fields must be set before replaceTextTypes runs, because the reason, location and
		// contact placeholders read them.
		this.reason = reason;
		this.location = location;
		this.contact = contact;
		
		Map<String, Map<String, String>> mapMaps = Parameter.obtainTextMapNames();

		if(inputConfig != null) {
			Map<String, Map<String, String>> mapInputConfigMaps = Parameter.obtainTextMapNames(inputConfig);
			textFontParametersMap = mapInputConfigMaps.get("font");
			textDateParametersMap = mapInputConfigMaps.get("date");
		}else {
			textFontParametersMap = mapMaps.get("font");
			textDateParametersMap = mapMaps.get("date");			
		}


		// Fecha actual e del sistema utilizada en la firma
		Calendar date = Calendar.getInstance();
		// The same instant feeds the date placeholder and setSignDate, so the visible text matches
		// the signature dictionary.
		this.date = date;
	
		// Crear le lector del pdf
		PdfReader pdfReader = new PdfReader(docToSign);
	
		// Obtener los campos del PDF
		AcroFields acroFields = pdfReader.getAcroFields();
	
		// Obtener los nombres de las firmas que tiene el pdf si existen
		List<String> signatureNameList = acroFields.getSignatureNames();
	
		// Crear stamper del pdf
		PdfStamper pdfStamper = null;
	
		// Si el pdf tiene firmas
		if (!signatureNameList.isEmpty()) {
	
			// Se crea el stamper con la firma a insertar
			pdfStamper = PdfStamper.createSignature(pdfReader, byteArrayOutputStream, '\0', null, true);
	
		} else {
			// Se crea el stamper del pdf con la firma a insertar
			pdfStamper = PdfStamper.createSignature(pdfReader, byteArrayOutputStream, '\0');
		}
	
		// Apariencia de la firma (gráfico, configuración adicional, etc.)
		PdfSignatureAppearance pdfSignatureAppearance = pdfStamper.getSignatureAppearance();
		
		// The signature is visible only when the rectangle has positive width and height.
		// Otherwise no rectangle, images or text are applied.
		if ((llx < urx) && (lly < ury)) {
			// Si no hay pagina seleccionada, firmar por la ultima
			int pageNumber;
			if (page <= 0) {
				pageNumber = pdfReader.getNumberOfPages() + page;
			} else {
				pageNumber = page;
			}
			// Rectángulo con la posición y tamaño de la firma
			Rectangle signatureRect = new Rectangle(llx, lly, urx, ury);
			// Se establece el rectangulo de la firma visible en la pagina indicada
			pdfSignatureAppearance.setVisibleSignature(signatureRect, pageNumber, null);

			Image imageBackground = getImage(imageBackgroundStr, imageBackgroundBytesStr);
			if (imageBackground != null) {
				pdfSignatureAppearance.setImage(imageBackground);
				// A scale of 0 stretches the background to fill the whole rectangle, without
				// keeping its proportions.
				pdfSignatureAppearance.setImageScale(0);
			}
			
			Image imageForeground = getImage(imageForegroundStr, imageForegroundBytesStr);
			if (imageForeground != null) {
				// Se establece la imagen de primer plano a la aparencia de firma
				pdfSignatureAppearance.setSignatureGraphic(imageForeground);
				pdfSignatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
			}
			if(text != null &&  text.length() > 0) {
				// The sequence "~#~" in the configured text stands for a line break.
				String text2 = text.replace("~#~", "\n");
				text2 = replaceTextTypes(text2);
				
		        // Establece propiedades de fuente para la  capa2
				String fontName = Font.FontFamily.UNDEFINED.name();
				String fontEncoding = "latin1";
				boolean fontEmbed = false;
				// With no font parameters, setLayer2Font is never called and the appearance keeps
				// its default font.
				if(!textFontParametersMap.isEmpty()) {
					// Encoding defaults to latin1 and embedding to false when their keys are
					// absent.
					if(textFontParametersMap.containsKey("pdf-signature-text-font-encoding")) {
						fontEncoding = textFontParametersMap.get("pdf-signature-text-font-encoding");
					}
					if(textFontParametersMap.containsKey("pdf-signature-text-font-embed")) {
						fontEmbed = Boolean.parseBoolean(textFontParametersMap.get("pdf-signature-text-font-embed"));
					}

					Font layer2Font = FontFactory.getFont(fontName, fontEncoding, fontEmbed);
					// Every key must name a PdfTextFontProperties constant after the mapping in
					// obtainLayer2FontProperty, or valueOf throws.
					Iterator<Map.Entry<String, String>> it= textFontParametersMap.entrySet().iterator();
					while (it.hasNext()) {
					  Map.Entry<String, String> pair = it.next();
					  obtainLayer2FontProperty(layer2Font, pair.getKey(), pair.getValue());
					  // Entries are removed as they are applied, so the map is empty once the font
					  // is built.
					  it.remove();
					}
					
					pdfSignatureAppearance.setLayer2Font(layer2Font);					
				} 
				
				pdfSignatureAppearance.setLayer2Text(text2);								
			}else {
				//Instruccion para que no se muestre ningun texto
				pdfSignatureAppearance.setLayer2Text("");
			}
		}

		// Reason, location and contact must not be null here. An empty value leaves that entry out
		// of the signature.
		if (reason.length() > 0) {
			pdfSignatureAppearance.setReason(reason);
		}

		if (location.length() > 0) {
			pdfSignatureAppearance.setLocation(location);
		}

		if (contact.length() > 0) {
			pdfSignatureAppearance.setContact(contact);
		}

		pdfSignatureAppearance.setSignDate(date);
		
		// Verificador OCSP
		BelvadexOcspClient belvadexOcspClient = null;
		TSAClient tsaClient = null;
		if (timestamped) {
			tsaClient = new BelvadexTsaClient();
		}
	
		// Obtencion del nombre del alias y el almacen de claves
		CertKey signingCert = getSigningCert();
		String alias = signingCert.alias;
		PrivateKey privateKey = signingCert.getPrivateKey();

		String signingCertProvider = getSigningCertProvider(alias);

		// Firma externa con la clave privada del certificado
		ExternalSignature externalSignature = new PrivateKeySignature(privateKey, idazkiParamHashAlgorithm, signingCertProvider);
		
		// The certificate chain list below must start with the signing certificate, followed by
		// the rest of its chain.
		ExternalDigest externalDigest = new BouncyCastleDigest();
		
		// Objeto List para guardar la cadena de certificados
		List<Certificate> certificateChainList = new ArrayList<Certificate>();
		certificateChainList.add(getSigningCert().getCertificate());
		certificateChainList.addAll(Arrays.asList(getSigningCert().getCertificationChain()));
	
		// Estimar el tamaño de la firma para reservar en el buffer de salida.
		
		int signatureSize = Integer.parseInt(estimatedSignatureSize);
		
		// When a policy is requested, all four policy parameters are required. Each missing one
		// stops signing with its own message.
		if (Parameter.isOn("ades-add-policy")) {
	
			String policyId = Parameter.getValue("pades-signature-policy-oid");
			String policyHash = Parameter.getValue("pades-signature-policy-hash");
			String policyHashAlgorithmID = Parameter.getValue("pades-signature-policy-hashalgo");
			String policyQualifierURL = Parameter.getValue("pades-signature-policy-qualifier-uri");
	
			if (policyId == null) {
				throw new Exception("pades-signature-policy-oid is null");
			}
	
			if (policyHash == null) {
				throw new Exception("pades-signature-policy-hash is null");
			}
	
			if (policyHashAlgorithmID == null) {
				throw new Exception("pades-signature-policy-hashalgo is null");
			}
	
			if (policyQualifierURL == null) {
				throw new Exception("pades-signature-policy-qualifier-uri is null");
			}
	
			SignaturePolicyInfo signaturePolicyInfo = new SignaturePolicyInfo(policyId, policyHash, policyHashAlgorithmID, policyQualifierURL);
	
			// Se firma detached bajo el estandar de PKCS7 del documento
			MakeSignature.signDetached(pdfSignatureAppearance, externalDigest, externalSignature, certificateChainList.toArray(new Certificate[certificateChainList.size()]), null, belvadexOcspClient, tsaClient, signatureSize, sigtype, signaturePolicyInfo);
	
		} else {
	
			// Se firma detached bajo el estandar de PKCS7 del documento
			MakeSignature.signDetached(pdfSignatureAppearance, externalDigest, externalSignature, certificateChainList.toArray(new Certificate[certificateChainList.size()]), null, belvadexOcspClient, tsaClient, signatureSize, sigtype);
	
		}
	
		// Recuperar los bytes del stream y el pdf
		output = byteArrayOutputStream.toByteArray();
	
		// Cerrar streams
		byteArrayOutputStream.close();
		// Cerrar PdfStamper
		pdfStamper.close();
		// Cerrar lector del pdf a firmar
		pdfReader.close();
	
		// Retornar el pdf firmado
		return output;
	}
	
	/**
	 * The matcher scans the original text. Each ${name} found replaces all of its occurrences at
	 * once, so a repeated placeholder just finds nothing left on later passes.
	 */
	private String replaceTextTypes(String stringWithTypes) {
	    String pattern = "\\$\\{([^}]+)\\}";

	    //Create a Pattern object
	    Pattern r = Pattern.compile(pattern);
	    Matcher m = r.matcher(stringWithTypes);
	    while (m.find()) {
	    	stringWithTypes = obtainTypeEquivalence(m.group(1), stringWithTypes, pattern);
	    }
	    return stringWithTypes;
	}

	private String obtainTypeEquivalence(String nombreTipo, String text, String pattern) {
		// "pdf-signature-date" becomes PDF_SIGNATURE_DATE. A name with no matching constant makes
		// valueOf throw.
		String typeNormalized = nombreTipo.replace("-", "_").toUpperCase();
		PdfTextTypeProperties typeNum = PdfTextTypeProperties.valueOf(typeNormalized);
		switch(typeNum) {
			case PDF_SIGNATURE_SUBJECT:
				String subject = getSigningCert().getCertificate().getSubjectDN().getName();
				// quoteReplacement stops a '$' or '\' in certificate or parameter text from being
				// read as a group reference by replaceAll.
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(subject));
				break;
			case PDF_SIGNATURE_NAME:
				String name = getSigningCert().getSubjectCN();
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(name));
				break;
			case PDF_SIGNATURE_ISSUER:
				String issuer = getSigningCert().getCertificate().getIssuerDN().getName();
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(issuer));
				break;
			case PDF_SIGNATURE_SERIAL:
				String serial = getSigningCert().getCertificate().getSerialNumber().toString();
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(serial));
				break;
			case PDF_SIGNATURE_CONTACT:
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(this.contact));
				break;
			case PDF_SIGNATURE_LOCATION:
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(this.location));
				break;
			case PDF_SIGNATURE_REASON:
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(this.reason));
				break;				
			case PDF_SIGNATURE_DATE:
				//yyyy.MM.dd HH:mm:ss XXX
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss XXX");
				String fecha = sdf.format(this.date.getTime());
				if(!textDateParametersMap.isEmpty()) {
					String format = textDateParametersMap.get("pdf-signature-text-date-format"); 
					if(format != null && format.length() > 0) {
						sdf = new SimpleDateFormat(format);
						fecha = sdf.format(this.date.getTime());						
					}
				}
				text = text.replaceAll("\\$\\{"+nombreTipo+"\\}", Matcher.quoteReplacement(fecha));
				break;
		}
		return text;
	}
	
	private Font obtainLayer2FontProperty(Font layer2Font, String key, String value) {
		// "pdf-signature-text-font-size" becomes PDF_SIGNATURE_TEXT_FONT_SIZE.
		String keyNormalized = key.replace("-", "_").toUpperCase();
		PdfTextFontProperties propertyNum = PdfTextFontProperties.valueOf(keyNormalized);
		switch(propertyNum) {
			case PDF_SIGNATURE_TEXT_FONT_NAME:
				layer2Font.setFamily(value);
				break;
			case PDF_SIGNATURE_TEXT_FONT_SIZE:
				float size = Float.parseFloat(value);
				layer2Font.setSize(size);
				break;
			case PDF_SIGNATURE_TEXT_FONT_STYLE:
				layer2Font.setStyle(value);
				break;
			case PDF_SIGNATURE_TEXT_FONT_COLOR:
				// The color is "red,green,blue" as integers, for example "255,0,0". Fewer than
				// three parts or a non-integer part throws.
				String[] colores = value.split(",");
				int red = Integer.parseInt(colores[0]);
				int green = Integer.parseInt(colores[1]);
				int blue = Integer.parseInt(colores[2]);
				layer2Font.setColor(red, green, blue);
				break;
		}
		return layer2Font;
	}
}
