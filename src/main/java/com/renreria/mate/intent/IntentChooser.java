/*
 * Maps MIME types and Android intent actions to enum constants, and defines string keys for extras
 * on exported intents. Each constant keeps the string it was declared with, and callers read that
 * string back through getMimeType or getAction when they build an intent. Apart from these fixed
 * values, no state is shared.
 */
package com.renreria.mate.intent;

public class IntentChooser {

	/**
	 * Enum use for MimeType of file.
	 * */
	public enum ChooserMimeType {
		/** image/png **/
		MIME_TYPE_PNG("image/png"),
		/** image/jpg **/
		MIME_TYPE_JPEG("image/jpg"),
		/** image/* **/
		MIME_TYPE_IMAGE("image/*"),
		/** image/svg+xml **/
		MIME_TYPE_SVG("image/svg+xml"),
		/** text/plain **/
		MIME_TYPE_TEXT_PLAIN("text/plain"),
		/** text/html **/
		MIME_TYPE_TEXT_HTML("text/html"),
		/** application/will **/
		MIME_TYPE_WILL("application/will"),
		/** application/pdf **/
		MIME_TYPE_PDF("application/pdf"),
		/** any type **/
		MIME_TYPE_UNSPECIFIED("*/*"),
		/** file/html **/
		MIME_TYPE_FILE_HTML("file/html"),
		/** application/vnd.openxmlformats-officedocument.wordprocessingml.document **/
		MIME_TYPE_DOC("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		
		/**
		 * Assigned only by the constructor; it holds the string the constant was declared with.
		 */
		private String mimeType;
		private ChooserMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
		/**
		 * Returns that string as it stands; for example, MIME_TYPE_PDF yields "application/pdf".
		 */
		public String getMimeType() {
			return mimeType;
		}
		/**
		 * Holds the same strings as the enum constants, but as separate compile-time constants, so
		 * editing one side does not change the other.
		 */
		private static class Type {
			static final String PNG = "image/png";
			static final String JPEG = "image/jpg";
			static final String IMAGE = "image/*";
			static final String SVG = "image/svg+xml";
			static final String TEXT_PLAIN = "text/plain";
			static final String TEXT_HTML = "text/html";
			static final String WILL = "application/will";
			static final String PDF = "application/pdf";
			static final String UNSPECIFIED = "*/*";
			static final String FILE_HTML = "file/html";
			static final String DOC = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}
	}
	
	/**
	 * Enum use for Action of Intent.
	 * */
	public enum ChooserAction {
		/** android.intent.action.SEND **/
		SEND_ACTION("android.intent.action.SEND"),
		/** android.intent.action.SEND_MULTIPLE **/
		SEND_MULTIPLE_ACTION("android.intent.action.SEND_MULTIPLE"),
		/** android.intent.action.GET_CONTENT **/
		GET_CONTENT_ACTION("android.intent.action.GET_CONTENT"),
		/** android.intent.action.VIEW **/
		VIEW_ACTION("android.intent.action.VIEW"),
		/** android.intent.action.PICK **/
		PICK_ACTION("android.intent.action.PICK");

		/**
		 * Assigned only by the constructor; it holds the full action string the constant was
		 * declared with.
		 */
		private String action;
		private ChooserAction(String action) {
			this.action = action;
		}
		/**
		 * Returns that string; for example, VIEW_ACTION yields "android.intent.action.VIEW".
		 */
		public String getAction() {
			return action;
		}
	}
	

	/** intentChooser.export.email.subject **/
	public static final String EXTRA_EMAIL_SUBJECT = "intentChooser.export.email.subject";
	/** intentChooser.export.filenames **/
	public static final String EXTRA_FILENAMES = "intentChooser.export.filenames";
	/**
	 * Extra key for a hashtag, using the same "intentChooser.export." prefix as the two keys
	 * above.
	 */
	public static final String EXTRA_HASHTAG = "intentChooser.export.hashtag";

}
