/*
 * Reads and edits the context-param entries of a web-app style XML configuration file, treating
 * each entry's param-name and param-value text as a key/value pair. Every public call re-parses
 * the file from disk, or starts from an empty document if it does not exist. The call then walks
 * the entries through a lazy node iterator, and for edits changes the DOM and writes the whole
 * document back over the same path. Nothing is cached between calls, so each read sees the latest
 * saved state. addOrUpdateValue chooses between add, update and delete from the current pairs.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package kd.bos.olap.tools

import com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.Transformer
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer2.common.Paths
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.util.AbstractMap

/**
 * web.xml文件输出时,标签尖括号不换行,仍然是解析读取的语法格式,但是为了更好的可读性,使用换行+\t写入文件,因此读取文件中的参数时,需先替换空白再解析读取
 */

class XmlTool {
    companion object {
        /**
         * Tag names are matched exactly against nodeName, so prefixed or differently cased tags
         * are not recognised.
         */
        private val param_tag="context-param"
        private val param_name_tag="param-name"
        private val param_value_tag="param-value"
        private fun getConfigDocument(path: String): Document {
            val dbf = DocumentBuilderFactory.newInstance()
            // Entity expansion is off and secure processing is on, so parsing is done under the
            // factory's restricted settings.
            dbf.isExpandEntityReferences = false
            dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true)
            val builder = dbf.newDocumentBuilder()
            // A missing file yields an empty document whose documentElement is null, which the
            // readers treat as having no entries and the add path fills with a new root.
            val doc= if(Paths.toFile(path).exists()){
                 builder.parse("file:///$path")
            }else{
                 builder.newDocument()
            }
            return doc
        }

         /**
          * Keeps the whole context-param element for deletion and the value element for in-place
          * updates, alongside the name element used for matching.
          */
         private class ConfigNode(
             val paramNode: Node,
             val nameNode: Node,
             val valueNode: Node
         )

        private fun getConfigNodes(doc: Document): Iterator<ConfigNode> {
            val webapp = doc.documentElement
            /**
             * getElementsByTagName searches all descendants of the root, not only its direct
             * children.
             */
            val list = webapp?.getElementsByTagName(param_tag) ?: return emptyList<ConfigNode>().iterator()
            // lazily yields each context-param together with its param-name and param-value children
            return iterator {
                for (i in 0 until list.length) {
                    val param = list.item(i)
                    var nameNode: Node? = null
                    var valueNode: Node? = null
                    val children = param.childNodes
                    for (l in 0 until children.length) {
                        val n = children.item(l)
                        // Only element children count, so whitespace text between tags is ignored;
                        // if a tag repeats, the last occurrence wins.
                        if (n.nodeType == Node.ELEMENT_NODE) {
                            if (n.nodeName == param_name_tag) {
                                nameNode = n
                            }
                            if (n.nodeName == param_value_tag) {
                                valueNode = n
                            }
                        }
                    }
                    // Entries lacking either child are skipped silently rather than reported.
                    if (nameNode != null && valueNode != null) {
                        yield(ConfigNode(param, nameNode, valueNode))
                    }
                }
            }

        }


        private fun getConfigPairs(doc: Document): Iterator<AbstractMap.SimpleImmutableEntry<String, String>> {
            return iterator {
                for (node in getConfigNodes(doc)) {
                    // Trimming removes the newline and tab padding that addContextParameterItem
                    // writes around values, so a stored "x" reads back as "x".
                    yield(AbstractMap.SimpleImmutableEntry(node.nameNode.textContent.trim(), node.valueNode.textContent.trim()))
                }
            }
        }

        fun getConfigPairs(path:String):Map<String,String>{
            val result=HashMap<String,String>()
            val iterator= getConfigPairs(getConfigDocument(path))
            while (iterator.hasNext()){
                // With duplicate keys the later entry overwrites the earlier one in the HashMap.
                val (key,value)=iterator.next()
                result[key] = value
            }
            return result
        }

        fun getInitParamByKey(path:String,key:String):String?{
            val doc=getConfigDocument(path)
            // Returns the first matching entry, whereas the map form keeps the last one when a key
            // repeats.
            getConfigPairs(doc).forEach { (k,v) ->
                if(k==key){
                    return v
                }
            }
            return null
        }

