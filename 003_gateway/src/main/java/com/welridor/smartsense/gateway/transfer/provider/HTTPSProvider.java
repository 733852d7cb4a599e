/*
 * HTTPS provider inheriting every default, so each operation returns false.
 */
package com.welridor.smartsense.gateway.transfer.provider;

import com.welridor.smartsense.gateway.transfer.ATransferProvider;

public class HTTPSProvider extends ATransferProvider {
}
