package jec.framework.exchange.methods;

import jec.framework.util.TextUtils;
import jec.utils.AppLogger;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * A PROPPATCH that sets properties of one item; Exchange creates the item when it doesn't exist.
 * Each property declares its own namespace, so one prefix may stand for different namespaces.
 */
public class PropPatchMethod extends XMLResponseMethodBase {
	private StringBuffer properties = new StringBuffer();

	public PropPatchMethod(String item) {
		super(item);
	}

	public String getName() {
		return "PROPPATCH";
	}

	/** adds a property whose value is already escaped */
	public void addProperty(String name, String value, String prefix, String namespace) {
		// Each call appends one element with its own xmlns declaration, in call order: ("subject",
		// "Hi", "e", "urn:x") gives <e:subject xmlns:e="urn:x">Hi</e:subject>.
		properties.append("<" + prefix + ":" + name + " xmlns:" + prefix + "=\"" + namespace + "\">" + value + "</"
				+ prefix + ":" + name + ">");
	}

	/** adds a property, escaping its value */
	public void setProperty(String name, String value, String prefix, String namespace) {
		addProperty(name, TextUtils.escapeValue(value), prefix, namespace);
	}

	/** adds a whole property element */
	public void addRawProperty(String xml) {
		properties.append(xml);
	}

	public String generateRequestBody() {
		// With no property added, the body still has an empty D:prop element.
		String body = "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop>" + properties
				+ "</D:prop></D:set></D:propertyupdate>";
		// Debug logging writes the whole body, property values included.
		AppLogger.getLogger().debug("proppatch body: " + body);
		return body;
	}
}
