// Stand-in for the storage engine (kd.bos.olapServer2): kinds of metadata objects.
package kd.bos.olapServer2.metadata

enum class MetadataTypes { Cube, Sandbox }
