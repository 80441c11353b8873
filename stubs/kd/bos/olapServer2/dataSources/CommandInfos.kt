// Stand-in for the storage engine (kd.bos.olapServer2): command bodies, read from and printed as JSON.
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.backup.BackupFile
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.toJson
import kd.bos.olapServer2.metadata.MetadataTypes

class MetadataCommandInfo {
    var action: CommandTypes = CommandTypes.create
    var metadataType: MetadataTypes = MetadataTypes.Cube
    var name: String = ""
    var dimensions: List<String> = emptyList()
    var measures: List<String> = emptyList()

    override fun toString() = toJson(this)
}

open class SelectCommandInfo {
    var dimensions: List<String> = emptyList()
    var measures: List<String> = emptyList()
    var filter: Map<String, List<String>> = emptyMap()
    var excludeDynamicCalcResult: Boolean = false

    override fun toString() = toJson(this)
}

class ExportCommandInfo : SelectCommandInfo()

class ComputingCommandInfo {
    var measure: String = ""
    var filter: Map<String, List<String>> = emptyMap()
    var value: Any? = null

    override fun toString() = toJson(this)
}

class FunctionCommandInfo {
    var name: String = ""
    var parameters: Map<String, Any?> = emptyMap()

    override fun toString() = toJson(this)
}

class BackupCommandInfo {
    var target: BackupFile = DirectFile()

    override fun toString() = toJson(this)
}

class SaveCommandInfoV2 {
    val measures = ArrayList<String>()
    val dimensions = ArrayList<String>()
    @field:JsonProperty
    private var disallowDynamicData = false
    @field:JsonProperty
    private var disallowInvalidData = false

    fun addMeasures(names: Array<String>) {
        measures.addAll(names)
    }

    fun addDimensions(names: Array<String>) {
        dimensions.addAll(names)
    }

    fun setDisallowDynamicData(value: Boolean) {
        disallowDynamicData = value
    }

    fun setDisallowInvalidData(value: Boolean) {
        disallowInvalidData = value
    }

    override fun toString() = toJson(this)
}

class ExceptionInfo(val message: String?, val details: List<String>)
