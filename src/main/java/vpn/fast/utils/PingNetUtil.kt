/*
 * Pings a list of PingInfo targets with the system ping command, in pages of 25, and then hands
 * the whole list to a callback. startPing records a start time and calls runICMP. runICMP launches
 * one IO coroutine per entry. Each coroutine runs testPing, gives the process streams to
 * StreamReader and polls for the exit. The output reader's callback logs the entry and forwards it
 * to phaseAction.
 */
package vpn.fast.utils

import android.util.Log
import com.snail.utils.StreamReader
import java.io.IOException
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PingNetUtil {

    /**
     * Overwritten by every startPing call, and read only for the elapsed time in the summary log.
     */
    private var start: Long = 0
    /**
     * Gates loggeri and the end-of-run summary, which both do nothing while it is false.
     */
    private var needLog: Boolean = false

    fun startPing(
        waitList: List<PingInfo>,
        pingCount: Int = 1,
        timeout: Int = 1,
        phaseAction: ((PingInfo) -> Unit)? = null,
        action: (list: List<PingInfo>) -> Unit
    ) {
        start = System.currentTimeMillis()
        runICMP(waitList, pingCount, timeout, phaseAction, action)
    }


    fun runICMP(
        waitList: List<PingInfo>,
        pingCount: Int,
        timeout: Int,
        phaseAction: ((PingInfo) -> Unit)?,
        action: (list: List<PingInfo>) -> Unit
    ) {
        // Because this runs on GlobalScope, runICMP returns at once and action is invoked from a
        // background coroutine.
        GlobalScope.launch {
            fun launchPing(pingEntity: PingInfo): Job {
                return launch(Dispatchers.IO) {
                    val address: String = pingEntity.address
                    // Addresses equal to "0" or without a dot get no ping, so that entry keeps tms
                    // 99999.
                    if (address != "0" && address.contains(".")) {
                        val process = testPing(address, pingCount, timeout)
                        if (process != null) {
                            StreamReader(process.errorStream, "ERROR:$address", pingEntity).start()
                            StreamReader(
                                process.inputStream,
                                "OUTPUT:$address",
                                pingEntity
                            ).start {
                                loggeri("Result-ICMP " + it.address + " " + it.tms + "\n")
                                phaseAction?.invoke(it)
                            }
                            // exitValue throws IllegalThreadStateException while ping is still
                            // running; each pass adds 50 against a budget of pingCount*1000, so
                            // one ping gives 20 passes.
                            val times = pingCount * 1000
                            var time = 0          //已等待的时间(ms)
                            while (time < times) {
                                try {
                                    val exit = process.exitValue()
                                    pingEntity.setAccessible(exit == 0)
                                    break
                                } catch (ignore: IllegalThreadStateException) {
                                }

                                time += 50
                                delay(30)
                            }
                        }
                    }
                }
            }

            val allSize = waitList.size
            val pageSize = 25

            // The page count rounds up, so 60 entries give ceil(2.4) = 3 pages: indices 0-24,
            // 25-49 and 50-59.
            val page = ceil(allSize.toDouble() / pageSize).toInt()
            val jobList = ArrayList<Job>()
            for (i in 0 until page) {

                val subList = waitList.subList(i * pageSize, min(allSize, i * pageSize + pageSize))
                subList.forEach {
                    jobList.add(launchPing(it))
                }

                delay(500)

                // pageFinished stays true only when every entry of this page already has a result.
                var pageFinished = true
                for (pingEntity in subList) {
                    if (!pingEntity.isFinish()) {
                        pageFinished = false
                        break
                    }
                }
                if (!pageFinished) {
                    // If the page is unfinished, this waits out the rest of pingCount seconds,
                    // then cancels every job launched so far, including earlier pages' jobs.
                    delay(pingCount * 1000L - 500L)
                    for (job in jobList) {
                        job.cancel()
                    }
                }

            }

            if (needLog) {
                var successCount = 0
                for (pingEntity in waitList) {
                    if (pingEntity.isFinish()) {
                        successCount++
                    }
                }
                val sb = StringBuilder()
                sb.append("Ping Total Size: " + waitList.size + " successList Size:" + successCount)
                    .append("总耗时: " + (System.currentTimeMillis() - start) + "\n")
                loggeri("ICMP结果成功 $sb \n")
                loggeri("ICMP结果成功 $waitList \n")
            }
            // Runs once the last page's wait ends, not once every job has ended.
            action.invoke(waitList)
        }
    }

    /**
     * -c sets the packet count and -w a deadline in seconds; when exec throws IOException, null is
     * returned and the caller skips the entry.
     */
    fun testPing(address: String, pingCount: Int, timeout: Int): Process? {
        val runtime: Runtime = Runtime.getRuntime()
        // 以参数数组执行，避免地址中的空格被拆成额外的命令参数
        val cmd: Array<String> = arrayOf("ping", "-c", "$pingCount", "-w", "$timeout", address)
        var process: Process? = null
        try {
            process = runtime.exec(cmd)
        } catch (e: IOException) {
            L.e("Test", "PING  ERROR " + e)
        }
        return process
    }

    fun loggeri(msg: String) {
        if (needLog) {
            Log.i("testPing", msg)
        }
    }


}
