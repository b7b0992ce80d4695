/*
 * Holds a billing response code and message, made only through Builder. The builder starts with
 * code 0 and message "", so a field left unset reads back as 0 or an empty string. BillingHelper
 * fills both fields on every result it builds.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Container for a billing result: response code and message.
 */
public final class BillingResult {
	private final int responseCode;
	@Nullable
	private final String message;

	private BillingResult(@NonNull Builder builder) {
		this.responseCode = builder.responseCode;
		this.message = builder.message;
	}

	@NonNull
	public static Builder builder() {
		return new Builder();
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Nullable
	public String getMessage() {
		return message;
	}

	public static class Builder {
		private int responseCode;
		@NonNull
		private String message = "";

		/**
		 * Reached only through BillingResult.builder().
		 */
		private Builder() {
		}

		@NonNull
		public Builder setResponseCode(int responseCode) {
			this.responseCode = responseCode;
			return this;
		}

		@NonNull
		public Builder setMessage(@NonNull String message) {
			// Overwrites the "" default; the annotation asks callers for a non-null value.
			this.message = message;
			return this;
		}

		@NonNull
		public BillingResult build() {
			return new BillingResult(this);
		}
	}
}
