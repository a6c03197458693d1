/*
 * Holds the state of one signing transaction, identified by uuid, and converts it to and from JSON
 * with Jackson. The state covers two configuration maps, numbered inputs and signatures, an error
 * list, an action output, a status, and creation and modification times in epoch milliseconds.
 * Configuration, uuid, status, option and signature changes stamp modifiedDate with the current
 * time; input, error and action-output changes do not. toString writes indented JSON and
 * getInstanceFromJSON rebuilds an instance from it.
 */
package com.belvadex.idazki.protocol.services.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.belvadex.idazki.protocol.services.exception.DaoTransactionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdazkiProtocolTransactionVO {
	
	/**
	 * Signature type codes, handed to the IdazkiProtocolSignatureVO constructor by addSignature.
	 */
	public static final int SIGN_TYPE_BASE64 = 0;
	public static final int SIGN_TYPE_TEXT = 2;
	public static final int SIGN_TYPE_FILE = 4;
	
	/**
	 * Each status carries a numeric code via getNum; the JSON stores the constant name, such as
	 * SIGN_STARTED, not the number.
	 */
	public enum TransactionStatus {
		SIGN_STARTED(0), SIGN_EXECUTED(2), SIGN_EXECUTED_ERROR(3), SIGN_SAY_HELLO_FROM_JS(5), SIGN_SAY_HELLO_FROM_DESKTOP(6);
		
		private int num;

		TransactionStatus(int num){
			this.num = num;
		}
		
		public int getNum(){
			return this.num;
		}
	}
	
	private Map<String, String> configuration;
	private Map<String, String> actionConfiguration;
	private String actionOutput;
	
	/**
	 * The declared concrete types tell Jackson which collection and element classes to build when
	 * reading.
	 */
	@JsonDeserialize( as = ArrayList.class, contentAs = String.class)
	private List<String> errors = new ArrayList<String>();
	
	/**
	 * El key es el número del input
	 */
	@JsonDeserialize(as= HashMap.class, contentAs= IdazkiProtocolInputVO.class)
	private Map<Integer, IdazkiProtocolInputVO> inputs = new HashMap<Integer, IdazkiProtocolInputVO>();
	
	/**
	 * JSON object keys are strings, so Jackson converts them back to Integer keys when reading.
	 * getSignature relies on indices running from 0.
	 */
	@JsonDeserialize(as= HashMap.class, contentAs= IdazkiProtocolSignatureVO.class)
	private Map<Integer, IdazkiProtocolSignatureVO> signatureList = new HashMap<Integer, IdazkiProtocolSignatureVO>();
	private String uuid;

	/**
	 * These are null after the no-argument constructor until a setter or the JSON supplies them.
	 */
	private Long creationDate;
	private Long modifiedDate;
	private TransactionStatus status;
	
	/**
	 * Used by Jackson; the configuration maps, uuid, dates and status stay null until setters fill
	 * them.
	 */
	public IdazkiProtocolTransactionVO(){
	}
	
	/**
	 * Starts at SIGN_STARTED, with empty configuration maps and both timestamps set to the current
	 * time.
	 */
	public IdazkiProtocolTransactionVO(String uuid){
		this.uuid = uuid;
		this.creationDate = System.currentTimeMillis();
		this.modifiedDate = System.currentTimeMillis();
		this.configuration = new HashMap<String, String>();
		this.actionConfiguration = new HashMap<String, String>();
		this.status = TransactionStatus.SIGN_STARTED;
	}
	
	public static IdazkiProtocolTransactionVO getInstanceFromJSON(String json) throws DaoTransactionException{
		IdazkiProtocolTransactionVO idazkiProtocolTransactionVO = null;
		try {
			InputStream is = new ByteArrayInputStream(json.getBytes("UTF-8"));
			ObjectMapper mapper = new ObjectMapper();
			// Jackson calls the setters in key order, and setUuid, setStatus and the configuration
			// setters stamp modifiedDate. So a status key after modifiedDate, as in main's sample,
			// replaces the stored value with the parse time.
			idazkiProtocolTransactionVO = mapper.readValue(is, IdazkiProtocolTransactionVO.class);
		} catch (IOException e) {
			// The stack trace is printed before wrapping, so the failure is logged whatever the
			// caller does with the exception.
			e.printStackTrace();
			throw new DaoTransactionException("Se ha producido una excepcion al serializar a json el objecto de configuracion", e);
		}
		return idazkiProtocolTransactionVO;
	}
	
	/**
	 * Replaces any input already stored at idx. The input constructor parses inputConfig
	 * leniently, so bad JSON gives an empty map.
	 */
	public void addInput(Integer idx, String intype, String in, String outtype, String out_folder, String inputConfig){
		final IdazkiProtocolInputVO input = new IdazkiProtocolInputVO(intype, in, outtype, out_folder,inputConfig);
		inputs.put(idx, input);
	}
	
	@JsonIgnore
	public IdazkiProtocolInputVO getInput(int i){
		return inputs.get(i);
	}
	
	@JsonIgnore
	public void updateInput(int idx, IdazkiProtocolInputVO input){
		inputs.put(idx, input);
	}
	
	@JsonIgnore
	public void setError(String errorMessage){
		// Appends rather than replaces; getLastError returns the newest message, or null when
		// there is none.
		errors.add(errorMessage);
	}

	@JsonIgnore
	public String getError(int i){
		// Throws IndexOutOfBoundsException when i is outside 0 to size minus 1.
		return errors.get(i);
	}
	
	@JsonIgnore
	public String getLastError(){
		if(errors.size()>0){
			return errors.get(errors.size()-1);
		}else{
			return null;
		}
	}
	
	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	@JsonIgnore
	public void updateModifiedDate(){
		this.modifiedDate = System.currentTimeMillis();
	}
	
	public Long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Long creationDate) {
		this.creationDate = creationDate;
	}

	public Long getModifiedDate() {
		return modifiedDate;
	}
	
	@JsonIgnore
	public String getFormattedModifiedDate() {
		// A new formatter is created on each call, so no SimpleDateFormat state is shared between
		// threads. The date is rendered in the JVM default time zone.
		SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(modifiedDate != null){
			return pattern.format(new Date(modifiedDate));
		}else{
			return "N/A";
		}
	}
	
	@JsonIgnore
	public String getFormattedCreationDate() {
		SimpleDateFormat pattern = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(creationDate != null){
			return pattern.format(new Date(creationDate));
		}else{
			return "N/A";
		}
	}

	public void setModifiedDate(Long modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Map<String, String> getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Map<String, String> configuration) {
		// The stamp records the time of this change, even when the same map is set again.
		this.updateModifiedDate();
		this.configuration = configuration;
	}

	public Map<String,String> getActionConfiguration() {
		return actionConfiguration;
	}

	public void setActionConfiguration(Map<String,String> actionConfiguration) {
		this.updateModifiedDate();
		this.actionConfiguration = actionConfiguration;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.updateModifiedDate();
		this.uuid = uuid;
	}

	public TransactionStatus getStatus() {
		return status;
	}

	public void setStatus(TransactionStatus status) {
		this.updateModifiedDate();
		this.status = status;
	}

	public Map<Integer, IdazkiProtocolInputVO> getInputs() {
		return inputs;
	}
	
	public Map<Integer, IdazkiProtocolSignatureVO> getSignatureList() {
		return signatureList;
	}
	
	@JsonIgnore
	public IdazkiProtocolSignatureVO getSignature() {
		// Looks up the key one less than the map size: keys 0, 1 and 2 give size 3, hence key 2.
		// With an empty map the key is -1 and the result is null.
		return signatureList.get(signatureList.size()-1);
	}
	
	@JsonIgnore
	public IdazkiProtocolSignatureVO getSignature(int idx) {
		return signatureList.get(idx);
	}
	
	@JsonIgnore
	public int getSignatureCount(){
		return signatureList.size();
	}
	
	@JsonIgnore
	public void addSignature(Integer idx, String signature, int signatureType){
		this.signatureList.put(idx, new IdazkiProtocolSignatureVO(signature, signatureType));
		this.updateModifiedDate();
	}
	
	public void setOption(String id, String value){
		this.updateModifiedDate();
		// Requires configuration to be non-null, as the uuid constructor makes it.
		this.getConfiguration().put(id, value);
	}

	public String getOption(String id){
		return this.getConfiguration().get(id);
	}
	
	@JsonIgnore
	public String getConfigurationAsJSON() throws DaoTransactionException{
		// Writes compact JSON, unlike toString, which indents.
		return getMapAsJSON(this.configuration);
	}
	
	@JsonIgnore
	public String getActionConfigurationAsJSON() throws DaoTransactionException{
		return getMapAsJSON(this.actionConfiguration);
	}
	
	
	@JsonIgnore
	private String  getMapAsJSON(Map<String,String> map) throws DaoTransactionException{
		OutputStream os = new ByteArrayOutputStream();
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(os, map);
		} catch (IOException e) {
			new DaoTransactionException("Se ha producido una excepcion al serializar a json el objecto de configuracion", e);
		}finally{
			if(os != null){
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					new DaoTransactionException("Se ha producido una excepcion al cerrrar el outputstream del serializador a json el objecto de configuracion", e);
				}
				
			}
		}
		return os.toString();
	}
	
	public void setConfigurationFromJSON(String configurationJSON) throws DaoTransactionException{
		this.configuration = mapFromJSON(configurationJSON);
	}
	
	public void setActionConfigurationFromJSON(String actionConfigurationJSON) throws DaoTransactionException{
		this.actionConfiguration = mapFromJSON(actionConfigurationJSON);
	}
	
	/**
	 * Unlike the lenient parser of the input VO, this one reports parse failures as
	 * DaoTransactionException. For example, {"k":"v"} gives a map with key k and value v. The
	 * stream is closed in finally on every path.
	 */
	private Map<String, String> mapFromJSON(String configurationJSON) throws DaoTransactionException {
		InputStream is = null;
		try{
			is = new ByteArrayInputStream(configurationJSON.getBytes("UTF-8"));
			
			ObjectMapper mapper = new ObjectMapper();
			Map<String, String> configuration = mapper.readValue(is, HashMap.class);
			return configuration;
		}catch (IOException e) {
			throw new DaoTransactionException("Se ha producido una excepcion al serializar a json el objecto de configuracion", e);
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					throw new DaoTransactionException("Se ha producido una excepcion al cerrrar el outputstream del serializador a json el objecto de configuracion", e);
				}
			}
		}
	}

	public String toJSON(){
		return toString();
	}
	
	@Override
	public String toString(){
		OutputStream os = new ByteArrayOutputStream();
		ObjectMapper mapper = new ObjectMapper();
		// Only public getters without @JsonIgnore become JSON properties, so derived values such
		// as signatureCount and the formatted dates are left out.
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			mapper.writeValue(os, this);
		} catch (IOException e) {
			new DaoTransactionException("Se ha producido una excepcion al serializar a json el objecto de configuracion", e);
		}finally{
			if(os != null){
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					new DaoTransactionException("Se ha producido una excepcion al cerrrar el outputstream del serializador a json el objecto de configuracion", e);
				}
				
			}
		}
		return os.toString();
		
	}
	
	/**
	 * Parses a sample transaction JSON and prints it back through toString as a round-trip check.
	 */
	public static void main(String[] args) throws IOException, DaoTransactionException{
		String json = "{\"configuration\" : { },\"actionConfiguration\" : { },\"actionOutput\" : null,\"errors\" : [ ],\"inputs\" : { },\"signatureList\" : { },\"uuid\" : \"21998fd4-d345-420c-9200-1f075f42656a\",\"creationDate\" : 1443263342118,\"modifiedDate\" : 1443263342118,\"status\" : \"SIGN_STARTED\"}";
		IdazkiProtocolTransactionVO idazkiProtocolTransactionVO = getInstanceFromJSON(json);
		System.out.println("------------------------------> " + idazkiProtocolTransactionVO.toString());

	}

	public String getActionOutput() {
		return actionOutput;
	}

	public void setActionOutput(String actionOutput) {
		this.actionOutput = actionOutput;
	}
	
}
