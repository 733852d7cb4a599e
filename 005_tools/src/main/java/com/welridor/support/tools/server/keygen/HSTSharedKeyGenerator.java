/*
 * Shared key generator that produces no key pair and takes its key-generation parameters from the
 * server configuration rather than from a file or a token.
 */
package com.welridor.support.tools.server.keygen;

import com.welridor.smartsense.common.keygen.ASharedKeyGenerator;
import com.welridor.smartsense.common.keygen.KeyGenerationException;
import com.welridor.smartsense.commons.gateway.token.TokenParams;
import com.welridor.support.tools.server.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HSTSharedKeyGenerator extends ASharedKeyGenerator {

	private Configuration config;
	
	private void loadConfig(){
		config = new Configuration();
	}
	
	// no key pair is generated here
	@Override
	public void generateEncryptionKeyPair(String outputDir)
			throws KeyGenerationException {
	}

	@Override
	protected Map<String, String> getKeyGenParameters(File file) throws KeyGenerationException {
		// A new Configuration is loaded on every call, so each call reads current configuration
		// values.
		loadConfig();
		Map<String, String> keyParamInfo = new HashMap<String, String>();
		// values are read from the server configuration
		keyParamInfo.put("accountName", config.getAccountName());
		keyParamInfo.put("smartsenseId", config.getSmartSenseId());
		keyParamInfo.put("clusterName", config.getClusterName());
		return keyParamInfo;
	}

	@Override
	protected Map<String, String> getKeyGenParameters(TokenParams tokenParams)
			throws KeyGenerationException {
		// The token-based variant supplies no parameters and returns null.
		return null;
	}
}
