package com.belvadex.idazki.protocol.services.vo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belvadex.idazki.protocol.services.exception.PropertyException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IdazkiProtocolVersionVO {
	String clientMinVersion;
	String clientMaxVersion;
	String restServerMinVersion;	
	String restServerMaxVersion;
	String restServerLastVersion;
	String clientLastVersion;
	String clientRepositoryUrl;
	
	public IdazkiProtocolVersionVO () {
		
	}
	
	public IdazkiProtocolVersionVO(String clientMinVersion, String clientMaxVersion, String restServerMinVersion, String restServerMaxVersion,
			                       String clientLastVersion, String restServerLastVersion, String clientRepositoryUrl) {
		this.clientMinVersion = clientMinVersion;
		this.clientMaxVersion = clientMaxVersion;
		this.restServerMinVersion = restServerMinVersion;
		this.restServerMaxVersion = restServerMaxVersion;
		this.clientLastVersion = clientLastVersion;
		this.restServerLastVersion = restServerLastVersion;
		this.clientRepositoryUrl = clientRepositoryUrl;		
	}

	public String getClientRepositoryUrl() {
		return clientRepositoryUrl;
	}

	public void setClientRepositoryUrl(String clientRepositoryUrl) {
		this.clientRepositoryUrl = clientRepositoryUrl;
	}

	public String getClientMinVersion() {
		return clientMinVersion;
	}

	public void setClientMinVersion(String clientMinVersion) {
		this.clientMinVersion = clientMinVersion;
	}

	public String getClientMaxVersion() {
		return clientMaxVersion;
	}

	public void setClientMaxVersion(String clientMaxVersion) {
		this.clientMaxVersion = clientMaxVersion;
	}

	public String getRestServerMinVersion() {
		return restServerMinVersion;
	}

	public void setRestServerMinVersion(String restServerMinVersion) {
		this.restServerMinVersion = restServerMinVersion;
	}

	public String getRestServerMaxVersion() {
		return restServerMaxVersion;
	}

	public void setRestServerMaxVersion(String restServerMaxVersion) {
		this.restServerMaxVersion = restServerMaxVersion;
	}

	public String getRestServerLastVersion() {
		return restServerLastVersion;
	}

	public void setRestServerLastVersion(String restServerLastVersion) {
		this.restServerLastVersion = restServerLastVersion;
	}

	public String getClientLastVersion() {
		return clientLastVersion;
	}

	public void setClientLastVersion(String clientLastVersion) {
		this.clientLastVersion = clientLastVersion;
	}
	
	public String toJSON() {
		return this.toString();
	}
	
	@Override 
	public String toString() {
		OutputStream os 			= new ByteArrayOutputStream();
		ObjectMapper mapper 		= new ObjectMapper();		
		mapper.enable(SerializationFeature.INDENT_OUTPUT); 
		try{
			mapper.writeValue(os, this);
		} catch (IOException e) {
			new PropertyException ("Se ha producido una excepcion al serializar a json el objecto de configuracion", e);
		} finally {
			if(os!= null) {
				try {
					os.flush();
					os.close();
				}catch (IOException e) {
					new PropertyException ("Se ha producido una excepcion al cerrar el outputstream del serializador a json el objecto ", e);	
				}
			}
		}
		return os.toString();
	}
}
