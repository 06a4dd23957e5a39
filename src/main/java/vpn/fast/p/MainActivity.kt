/*
 * Runs the main screen, which starts and stops the connection through MainManager and shows its
 * state on a progress bar, logo and action label. loadUI wires the clicks and observers and
 * restores the last chosen server into currentConn. Clicks and server-selection events go to
 * checkAndPerform, which first gets VPN consent through the StartService contract and then toggles
 * the connection. Connection-state changes come back through vpnConnState into
 * changeVpnDisplayState. Each state handler stops the dot animation in conningAnim and the bar
 * animation in currentAnim before it starts its own, so only one animator writes each view.
 */
package vpn.fast.p

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Process
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.github.shadowsocks.Core
import com.github.shadowsocks.preference.DataStore
import free.fast.vpn.com.R
import timber.log.Timber
import vpn.fast.R.id
import vpn.fast.b.SevState
import vpn.fast.b.UpDetail
import vpn.fast.b.VpnDetile
import vpn.fast.dao.FastDao
import vpn.fast.main.BaseActivity
import vpn.fast.main.MainManager
import vpn.fast.main.getCityRseIDbyName
import vpn.fast.u.BaseDialog
import vpn.fast.u.ProgressView
import vpn.fast.u.UpdateDialog
import vpn.fast.utils.L
import vpn.fast.utils.LiveDataEventBus

class MainActivity : BaseActivity() {
    //选中的服务器，通过点击选择之后在观察者回调，可能是智能连接选项。
    var currentConn: VpnDetile? = null

    /**
     * The bar animation in progress; the next state handler ends it and strips its listeners
     * before replacing it.
     */
    var currentAnim: ValueAnimator? = null

    /**
     * Launcher for the system VPN consent screen; the callback gets true only when parseResult saw
     * a result other than RESULT_OK, so the toast shows only on refusal.
     */
    val connect =
        registerForActivityResult(StartService()) { deniedSignal ->
            if (deniedSignal) Toast.makeText(
                this,
                R.string.vpn_permission_denied,
                Toast.LENGTH_LONG
            ).show()
        }

    /**
     * Built once and reused for every loading label; its integer value, ticking every 1.5 s and
     * repeating forever, sets how many characters of the dot string follow the label.
     */
    val conningAnim: ValueAnimator by lazy {
        val v = ValueAnimator.ofInt(0, 4)
        v.repeatCount = ValueAnimator.INFINITE
        v.interpolator = LinearInterpolator()
        v.duration = 1500

        v
    }



    /**
     * Each frame rewrites the action label as tips plus a prefix of "..."; for example, value 2
     * with "Connecting" gives "Connecting..". Listeners pile up on the shared animator, which is
     * why cancelConnAnim removes them all before another label is attached.
     */
    fun addChangeTextListener(valueAnimator: ValueAnimator, tips: String) {
        valueAnimator.addUpdateListener {
            try {
                runOnUiThread {
                    findViewById<TextView>(id.action_btn)
                        .text = tips + ("..."
                        .substring(0, it.animatedValue as Int)
                        )
                }
            } catch (e: Exception) {
                //忽略界面更新时的异常
            }

        }
    }

    fun initObserver() {
        //vpn连接状态
        MainManager.vpnConnState.observe(this) {
            changeVpnDisplayState(it.connState)
        }
        //选择服务器后记录并连接
        LiveDataEventBus.register(this, Observer<VpnDetile> {
            // Saves the choice for initLastConn: -1 stands for smart connect and also for an entry
            // without an item, otherwise the item id is kept.
            currentConn = it
            if (it.smartConn) {
                DataStore.lastConnId = -1L
            } else {
                DataStore.lastConnId = it.connItem?.iId ?: -1L
            }
            updateServerBar(it.smartConn)
            // Picking a server acts like pressing the button, so it connects, or disconnects if a
            // connection is already up.
            checkAndPerform()
        }, 2, false)
        //IP被封禁的提示，确认后结束进程
        LiveDataEventBus.register(this, Observer<Any> {
            BaseDialog(this).apply {
                settleContent(content = getString(R.string.ip_ban_tips), btnContent = getString(R.string.ok)) {
                    // The whole process is ended once the user confirms the ban notice.
                    Process.killProcess(Process.myPid())
                    dismiss()
                }
            }.show()
        }, 1, false)
        // Shows an update dialog with the version and log carried by the event.
        LiveDataEventBus.register(this, Observer<UpDetail> {
            UpdateDialog(this).apply {
                setUpContent(it.version, it.log)
                show()
            }
        }, 0)
    }

