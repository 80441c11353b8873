// Stand-in for the security framework's access control filter (kd.bos.security), over Apache Shiro.
package kd.bos.security.filter

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import kd.bos.security.config.Ini
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.utils.ThreadContext
import org.apache.shiro.realm.Realm
import org.apache.shiro.subject.Subject

abstract class AccessControlFilter : Filter {
    private lateinit var securityManager: DefaultSecurityManager

    abstract fun isAccessAllowed(request: ServletRequest, response: ServletResponse?, configValue: Array<String>?): Boolean

    abstract fun onAccessDenied(request: ServletRequest, response: ServletResponse, configValue: Array<String>?): Boolean

    override fun init(filterConfig: FilterConfig) {
        val ini = Ini.read(filterConfig.servletContext.getInitParameter("mddConfigLocations").removePrefix("file://"))
        val realmClass = ini.getSectionProperty("main", "mddRealm")
        securityManager = DefaultSecurityManager(Class.forName(realmClass).getDeclaredConstructor().newInstance() as Realm)
    }

    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        // Only the subject is bound, never the manager: OlapSecurityManager refuses Basic logins when one is bound.
        ThreadContext.bind(Subject.Builder(securityManager.shiro).buildSubject())
        try {
            if (isAccessAllowed(request, response, null) || onAccessDenied(request, response, null)) {
                chain.doFilter(request, response)
            }
        } finally {
            ThreadContext.unbindSubject()
        }
    }

    override fun destroy() {
    }
}
