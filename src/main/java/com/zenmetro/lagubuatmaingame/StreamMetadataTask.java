package com.zenmetro.lagubuatmaingame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status of a Shoutcast stream from its server's 7.html page, in the background.
 * The page's body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
final class StreamMetadataTask extends MetadataTask<String, StreamMetadata> {
	/**
	 * Code given to onResponse when the server's answer is not a status page.
	 */
	static final int UNREADABLE_PAGE = -1;

	/**
	 * Code given to onResponse when the status page could not be fetched.
	 */
	static final int IO_ERROR = -3;

	/**
	 * A browser's User-Agent: Shoutcast servers answer others with the stream instead of the page.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 8.0.0; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

	/**
	 * Connect and read timeout in milliseconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Largest answer read: a status page is short, a longer answer is the stream itself.
	 */
	private static final int MAX_PAGE_BYTES = 16384;

	/**
	 * Finds the body of the page.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Callback told of the result.
	 */
	private final MetadataFetcher.Callback callback;

	/**
	 * The stream's URI.
	 */
	private String uri;

	/**
	 * 0, or the code given to onResponse when the metadata could not be read.
	 */
	private int errorCode;

	/**
	 * Creates the task.
	 * @param callback the callback told of the result.
	 */
	StreamMetadataTask(final MetadataFetcher.Callback callback) {
		this.callback = callback;
	}

	/**
	 * Fetches and parses the status page of the stream's server.
	 * @param uris the stream's URI, first element.
	 * @return the metadata, or StreamMetadata.empty() when it could not be read.
	 */
	@Override
	protected StreamMetadata doInBackground(final String... uris) {
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(uri);
			URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)pageUrl.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				errorCode = status > 0 ? status : UNREADABLE_PAGE;
				return StreamMetadata.empty();
			}
			String page = readPage(connection.getInputStream());
			StreamMetadata metadata = page != null ? parse(page) : null;
			if (metadata == null) {
				errorCode = UNREADABLE_PAGE;
				return StreamMetadata.empty();
			}
			return metadata;
		} catch (IOException e) {
			errorCode = IO_ERROR;
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Tells the callback of the result on the main thread.
	 * @param metadata the metadata, or StreamMetadata.empty().
	 */
	@Override
	protected void onPostExecute(final StreamMetadata metadata) {
		if (errorCode != 0) {
			callback.onResponse(uri, errorCode);
		}
		callback.onMetadata(metadata);
	}

	/**
	 * Reads the answer as UTF-8 text and closes the stream.
	 * @param in the answer.
	 * @return the text, or null if it is longer than a status page.
	 * @throws IOException if reading fails.
	 */
	private static String readPage(final InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				if (out.size() > MAX_PAGE_BYTES) {
					return null;
				}
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Parses the body of a status page: six numbers, then the song title, which may hold commas.
	 * @param page the page.
	 * @return the metadata, or null if the page is not a status page.
	 */
	private static StreamMetadata parse(final String page) {
		Matcher matcher = BODY.matcher(page);
		if (!matcher.find()) {
			return null;
		}
		String[] fields = matcher.group(1).split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		try {
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
