// Stand-in for the security framework's subject (kd.bos.security): Apache Shiro's Subject.
package kd.bos.security.subject

typealias ISubject = org.apache.shiro.subject.Subject
