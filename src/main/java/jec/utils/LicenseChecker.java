/*
 * Validates a product license held in a file named jeclicense, read from a given directory or from
 * the class path. checkLicense loads the encrypted text, decrypts it with LicenseCipher, and lets
 * initFirstTimeLicense turn a first-use marker into a concrete expiry date, re-encrypting and
 * writing the file back. It then splits the decrypted text into exactly four fields. The second
 * field holds either the first-use marker or a dated expiry, and the fourth holds a flag. A
 * license is accepted as first-use or permanent, or by comparing the expiry date with now; expired
 * licenses throw, and one with less than a week left logs a warning.
 */
package jec.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jec.framework.exchange.exception.InvalidLicenseException;
import jec.framework.exchange.exception.TrialLicenseException;

public class LicenseChecker
{
	/**
	 * Separator between the four fields of the decrypted license; it is passed to String.split as
	 * a pattern.
	 */
	private final static String DELIMITER = "lkjhfhfkjahflklkjhfhfkjaeuflsjhfhfkjaeuflsdgdghshflkajhfhfkjaeuflsdgjhffkjaeuflsjhfhfkjaeuflsdgdghshflkajhfhfkjaeuflsdgjhflakjshkjshjhfhlakjshkjshjhfhfkjaeuflsdgfajhflakjjhfhfkjaeuflsdgshkjshfa";

	/**
	 * When null, the license is read from the class path and written to the system resource's path
	 * instead of a directory.
	 */
	private String licenseDir = null;

	public LicenseChecker()
	{

	}

	public LicenseChecker(String licenseDir)
	{
		this.licenseDir = licenseDir;

	}

	public void checkLicense(String tableName)
	{
		String licSt = null;
		try
		{
			licSt = loadLicenseFile();
			AppLogger.getLogger().debug("license file loaded.");
		}
		catch (IOException e11)
		{
			// A license file missing from licenseDir surfaces here as FileNotFoundException and
			// becomes InvalidLicenseException; a file missing from the class path instead throws
			// TrialLicenseException inside loadLicenseFile.
			throw new InvalidLicenseException();
		}

		if (licSt == null)
			{
				throw new InvalidLicenseException();
			}

		LicenseCipher cipher = new LicenseCipher();
		String decrypted = cipher.decrypt(licSt);

		try
		{
			// Any failure here, including a non-digit month count (NumberFormatException) or text
			// ending right after the marker, is reported as InvalidLicenseException.
			initFirstTimeLicense(decrypted);
		}
		catch (Exception e32)
		{
			throw new InvalidLicenseException("fail first time update. make sure JEC have write access to jeclicense in lib dir.");
		}

		// The tokens come from the text decrypted before the first-use update, so on the first run
		// the marker branch below is still taken.
		String tokens[] = decrypted.trim().split(DELIMITER);
		if (tokens.length != 4)
			{
				throw new TrialLicenseException("license file corrupted. Contact support@vendor.example");
			}

		// check first use
		if (tokens[1].indexOf("taarichlokayam") > 0)
			{
				// this is first time use. this license is ok.
				AppLogger.getLogger().debug("first time use. do nothing");

			}
		else if (tokens[3].equals("true") || tokens[3].equals("pitua"))
			{
				AppLogger.getLogger().debug("permanent license.");
				if (tokens[3].equals("pitua"))
					{
						AppLogger.getLogger().debug("conncurency limited license.");
					}
			}
		else
			{
				// Strips the prefix, leaving a dd/MM/yyyy date to parse; for example a field of
				// "taarich" followed by a date yields that date string.
				String lictance = tokens[1].replaceFirst("taarich", "");
				Date today = new Date();
				SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");
				try
				{
					Date expirDate = format1.parse(lictance);
					AppLogger.getLogger().debug("license expireDate: " + expirDate);
					if (expirDate.before(today))
						{
							throw new TrialLicenseException("Trial license expired." + " contact evaluation@vendor.example");
						}

					// 604800000 ms is seven days.
					Long oneWeekInMiliSec = new Long("604800000");

					long diff = expirDate.getTime() - today.getTime();
					// With three days left, diff is about 259200000, and 259200000 - 604800000 is
					// negative, so the warning is logged.
					if ((diff - oneWeekInMiliSec.longValue()) < 0)
						{
							// less then a week left
							AppLogger.getLogger().warn("==========================================================");
							AppLogger.getLogger().warn("======= Evaluation will end in less then 1 week. =======");
							AppLogger.getLogger().warn("==== Please contact support@vendor.example ====");
							AppLogger.getLogger().warn("==========================================================");
						}
				}
				catch (ParseException e)
				{
					throw new TrialLicenseException("invalid license file.");
				}

			}
	}

