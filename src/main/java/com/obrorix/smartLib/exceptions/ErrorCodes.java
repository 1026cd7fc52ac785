/*
 * Integer error codes shared by the exception classes: single-digit values tag wrapped Java
 * exceptions and values from 1000 up tag API outcomes. ObrorixUnexpectedException checks UNKNOWN
 * to decide whether to log, and checks two of the API codes to decide importance.
 */
package com.obrorix.smartLib.exceptions;

public class ErrorCodes {
    /**
     * ObrorixUnexpectedException does not log exceptions that carry this value.
     */
    public static final int UNKNOWN = -1;

    public static final int EXCEPTION_MALFORMED_URL = 1;
    public static final int EXCEPTION_UNSUPPORTED_ENCODING = 2;
    public static final int EXCEPTION_PROTOCOL = 3;
    public static final int EXCEPTION_ILLEGAL_ARGUMENT = 4;
    public static final int EXCEPTION_IO = 5;
    public static final int EXCEPTION_JSON = 6;
    public static final int EXCEPTION_NULL = 7;
    public static final int EXCEPTION_NAME_NOT_FOUND = 8;

    /**
     * API_CONNECTION_ERROR and API_RETURN_WRONG_LOGIN_PWD are the only codes that
     * ObrorixUnexpectedException.isImportant reports as false.
     */
    public static final int API_CONNECTION_ERROR = 1000;
    public static final int API_RETURN_WRONG_LOGIN_PWD = 1001;
    public static final int API_RETURN_ERROR_UNKNOWN = 1002;
    public static final int API_NO_MEMBER_FOUNDED = 1003;
    public static final int API_NO_MEMBER_FOUNDED_BY_CARD_NUMBER = 1004;
    public static final int API_NO_GIFTCARD_FOUNDED = 1005;
    public static final int API_GIFTCARD_STATUS_NOT_VALID = 1006;
    public static final int API_GIFTCARD_CARDNUMBER_NOT_UNIQUE = 1007;
    public static final int API_GIFTCARD_ALREADY_USE = 1008;

}
