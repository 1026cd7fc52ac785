package com.obrorix.smartLib.util;

import android.util.Log;

import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException;

public class Resource<T> {

	private static final String TAG = "Resource";


	/**
	 * The status of the resource fetching operation
	 */
	public enum Status {
		OK,
		ERROR;
	}

	/**
	 * The status of the resource fetching operation
	 */
	public final Status status;

	/**
	 * Requested data. This should be available when the {@link #status}
	 * attribute is {@link Status#OK}.
	 */
	public final T data;

	/**
	 * The erroring exception. This should be available when the {@link #status}
	 * attribute is {@link Status#ERROR}.
	 */
	public final ObrorixUnexpectedException e;

	private Resource(Status status, T data, ObrorixUnexpectedException e) {
		this.status = status;
		this.data = data;
		// e is never null. OK results carry the value from ObrorixUnexpectedException.fake().
		this.e = e != null ? e : ObrorixUnexpectedException.fake();
	}

	/**
	 * Null data is only logged. The result still has status OK.
	 */
	public static <T> Resource<T> success(T data) {
		if (data == null) {
			Log.e(TAG, "La donnée est null alors qu'elle ne devrait pas");
			Thread.getAllStackTraces();
		}
		return new Resource<>(Status.OK, data, null);
	}

	/**
	 * For calls where OK with null data is expected, without the log line.
	 */
	public static <T> Resource<T> successNullable(T data) {
		return new Resource<>(Status.OK, data, null);
	}

	/**
	 * data is always null for ERROR.
	 */
	public static <T> Resource<T> error(ObrorixUnexpectedException e) {
		return new Resource<>(Status.ERROR, null, e);
	}

}
