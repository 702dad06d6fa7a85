package com.lanravo.fragment.dialog;

import com.lanravo.R;

/**
 * Canned alerts for GeneralAlertDialog: the message and which of its buttons show.
 */
public enum GeneralAlertDialogType {
    /**
     * A request that did not reach the server; OK retries (the positive click), Cancel gives up.
     */
    HTTP_CONNECTION_ERROR(R.string.skz_no_internet_connection, true, true),
    /**
     * The server refused the entered email address; OK only.
     */
    EMAIL_VALIDATION_ERROR(R.string.skz_email_validation_error, false, true);

    private final int errorMessage;
    private final boolean showCancel;
    private final boolean showOk;

    GeneralAlertDialogType(int errorMessage, boolean showCancel, boolean showOk) {
        this.errorMessage = errorMessage;
        this.showCancel = showCancel;
        this.showOk = showOk;
    }

    /**
     * A string resource id.
     */
    public int getErrorMessage() {
        return errorMessage;
    }

    public boolean isShowCancel() {
        return showCancel;
    }

    public boolean isShowOk() {
        return showOk;
    }
}
