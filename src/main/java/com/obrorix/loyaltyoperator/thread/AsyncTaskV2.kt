package com.obrorix.loyaltyoperator.thread

import android.os.AsyncTask
import com.obrorix.smartLib.exceptions.ErrorCodes
import com.obrorix.smartLib.exceptions.ObrorixUnexpectedException
import com.obrorix.smartLib.util.Resource
import org.json.JSONException

/**
 * AsyncTask whose work is [process], run in the background, with callbacks on the main thread:
 * [onStart] before, then [onComplete], then either [onCallingSuccess] (by default [onSuccess] with
 * the result) or [onError]. Any exception thrown by process reaches onError as an
 * ObrorixUnexpectedException. execute() takes the params as AsyncTask does, nulls included.
 */
@Suppress("DEPRECATION")
abstract class AsyncTaskV2<P, R>(
    private val onSuccess: (R) -> Unit = {},
    private val onError: (ObrorixUnexpectedException) -> Unit,
    private val onStart: () -> Unit = {},
    private val onComplete: () -> Unit = {},
) : AsyncTask<P, Void, Resource<R>>() {

    /**
     * Runs in the background with the params given to execute().
     */
    @Throws(ObrorixUnexpectedException::class)
    protected abstract fun process(params: Array<out P>): R?

    /**
     * Called on the main thread for a successful process.
     */
    protected open fun onCallingSuccess(result: Resource<R>) {
        onSuccess(result.data)
    }

    override fun onPreExecute() {
        onStart()
    }

    override fun doInBackground(vararg params: P): Resource<R> {
        return try {
            Resource.successNullable<R>(process(params))
        } catch (e: ObrorixUnexpectedException) {
            Resource.error(e)
        } catch (e: Exception) {
            // Other failures (JSON, a collected context, a bad cast) are reported the same way.
            val code = when (e) {
                is JSONException -> ErrorCodes.EXCEPTION_JSON
                is NullPointerException -> ErrorCodes.EXCEPTION_NULL
                is IllegalArgumentException -> ErrorCodes.EXCEPTION_ILLEGAL_ARGUMENT
                else -> ErrorCodes.API_RETURN_ERROR_UNKNOWN
            }
            Resource.error(ObrorixUnexpectedException(code, javaClass.simpleName, e))
        }
    }

    override fun onPostExecute(result: Resource<R>) {
        onComplete()
        when (result.status) {
            Resource.Status.OK -> onCallingSuccess(result)
            Resource.Status.ERROR -> onError(result.e)
        }
    }
}