    /**
     * Stops the loading dots and any bar animation, then fills the bar from wherever it is to 100
     * in 500 ms, for example from 90 after connecting. The logo and label switch only when that
     * animation ends.
     */
    fun updateUIToConnted() {
        cancelConnAnim()
        currentAnim?.removeAllUpdateListeners()
        currentAnim?.end()
        val animator = makeAnim(findViewById<ProgressView>(id.main_progress).progress, 100, 500)
        currentAnim = animator
        animator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<ImageView>(id.main_logo).setImageResource(
                    R.drawable.icon_connected
                )
                val act = findViewById<TextView>(id.action_btn)
                act.text = getString(R.string.connected)
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
        currentAnim?.start()
    }

    /**
     * When the bar is already at 0 the idle logo and label are set at once; otherwise the bar
     * drains to 0 over 500 ms and they are set when it ends.
     */
    fun updateUIToNoConn() {
        currentAnim?.removeAllUpdateListeners()
        currentAnim?.end()
        cancelConnAnim()
        if (findViewById<ProgressView>(id.main_progress).progress == 0) {
            findViewById<ImageView>(id.main_logo).setImageResource(
                R.drawable.icon_normal
            )
            val act = findViewById<TextView>(id.action_btn)
            act.text = getString(R.string.connect)
            return
        }
        val animator = makeAnim(findViewById<ProgressView>(id.main_progress).progress, 0, 500)
        currentAnim = animator
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                findViewById<ImageView>(id.main_logo).setImageResource(
                    R.drawable.icon_normal
                )
                val act = findViewById<TextView>(id.action_btn)
                act.text = getString(R.string.connect)
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animator.start()
    }

