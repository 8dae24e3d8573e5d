/*
 * Checked exception for the data layer that carries an APIErrorCodes.Errors value. The
 * message-only and message-with-cause constructors default it to GENERIC_DATABASE_ERROR, while the
 * SQLException constructor stores whatever error the caller passes, for example one obtained from
 * DBUtils.getAPIErrorCode.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.SQLException;

public class DataAccessException extends Exception {

    private final APIErrorCodes.Errors errorCode;

    public DataAccessException(String message) {
        super(message);
        errorCode = APIErrorCodes.Errors.GENERIC_DATABASE_ERROR;
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        errorCode = APIErrorCodes.Errors.GENERIC_DATABASE_ERROR;
    }

    public DataAccessException(String message, APIErrorCodes.Errors error, SQLException sqlException) {
        super(message, sqlException);
        errorCode = error;
    }

    public APIErrorCodes.Errors getError() {
        return errorCode;
    }

}
