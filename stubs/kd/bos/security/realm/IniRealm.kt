// Stand-in for the security framework's ini realm (kd.bos.security): Apache Shiro's IniRealm.
package kd.bos.security.realm

typealias IniRealm = org.apache.shiro.realm.text.IniRealm
