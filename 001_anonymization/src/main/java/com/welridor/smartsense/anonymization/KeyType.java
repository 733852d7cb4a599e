/*
 * Picks which key file and marker setting Configuration uses.
 */
package com.welridor.smartsense.anonymization;

public enum KeyType {
	SHARED, PRIVATE
}