	/**
	 * Returns the whole file as one string; the directory branch reads licenseDir + "/jeclicense".
	 */
	private String loadLicenseFile() throws IOException
	{
		FileInputStream is = null;
		if (licenseDir != null)
			{
				AppLogger.getLogger().debug("trying to load license file from: " + licenseDir);

				is = new FileInputStream(licenseDir + "/jeclicense");
				if (is == null)
					{
						return null;
					}
				StreamConverter converter = new StreamConverter();
				return converter.readStream(is);
			}
		else
			{
				AppLogger.getLogger().debug("trying to load license file from classpath");
				InputStream is1 = this.getClass().getResourceAsStream("/jeclicense");

				if (is1 == null)
					{
						throw new TrialLicenseException("Can't locate Trial License file. contact evaluation@vendor.example to get your evaluation license.");
					}
				StreamConverter converter = new StreamConverter();
				return converter.readStream(is1);
			}
	}

	/**
	 * Write failures are logged and not thrown, so checkLicense continues with the decrypted text
	 * it already holds.
	 */
	private void writeLicenseFile(String encriptedLicense)
	{
		FileOutputStream os = null;
		try
		{
			if (licenseDir != null)
				{
					os = new FileOutputStream(licenseDir + "/jeclicense");
				}
			else
				{
					URL url = ClassLoader.getSystemResource("jeclicense");
					String pt = url.getPath();

					os = new FileOutputStream(pt);
				}
			// The bytes use the platform default charset.
			os.write(encriptedLicense.getBytes());

			AppLogger.getLogger().debug("license file updated");
		}
		catch (FileNotFoundException e)
		{
			AppLogger.getLogger().error("license file update failed", e);
		}
		catch (IOException e)
		{
			AppLogger.getLogger().error("license file update failed", e);
		}
	}

	/**
	 * On first use the license holds "taarichlokayam" followed by a one digit number of
	 * 30-day months. It is replaced by "taarich" and the computed expiry date (dd/MM/yyyy)
	 * and the license is written back encrypted.
	 */
	private void initFirstTimeLicense(String decListense)
	{
		String stringToFind = "taarichlokayam";
		// Only a marker found after position 0 counts, both here and in checkLicense.
		if (decListense.indexOf(stringToFind) > 0)
			{
				AppLogger.getLogger().debug("first time use");

				Date today = new Date();
				Long mounthInMiliSec = new Long("2592000000");

				// Takes the single character right after the last marker; a "3" there gives 3 ×
				// 2592000000 ms (30 days each), or 90 days from now.
				String nrOfMouth = decListense.substring(decListense.lastIndexOf(stringToFind) + stringToFind.length(), decListense.lastIndexOf(stringToFind) + stringToFind.length() + 1);
				Long nuOfMounth = new Long(nrOfMouth);
				Long toAdd = mounthInMiliSec.longValue() * nuOfMounth.longValue();

				Date expDate = new Date(today.getTime() + toAdd.longValue());

				SimpleDateFormat format1 = new SimpleDateFormat("dd/MM/yyyy");

				String strExDate = format1.format(expDate);

				// The marker and its digit are replaced by "taarich" plus the formatted date, so
				// later runs take the dated branch.
				String updatedLicense = decListense.replaceFirst(stringToFind + nrOfMouth, "taarich" + strExDate);
				LicenseCipher cipher = new LicenseCipher();
				String encriptedeUpdatedLicense = cipher.encrypt(updatedLicense);
				writeLicenseFile(encriptedeUpdatedLicense);
			}
		else
			{
				AppLogger.getLogger().debug("not first time use of license.");
			}
	}

	/**
	 * Writes a fixed plain string as the license file at the class-path location, replacing its
	 * contents.
	 */
	public static void main(String[] args) throws Exception
	{

		LicenseChecker checker = new LicenseChecker();
		checker.writeLicenseFile("bla bla");

	}

}
