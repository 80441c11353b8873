/*
 * Declares the class RetryLimitCache, which has no members and holds no state.
 */
package kd.bos.olap.server.security.auth

class RetryLimitCache
