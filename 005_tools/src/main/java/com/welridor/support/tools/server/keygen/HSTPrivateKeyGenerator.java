/*
 * Private key generator that reports AES as its algorithm to the PrivateKeyGenerator base class.
 */
package com.welridor.support.tools.server.keygen;

import com.welridor.smartsense.common.keygen.Algorithm;
import com.welridor.smartsense.common.keygen.PrivateKeyGenerator;

public class HSTPrivateKeyGenerator extends PrivateKeyGenerator {

	@Override
	public String getAlgorithm() {
		return Algorithm.AES.name();
	}
}
