// Stand-in for the storage engine (kd.bos.olapServer2): transactions, one per session and command.
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.server.Cube

enum class TransactionTypes(val code: Int) {
    NoneTransaction(1), ReadOnlyTransaction(2), WriteTransaction(4), MetadataTransaction(8)
}

class Transaction(val cubeName: String, val type: TransactionTypes, val version: Long, val sessionId: Long) {
    // the cells this transaction changed, as they were before it (null: the cell did not exist)
    internal val undo = LinkedHashMap<Pair<Cube, String>, Map<String, Any?>?>()
}
