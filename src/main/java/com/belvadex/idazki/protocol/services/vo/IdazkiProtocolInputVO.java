/*
 * Jackson-mapped description of one transaction input: its input type and content, its output type
 * and content, and a string-to-string configuration map. The configuration can be supplied as a
 * JSON string, which the five-argument constructor and setInputConfigFromJSON parse, and can be
 * read back as JSON through getInputConfigAsJSON. toString and toJSON write the whole object as
 * indented JSON. getInstanceFromJSON reads that text back through the no-argument constructor and
 * the setters.
 */
package com.belvadex.idazki.protocol.services.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belvadex.idazki.protocol.services.exception.DaoTransactionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class IdazkiProtocolInputVO {

	private String inType;
	private String inContent;
	private String outType;
	private String outContent;
	private Map<String, String> inputConfig;
	
	public static final String OUT_TYPE__FILECHOOSER = "filechooser";
	
	public IdazkiProtocolInputVO(){
		
	}
	
	public IdazkiProtocolInputVO(String intype, String in, String outtype, String out_folder, String inputConfig){
		this.inType = intype;
		this.inContent = in;
		this.outType = outtype;
		this.outContent = out_folder;
		// A malformed or null inputConfig leaves an empty map instead of failing construction.
		this.inputConfig = mapFromJSON(inputConfig);
	}
	
	@JsonIgnore
	private String getMapAsJSON(Map<String, String> configuration) throws DaoTransactionException{
		OutputStream os = new ByteArrayOutputStream();
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(os, configuration);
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
		// Closing a ByteArrayOutputStream does not discard its buffer, so the text can still be
		// read after the finally block.
		return os.toString();
	}
	
	private Map<String, String> mapFromJSON(String json) {
		try{
			byte[] b = json.getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(b);
			ObjectMapper mapper = new ObjectMapper();
			// For example, {"a":"1"} yields a map with key a and value 1. Text that is not a JSON
			// object, or a null string, lands in the catch and yields an empty map.
			Map<String, String> configuration = mapper.readValue(is, HashMap.class);
			is.close();
			return configuration;
		}catch (Exception e) {
			return new HashMap<>();
		}
	}
	
	public String getInType() {
		return inType;
	}
	public void setInType(String inType) {
		this.inType = inType;
	}
	public String getInContent() {
		return inContent;
	}
	public void setInContent(String inContent) {
		this.inContent = inContent;
	}
	public String getOutType() {
		return outType;
	}
	public void setOutType(String outType) {
		this.outType = outType;
	}
	public String getOutContent() {
		return outContent;
	}
	public void setOutContent(String outContent) {
		this.outContent = outContent;
	}
	public Map<String, String> getInputConfig() {
		return inputConfig;
	}
	public void setInputConfig(Map<String, String> inputConfig) {
		this.inputConfig = inputConfig;
	}
	
	@JsonIgnore
	public String getInputConfigAsJSON() throws DaoTransactionException {
		return getMapAsJSON(this.inputConfig);
	}
	
	/**
	 * A parse failure here also gives an empty map, not an exception.
	 */
	public void setInputConfigFromJSON(String inputConfig) throws DaoTransactionException{
		this.inputConfig = mapFromJSON(inputConfig);
	}
	
	public String toJSON(){
		return toString();
	}
	
	@Override
	public String toString(){
		OutputStream os = new ByteArrayOutputStream();
		ObjectMapper mapper = new ObjectMapper();
		// INDENT_OUTPUT makes toString and toJSON return multi-line, pretty-printed JSON.
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			mapper.writeValue(os, this);
		} catch (IOException e) {
			new DaoTransactionException("Se ha producido una excepcion al serializar a json el objecto input", e);
		}finally{
			if(os != null){
				try {
					os.flush();
					os.close();
				} catch (IOException e) {
					new DaoTransactionException("Se ha producido una excepcion al cerrrar el outputstream del serializador a json el objecto objecto input", e);
				}
				
			}
		}
		return os.toString();
		
	}
	
	public static IdazkiProtocolInputVO getInstanceFromJSON(String inputVOJSON) throws DaoTransactionException{
		IdazkiProtocolInputVO obj = null;
		try{
			ObjectMapper mapper = new ObjectMapper();
			// Jackson builds the object with the no-argument constructor and fills it through the
			// setters, so inputConfig must be a JSON object here, not a JSON string.
			obj = mapper.readValue(inputVOJSON.getBytes("UTF-8"), IdazkiProtocolInputVO.class);
		}catch (IOException e) {
			throw new DaoTransactionException("Se ha producido una excepcion al serializar a json el objecto de configuracion", e);
		}
		return obj;
	}

}
