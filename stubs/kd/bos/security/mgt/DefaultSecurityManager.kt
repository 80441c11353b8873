// Stand-in for the security framework's security manager (kd.bos.security), around Apache Shiro's.
package kd.bos.security.mgt

import kd.bos.security.subject.ISubject
import org.apache.shiro.authc.AuthenticationToken
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator
import org.apache.shiro.mgt.DefaultSubjectDAO
import org.apache.shiro.realm.Realm

class DefaultSecurityManager(realm: Realm) {
    // No sessions: a subject lives for one login (or one request), so none are kept in memory.
    val shiro = org.apache.shiro.mgt.DefaultSecurityManager(realm).apply {
        (subjectDAO as DefaultSubjectDAO).sessionStorageEvaluator = DefaultSessionStorageEvaluator().apply { isSessionStorageEnabled = false }
    }

    var realm: Realm = realm
        set(value) {
            field = value
            shiro.setRealm(value)
        }

    fun login(subject: ISubject?, token: AuthenticationToken): ISubject {
        return shiro.login(subject, token)
    }
}
