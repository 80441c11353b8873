package kd.bos.olap.log

/**
 * One entry of the queryTransactionTraceInfo history: transaction id, trace id of the request
 * (null when none), time (yyyy-MM-dd HH:mm:ss) and the cell value written.
 */
class TransactionTraceInfo(val id: Long, val traceId: Long?, val time: String, val value: Any?)