        fun addContextParameterItem(xmlFilePath: String,key: String,value:String){
            val doc=getConfigDocument(xmlFilePath)
            // No duplicate check is made here, so calling it for an existing key adds a second
            // entry; addOrUpdateValue avoids this.
            var webApp: Element? =doc.documentElement
            val newParam = doc.createElement(param_tag)
            val paramName=doc.createElement(param_name_tag)
            paramName.textContent=key
            // The newline and tab text nodes lay each child on its own indented line, since save
            // adds no indentation of its own.
            newParam.appendChild(doc.createTextNode("\n"))
            val paramValue=doc.createElement(param_value_tag)
            paramValue.textContent=value
            newParam.appendChild(doc.createTextNode("\t"))
            newParam.appendChild(paramName)
            newParam.appendChild(doc.createTextNode("\n"))
            newParam.appendChild(doc.createTextNode("\t"))
            newParam.appendChild(paramValue)
            newParam.appendChild(doc.createTextNode("\n"))

            // Only for an empty document: a web-app root is created with namespace, schema
            // location and version 3.0 attributes before the entry is attached.
            if(webApp==null){
                webApp= doc.createElement("web-app")
                webApp.setAttribute("xmlns", "http://java.sun.com/xml/ns/javaee")
                webApp.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance")
                webApp.setAttribute("version", "3.0")
                webApp.setAttribute("xsi:schemaLocation", "http://java.sun.com/xml/ns/javaee http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd")
                doc.appendChild(webApp)
                // Re-reads the root from the document so the variable is non-null for the append
                // below.
                webApp=doc.documentElement!!
            }
            webApp.appendChild(newParam)
            // The trailing newline keeps the next appended entry on its own line in the saved
            // file.
            webApp.appendChild(doc.createTextNode("\n"))
            save(doc,xmlFilePath)
        }

        /**
         * 根据key删除
         */
        fun findByKeyAndDeleteItem(xmlFilePath: String,key:String){
            val doc=getConfigDocument(xmlFilePath)
            // Only the first entry whose trimmed name equals the key is removed; later duplicates
            // stay.
            var findNode:Node? =null
            for (node in getConfigNodes(doc)) {
                if(node.nameNode.textContent.trim()==key){
                    findNode=node.paramNode
                    break
                }
            }
            if(findNode!=null){
                // removeChild requires the entry to be a direct child of the root element.
                doc.documentElement.removeChild(findNode)
                save(doc,xmlFilePath)
            }
        }

        /**
         * 根据key修改value
         */
        fun findByKeyAndUpdateValue(xmlFilePath: String,key:String,value:String){
            val doc=getConfigDocument(xmlFilePath)
            var findNode: Node? =null
            for (node in getConfigNodes(doc)) {
                if(node.nameNode.textContent.trim()==key){
                    findNode=node.valueNode
                    break
                }
            }
            if(findNode!=null){
                // Setting textContent replaces all of the value element's children with one text
                // node; if the key is not found, the file is left unsaved.
                findNode.textContent=value
                save(doc,xmlFilePath)
            }
        }

        /**
         * A null value means delete. For example, with stored key "a", a call with "a" and null
         * removes the entry, while a call for a missing key with null does nothing.
         */
        fun addOrUpdateValue(xmlFilePath: String,key:String,value:String?){
            val map=getConfigPairs(xmlFilePath)
            if(map.containsKey(key)){
                if(value!=null){
                    findByKeyAndUpdateValue(xmlFilePath,key,value)
                }else{
                    findByKeyAndDeleteItem(xmlFilePath,key)
                }
            }else{
                // The file is parsed again inside each helper, so it is read twice per call.
                if(value!=null) {
                    addContextParameterItem(xmlFilePath, key, value)
                }
            }
        }

        private fun save(document: Document, xmlFilePath: String){
            val transformerFactoryImpl = TransformerFactoryImpl()
            val transformer: Transformer = transformerFactoryImpl.newTransformer()
            // The default transformer copies the DOM unchanged and overwrites the target, with the
            // path used as the result's system ID.
            transformer.transform(DOMSource(document), StreamResult(xmlFilePath))
        }

    }
}
