package jec.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.activation.DataSource;

public class ByteArrayDataSource2 implements DataSource
{

	private ByteArrayOutputStream data = null; // Data source.

	private String contentType = "application/octet-stream"; // Content Type

	/**
	 * The whole array is copied into an in-memory buffer, so later changes to the caller's array
	 * do not show.
	 */
	public ByteArrayDataSource2(byte data[], String contentType) throws IOException
	{
		ByteArrayInputStream in = null;

		try
		{
			// constract and load the data stream
			in = new ByteArrayInputStream(data);
			loadStream(in, contentType);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		finally
		{
			try
			{
				if (in != null)
					{
						in.close();
					}
			}
			catch (IOException ex)
			{
			}
		}

	}

	/* Constructor for ByteArrayDataSource2
	 * @param in InputStream . Data source
	 * @param contentType String. Content Type
	 */
	public ByteArrayDataSource2(InputStream in, String contentType) throws IOException
	{
		// The caller's stream is read to its end and then closed by loadStream.
		loadStream(in, contentType);

	}

	/**
	 * Replaces data with a fresh buffer holding every byte of in, copied in 512-byte chunks; any
	 * IOException is rethrown after the streams are closed.
	 */
	private void loadStream(InputStream in, String contentType) throws IOException
	{
		this.contentType = contentType;

		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;

		try
		{
			int ch = 0;
			byte buffer[] = new byte[512];

			bin = new BufferedInputStream(in);
			data = new ByteArrayOutputStream();
			bout = new BufferedOutputStream(data);

			while ((ch = bin.read(buffer)) != -1)
			{
				bout.write(buffer, 0, ch);
			}

			// clean up
			bout.flush();
			bout.close();
		}
		catch (IOException ex)
		{
			throw ex;
		}
		finally
		{
			try
			{
				if (bin != null)
					{
						bin.close();
					}

				// Closing a ByteArrayOutputStream has no effect, so data stays readable by
				// getInputStream afterwards.
				if (data != null)
					{
						data.close();
					}

				if (bout != null)
					{
						bout.close();
					}
			}
			catch (IOException ex1)
			{
			}
		}
	}

	/* Constructor for ByteArrayDataSource2
	 * @exception IOException Exception if cant read from string.
	 * @param data String. Data source
	 * @param contentType String. Content Type
	 */
	public ByteArrayDataSource2(String data, String contentType) throws IOException
	{

		// The text is stored as UTF-8 bytes; if encoding or writing fails, the exception is
		// swallowed and data holds whatever was written before.
		this.contentType = contentType;

		try
		{
			this.data = new ByteArrayOutputStream();

			// copy/convert the input string to the data buffer.
			byte value[] = data.getBytes("UTF-8");
			this.data.write(value);
			this.data.flush();
			this.data.close();
		}
		catch (UnsupportedEncodingException ex)
		{
			try
			{
				if (this.data != null)
					{
						this.data.close();
					}
			}
			catch (IOException ex1)
			{
			}
		}
		catch (IOException ex)
		{
			try
			{
				if (this.data != null)
					{
						this.data.close();
					}
			}
			catch (IOException ex1)
			{
			}
		}
		finally
		{
			try
			{
				if (this.data != null)
					{
						this.data.close();
					}
			}
			catch (IOException ex1)
			{
			}
		}

	}

	public String getContentType()
	{
		// A null content type given to a constructor is reported as application/octet-stream.
		return contentType == null ? "application/octet-stream" : contentType;
	}

	/* Get the date source
	 * @exception IOException if there is no data.
	 * @return Date source.
	 */
	public InputStream getInputStream() throws IOException
	{
		ByteArrayInputStream bin = null;

		// if there is no data - throw an Exception.
		if (data == null)
			{
				throw new IOException("no data");
			}

		// Each call returns a new stream over a copy of the bytes, so several readers can each
		// start from the beginning.
		bin = new ByteArrayInputStream(data.toByteArray());

		return bin;

	}

	public String getName()
	{
		return "ByteArrayDataSource";
	}

	/* get output stream.
	 * @return Output stream of the byte array source.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		// Discards the current contents; whatever is written to the returned stream becomes the
		// new data.
		data = new ByteArrayOutputStream();
		return data;
	}

}
