/*
 * Holds the user-facing message texts as constants and builds exceptions from them. Texts with {n}
 * placeholders are filled by MessageFormat in getRuntimeException. The tests build their expected
 * messages through the same function, so changing a text or its placeholders changes what they
 * compare.
 */
package kd.bos.olap.tools

import java.text.MessageFormat

object Res {
    /**
     * Placeholders take the account or role name, so AccountServiceException_4 with the argument x
     * reads "The account x already exists."
     */
    const val AccountServiceException_1 = "The admin password has already been set."
    const val AccountServiceException_2 = "The user name or password is empty."
    const val AccountServiceException_3 = "The old password is incorrect."
    const val AccountServiceException_4 = "The account {0} already exists."
    const val AccountServiceException_5 = "The built-in account {0} cannot be changed or deleted."
    const val AccountServiceException_6 = "The account {0} does not exist."
    const val AccountServiceException_7 = "The role {0} does not exist."
    const val AccountServiceException_8 = "The admin role cannot be given to a normal account."
    const val CubeNameEmptyException = "The cube name is empty."
    const val FileToolException_3 = "Failed to move the file {0}."
    const val FileToolException_4 = "Failed to delete the folder {0}."
    const val HttpCommandExecutorException_1 = "The Basic authorization header carries no credentials."
    const val HttpCommandExecutorException_2 = "The user name or password is incorrect."
    const val HttpCommandExecutorException_4 = "The Authorization header is missing."
    const val HttpCommandExecutorException_5 = "Only Basic authorization is supported."
    const val HttpDeleteVersionCommandExecutorException_1 = "The version folder {0} does not exist or is outside the root folder."
    const val HttpDownloadCommandExecutorException_1 = "No file was given to download."
    const val HttpOlapSessionException_1 = "The current user has no permission for this action."
    const val OlapRequestHandleException_2 = "The current storage version is unknown."
    const val QueryCommandExecutorException_1 = "Only one measure can be queried at a time when dynamic calculation results are included."
    const val ShiroHelperException_1 = "Only the administrator can do this."
    const val ShiroHelperException_2 = "The admin password has not been set yet. Set it first."
    const val ShiroHelperException_3 = "The account name must be 3 to 16 letters, digits, underscores or hyphens, starting with a letter or digit."
    const val ShiroHelperException_4 = "The password must be 8 to 16 characters without spaces, with at least one lowercase letter, one uppercase letter and one digit."
    const val ShiroHelperException_5 = "The user needs the admin role or the role {0}."
    const val TransactionTraceCellKeyFormatException = "cellKey must be a JSON object of dimension names and members."
    const val TransactionTraceCellKeyNullException = "cellKey is empty."
    const val TransactionTraceDeadlineTimeFormatException = "deadlineTime must have the form yyyy-MM-dd HH:mm:ss."
    const val TransactionTraceDeadlineTimeNullException = "deadlineTime is empty."
    /**
     * TransactionTraceParam_1 to _5 describe the parameters of the function that this description
     * belongs to.
     */
    const val TransactionTraceFunctionExecutorDescription = "Lists the changes of one cell and measure, newest first, with the transaction of each change."
    /**
     * {n,number,#} prints integers without grouping, so a limit of 1500 with the range 0 to 1000
     * shows 1500, not 1,500.
     */
    const val TransactionTraceLimitRangeException = "limit {0,number,#} is out of the range {1,number,#} to {2,number,#}."
    const val TransactionTraceMeasureNameNullException = "measureName is empty."
    const val TransactionTraceParam_1 = "The cell as JSON: dimension name to member"
    const val TransactionTraceParam_2 = "The token of the next page, empty for the first page"
    const val TransactionTraceParam_3 = "The latest time to include, yyyy-MM-dd HH:mm:ss"
    const val TransactionTraceParam_4 = "The most records to return, 0 to 1000"
    const val TransactionTraceParam_5 = "The measure name"

    fun getRuntimeException(message: String, vararg args: Any?): RuntimeException {
        // Without args the message is used as is, so a {0} in it stays literal and single quotes
        // are kept. With args, MessageFormat treats a single quote as an escape character.
        return RuntimeException(if (args.isEmpty()) message else MessageFormat.format(message, *args))
    }

    /**
     * Only wraps the message; no formatting is applied.
     */
    fun getNullPointerException(message: String): NullPointerException {
        return NullPointerException(message)
    }

    /**
     * Returns the message text, not an exception, and reads os.arch on each call.
     */
    fun getCpuNotSupportException(): String {
        return "The CPU ${System.getProperty("os.arch")} is not supported. Supported CPUs: x86, x86_64 (amd64), ppc64 and ppc64le. " +
                "Start with -DEnableMddOtherCpu=true to run on another CPU."
    }
}