    /**
     * Maps each SevState value to its screen update; values not listed here change nothing.
     */
    fun changeVpnDisplayState(connState: Int) {
        when (connState) {
            SevState.NO_CONN -> {
                L.e("TEST", "SevState.NO_CONN")
                updateUIToNoConn()
            }
            SevState.CONNTED -> {
                L.e("TEST", "SevState.CONNTED")
                updateUIToConnted()
            }
            SevState.CONNING -> {
                L.e("TEST", "SevState.CONNING")
                updateUIToConnting()
            }
            SevState.DISCONNTING -> {
                L.e("TEST", "SevState.DISCONNTING")
                updateUIToDisConnting()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets MainManager release what it holds when the screen goes away.
        MainManager.clear()
    }

    fun updateUIToDisConnting() {
        //6s分20格只是粗略而已
        // The connecting label and bar animation stop first, as in updateUIToConnted.
        cancelConnAnim()
        currentAnim?.removeAllUpdateListeners()
        currentAnim?.end()
        startLoading("Disconnecting")
        // The bar moves from its current value toward 20 over 6000 ms; from a full bar that means
        // 100 down to 20.
        currentAnim = makeAnim(findViewById<ProgressView>(id.main_progress).progress, 20, 6000)
        currentAnim!!.start()
    }

    /**
     * Uses the connecting text unless a label is given, as updateUIToDisConnting does.
     */
    fun startLoading(action:String=getString(R.string.connecting)){
        addChangeTextListener(conningAnim,action)
        conningAnim.start()
    }

    fun cancelConnAnim() {
        // The listeners must go before end(), because end() sends a final update that would
        // otherwise write the label once more.
        conningAnim.removeAllUpdateListeners()
        conningAnim.end()
    }

    fun updateUIToConnting() {
        startLoading()
        findViewById<ImageView>(id.main_logo).setImageResource(R.drawable.icon_connting)
        // The bar always restarts at 0 and climbs to 90 over 6 s, leaving the last 10 for
        // updateUIToConnted.
        currentAnim = makeAnim(0, 90, 6000)
        currentAnim!!.start()
    }

    /**
     * Presses are ignored while a connect or disconnect is in progress. Without VPN consent the
     * consent flow is started and this method runs again from StartService once it succeeds. A
     * live connection is dropped. Otherwise the chosen server is used: smart connect, or a direct
     * connection by item id, with an empty string when no item is set. Nothing happens when
     * currentConn is null.
     */
    fun checkAndPerform() {
        if (MainManager.isConnting()||MainManager.isDisconning()){
            return
        }
        if (!permissionCheck()) return
        if (MainManager.isConnted()) {
            MainManager.disconn(true, {})
        } else {
            currentConn?.let {
                if (it.smartConn) {
                    MainManager.postToSmartCONN()
                } else {
                    MainManager.startDerictConn(it.connItem?.iId?.toString() ?: "")
                }
            }
        }
    }

    fun initLastConn() {
        // -1 is the value saved for smart connect; any other id is looked up again in the local
        // table.
        currentConn = if (DataStore.lastConnId == -1L) {
            VpnDetile().apply {
                smartConn = true
            }
        } else {
            VpnDetile().apply {
                smartConn = false
                connItem = FastDao.locListItemDao.queryById(DataStore.lastConnId)
            }
        }
    }

    /**
     * Smart connect shows a fixed icon and text; a chosen server shows the icon found from its
     * iconName and its name, and the bar is left as it is when there is no item.
     */
    fun updateServerBar(isSmart: Boolean) {
        if (isSmart) {
            findViewById<ImageView>(id.main_sev_icon).setImageResource(R.drawable.icon_free)
            findViewById<TextView>(id.main_sev_tv).text = getString(R.string.smart_conn)
            return
        } else {
            currentConn?.let {
                it.connItem?.let { con ->
                    findViewById<ImageView>(id.main_sev_icon).setImageResource(
                        getCityRseIDbyName(con.iconName)
                    )
                    findViewById<TextView>(id.main_sev_tv).text = con.iName
                }
            }
        }
    }

    override fun loadUI(savedInstanceState: Bundle?) {
        // The server setup runs before the views and observers are wired, then the saved choice is
        // restored and shown in the server bar.
        MainManager.initServer(Core.app)
        initUI()
        initObserver()
        initLastConn()
        updateServerBar(currentConn?.smartConn ?: false)
    }

    fun initUI() {
        // The options and location screens open only when no connect or disconnect is running.
        findViewById<ImageView>(id.main_s).setOnClickListener {
            if (!MainManager.isConnting()
                && !MainManager.isDisconning()
            ) {
                startAty(OptionsAty::class.java)
            }
        }
        findViewById<TextView>(id.action_btn).setOnClickListener {
            checkAndPerform()
        }
        findViewById<ImageView>(id.main_logo).setOnClickListener {
            checkAndPerform()
        }
        findViewById<ConstraintLayout>(id.main_sev).setOnClickListener {
            if (!MainManager.isConnting()
                && !MainManager.isDisconning()
            ) {
                startAty(LocAty::class.java)
            }
        }
    }

    /**
     * Builds but does not start an animator whose every frame writes its value into the progress
     * bar; callers keep it in currentAnim and start it themselves.
     */
    fun makeAnim(from: Int, to: Int, du: Long): ValueAnimator {
        return ValueAnimator.ofInt(from, to).apply {
            duration = du
            addUpdateListener {
                findViewById<ProgressView>(id.main_progress).progress = (it.animatedValue as Int)
            }
        }
    }

    /**
     * Back does not call super: it clears MainManager and ends the whole process.
     */
    override fun onBackPressed() {
        //返回时清理并彻底结束进程
        MainManager.clear()
        Process.killProcess(Process.myPid())
    }

    fun permissionCheck(): Boolean {
        // A non-null intent means the user has not yet granted VPN consent, which only "vpn"
        // service mode needs (as in StartService).
        if (DataStore.serviceMode == "vpn" && VpnService.prepare(Core.app) != null) {
            // The input is always null; the contract reads the consent state itself in
            // getSynchronousResult.
            connect.launch(null)
            return false
        } else return true
    }

    /**
     * getSynchronousResult runs first on each launch. If consent is still needed it caches the
     * system intent and returns null, so the framework calls createIntent and opens the consent
     * screen. Otherwise it retries checkAndPerform at once and reports false, so no toast is
     * shown.
     */
    inner class StartService : ActivityResultContract<Void?, Boolean>() {
        var cachedIntent: Intent? = null

        override fun createIntent(context: Context, input: Void?): Intent =
            cachedIntent!!.also { cachedIntent = null }    // Clean up intent cache

        override fun getSynchronousResult(
            context: Context,
            input: Void?
        ): SynchronousResult<Boolean>? {
            if (DataStore.serviceMode == "vpn") {
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    cachedIntent = intent
                    return null  // Launch ACTION_VPN_SETTING
                }
            }
            checkAndPerform()      // Start the service
            return SynchronousResult(false)
        }

        /**
         * RESULT_OK means consent was granted, so the pending action is retried; any other code
         * returns true, which makes the launcher show the refusal toast.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            if (resultCode == Activity.RESULT_OK) {
                checkAndPerform()   // Start the service
            } else {
                // User refused to start VPN
                Timber.e("Failed to start VpnService: $intent")
                return true
            }
            return false
        }
    }

    override fun setView(savedInstanceState: Bundle?): Int {
        // The layout that BaseActivity inflates for this screen.
        return R.layout.activity_main
    }

    companion object {
        //首页不需要任何参数
        fun start(activity: Activity) {
            activity.startActivity(
                Intent(activity, MainActivity::class.java)
            )
        }
    }
}
