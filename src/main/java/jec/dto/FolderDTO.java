package jec.dto;

/**
 * A mailbox folder, named by its URL.
 */
public class FolderDTO {
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Null until setUrl is called.
	 */
	public String getUrl() {
		return url;
	}
}
