/*
 * Schedules the backup rules read from a JSON file on one daemon thread, with one pending run per
 * rule at a time. Each run executes BackupFlow and then schedules the rule's next time, so a rule
 * keeps running until it is deleted or the container is closed. The rule list, the futures map and
 * the scheduling all share the container's monitor through @Synchronized. Deleting a rule cancels
 * its pending run and rewrites the JSON file with the remaining rules.
 */
package kd.bos.olap.schedule

import com.cronutils.model.CronType
import com.cronutils.model.definition.CronDefinitionBuilder
import com.cronutils.model.time.ExecutionTime
import com.cronutils.parser.CronParser
import java.io.File
import java.time.Duration
import java.time.ZonedDateTime
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.BackupType

/**
 * The backup rules of conf/ruleFile.json, each run by BackupFlow at the times of its (Quartz) cron.
 */
class CrontabJobContainer private constructor(private val server: HttpOlapServer, private val ruleFile: File, initialRules: List<Rule>) {

    /**
     * name is the key in futures and the lookup key for deleteCrontabJobRule.
     */
    data class Rule(val name: String, val cron: String, val backupType: BackupType)

    companion object {
        /**
         * Quartz syntax starts with a seconds field; for example, "0 0 2 * * ?" means 02:00:00
         * every day.
         */
        private val parser = CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))

        fun create(server: HttpOlapServer, confPath: String): CrontabJobContainer {
            val file = Paths.toFile(confPath, "ruleFile.json")
            // A missing or empty file means no rules, instead of a parse error.
            val rules = if (file.exists() && file.length() > 0) {
                JsonHelper.mapper.readValue(file, Array<Rule>::class.java).toList()
            } else {
                emptyList()
            }
            return CrontabJobContainer(server, file, rules)
        }
    }

    /**
     * A copy of the initial list. Whether a rule is still in this list decides whether it
     * schedules again.
     */
    private val rules = initialRules.toMutableList()
    private val futures = HashMap<String, ScheduledFuture<*>>()
    /**
     * A single thread, so backups never overlap; a run that lasts past another rule's time delays
     * that rule.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "crontabJob").apply { isDaemon = true }
    }

    init {
        // Placed after the property initializers above, because scheduleNext needs rules, futures
        // and scheduler to exist.
        initialRules.forEach { scheduleNext(it) }
    }

    @Synchronized
    private fun scheduleNext(rule: Rule) {
        // a deleted rule or a closed container schedules nothing more
        if (scheduler.isShutdown || rule !in rules) return
        val now = ZonedDateTime.now()
        // A cron with no future execution time is not scheduled again.
        val next = ExecutionTime.forCron(parser.parse(rule.cron)).nextExecution(now).orElse(null) ?: return
        // one millisecond more than the truncated delay, so the run never starts before its time
        val delay = Duration.between(now, next).toMillis() + 1
        // The next run is scheduled inside the task after the backup finishes, so the next time is
        // computed from when this run ends; times that pass during a long backup are skipped.
        futures[rule.name] = scheduler.schedule(Runnable {
            BackupFlow(server, rule).run()
            scheduleNext(rule)
        }, delay, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun hasAnyTotalIncrementTask(): Boolean {
        // Only Total and Increment count, so a container with only LockTotal rules gives false.
        return rules.any { it.backupType == BackupType.Total || it.backupType == BackupType.Increment }
    }

    @Synchronized
    fun deleteCrontabJobRule(name: String) {
        val rule = rules.find { it.name == name } ?: throw Res.getRuntimeException("crontab job rule {0} does not exist.", name)
        // cancel(false) does not interrupt a backup already running; when that run finishes, its
        // scheduleNext finds the rule gone and stops.
        futures.remove(name)?.cancel(false)
        rules.remove(rule)
        // Writes the remaining rules back to the file, so the deletion holds after a restart.
        JsonHelper.mapper.writerWithDefaultPrettyPrinter().writeValue(ruleFile, rules)
    }

    fun close() {
        // Tries to interrupt a running backup and drops pending runs; after this, scheduleNext
        // returns early because the scheduler is shut down.
        scheduler.shutdownNow()
    }
}
