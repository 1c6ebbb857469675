package jec.dto;

import java.io.InputStream;

/**
 * An attachment of a mail: its file name and its content, as bytes or as a stream, or the path
 * of a local file to upload with the mail.
 */
public class AttachmentDTO {
	private String name;
	private String path;
	/**
	 * The array is stored as given, so later changes to it show here.
	 */
	private byte[] byteData;
	/**
	 * The stream is stored as given. This class never reads or closes it.
	 */
	private InputStream inputStreamContent;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte[] getByteData() {
		return byteData;
	}

	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}

	public InputStream getInputStreamContent() {
		return inputStreamContent;
	}

	public void setInputStreamContent(InputStream inputStreamContent) {
		this.inputStreamContent = inputStreamContent;
	}
}
