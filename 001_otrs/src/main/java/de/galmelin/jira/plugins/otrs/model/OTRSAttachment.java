package de.galmelin.jira.plugins.otrs.model;

import de.galmelin.jira.plugins.otrs.util.OTRSJson;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A file sent along with an OTRS article. The file is read, and its content Base64 encoded, only
 * when the request is serialised.
 */
public class OTRSAttachment {

	private final String filename;
	private final String mimeType;
	private final File file;

	public OTRSAttachment(final String filename, final String mimeType, final File file) {
		this.filename = filename;
		this.mimeType = mimeType;
		this.file = file;
	}

	/**
	 * The attachment as OTRS expects it: {"Content": Base64 of the file, "ContentType", "Filename"}.
	 * A file that cannot be read throws an UncheckedIOException.
	 */
	public JSONObject toJson() {
		final JSONObject json = new JSONObject();
		try {
			json.put(OTRSJson.Attachment.CONTENT, Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
		} catch (final IOException e) {
			throw new UncheckedIOException("Could not read attachment " + file, e);
		}
		json.put(OTRSJson.Attachment.CONTENTTYPE, mimeType);
		json.put(OTRSJson.Attachment.FILENAME, filename);
		return json;
	}

	@Override
	public String toString() {
		return "OTRSAttachment [filename=" + filename + ", mimeType=" + mimeType + ", file=" + file + "]";
	}
}
