package jec.utils;

/**
 * Stand-in for the licence cipher, whose algorithm is the maker's and is not available here. It
 * reads no licence: decrypt yields no licence text, so LicenseChecker.checkLicense always refuses.
 */
public class LicenseCipher {

	public String decrypt(String encrypted) {
		return "";
	}

	public String encrypt(String plain) {
		throw new UnsupportedOperationException("the licence cipher is not available");
	}
}
