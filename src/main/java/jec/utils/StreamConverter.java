package jec.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * utility class. handles utils manipulation of streams
 * 
 */
public class StreamConverter
{
	/**
	 * read input stream and copy to String
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public String readStream(InputStream in) throws IOException
	{
		// Sets the buffer and initial output size at about 1 MB; input of any length is still read
		// whole.
		int iSize = 1123123;

		int len = 0;
		String fileAsString = "";
		byte[] buf = new byte[iSize];
		OutputStream out = new ByteArrayOutputStream(iSize);

		// Reads until end of stream; the stream is not closed here and stays owned by the caller.
		while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
		// Bytes are decoded with the platform default charset, unlike toInputStream, which encodes
		// with UTF-8.
		fileAsString += out.toString();

		return fileAsString;
	}

	public InputStream toInputStream(String s)
	{
		InputStream in;
		try
		{
			in = new ByteArrayInputStream(s.getBytes("UTF-8"));
			return in;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

}
