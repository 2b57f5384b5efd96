package com.zenmetro.lagubuatmaingame;

/**
 * Holds the callback of a StreamMetadataTask.
 */
final class MetadataFetcher {
	/**
	 * Not instantiated.
	 */
	private MetadataFetcher() {
	}

	/**
	 * Receives the outcome of reading a stream's metadata.
	 */
	interface Callback {
		/**
		 * Called on the main thread when the task ends.
		 * @param metadata the stream's metadata, or StreamMetadata.empty() if it could not be read.
		 */
		void onMetadata(StreamMetadata metadata);

		/**
		 * Called on the main thread, before onMetadata, when the metadata could not be read.
		 * @param uri the stream's URI.
		 * @param code StreamMetadataTask.UNREADABLE_PAGE, StreamMetadataTask.IO_ERROR or the server's HTTP status.
		 */
		void onResponse(String uri, int code);
	}
}
