/*
 * Loads Google Mobile Ads interstitial and native ads and hands them to callers through
 * short-lived Dispatcher objects that share two maps. A Dispatcher first takes a ready ad from the
 * shared cache. For interstitials it can also adopt a load another dispatcher started, which is
 * tracked in inLoadAD. Otherwise it starts a new request. The done flag, set by the timeout,
 * finish or dropChance, decides whether a result goes to onFinish or is put in the cache for the
 * next request.
 */
package vpn.fast.main

import com.github.shadowsocks.Core
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import vpn.fast.utils.L

object ADSrcManager {
    private val CONN_ID="ca-app-pub-0000000000000000/0000000000"
    private val END_ID="ca-app-pub-0000000000000000/1111111111"
    fun init(){
        MobileAds.initialize(Core.app) {}
    }
    /**
     * Maps an ad unit id to the interstitial whose load is still running. Only the interstitial
     * path uses it.
     */
    private var inLoadAD=ConcurrentHashMap<String,Any>()
    data class ADCache<T>(var type:Int,var id:String,var ad:T?,var isInLoading:Boolean)

    /**
     * Keyed by unit id, so it holds at most one ad per unit and put replaces the older one. A
     * dispatcher removes the entry when it takes it, so each cached ad is handed out once.
     */
    private var cache=ConcurrentHashMap<String,ADCache<*>>()

    /**
     * Type 1 asks for an interstitial and type 2 for a native ad; start does nothing for other
     * values. The timeout is in milliseconds and only a fresh interstitial load arms it.
     */
    class Dispatcher(val type:Int,val timeout:Long=10000,val onFinish:(Any)->Unit,val cannotShow:()->Unit,val onADClose:(()->Unit)?=null){

        var disposable: Disposable?=null
        fun start(){
            // 1: interstitial ad, 2: native ad
            when(type){
                1->{
                    checkInserAD()
                }
                2->{
                    checkNativeAD()
                }
            }
        }
        fun checkADInLoad(id:String):Boolean{
           return inLoadAD[id]!=null
        }
        fun checkInserAD(){
            val adCache= cache[CONN_ID]
            if(adCache!=null&&adCache.ad is InterstitialAd){
                L.e("AD","AD is use cache ${CONN_ID}")
                curAd=adCache.ad!!
                onFinish(adCache.ad!!)
                (curAd as InterstitialAd).adListener=object : AdListener() {
                    override fun onAdClosed() {
                        onADClose?.invoke()
                    }
                }
                cache.remove(CONN_ID)
                return
            }
            val ad:InterstitialAd
            // Another dispatcher already started this load. Its listener is replaced, so only this
            // dispatcher hears the result, and the ad is this dispatcher's to show.
            if(checkADInLoad(CONN_ID)){
                L.e("AD","AD inload ${CONN_ID}")
                // This path arms no timer, so disposable stays null and only the load result ends
                // the wait.
                ad= inLoadAD[CONN_ID] as InterstitialAd
                curAd=ad
                ad.adListener=object : AdListener() {
                    override fun onAdLoaded() {
                        inLoadAD.remove(CONN_ID)
                        L.e("AD","AD is loaded ${CONN_ID}")
                        disposable?.dispose()
                        // When done is already set, because the timer fired or the caller dropped
                        // the ad, the late ad is cached instead of delivered, and the next
                        // checkInserAD returns it at once.
                        if(!done)
                            onFinish(ad)
                        else{
                            cache.put(CONN_ID, ADCache(type,CONN_ID,ad,false))
                        }

                    }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        inLoadAD.remove(CONN_ID)
                        L.e("AD","AD is load failed ${CONN_ID}")
                       if(!done)
                           cannotShow.invoke()
                        finish()
                    }

                    override fun onAdClosed() {
                        onADClose?.invoke()
                    }
                }
                return
            }

            L.e("AD","AD startload ${CONN_ID}")
            ad= InterstitialAd(Core.app)
            curAd=ad
            ad.adUnitId= CONN_ID
            ad.adListener=object : AdListener() {
                override fun onAdLoaded() {
                    inLoadAD.remove(CONN_ID)
                    L.e("AD","AD is loaded ${CONN_ID}")
                    disposable?.dispose()
                    if(!done)
                        onFinish(ad)
                    else{
                        cache.put(CONN_ID, ADCache(type,CONN_ID,ad,false))
                    }
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    inLoadAD.remove(CONN_ID)
                    L.e("AD","AD is load failed ${CONN_ID}")
                    if(!done)
                        cannotShow.invoke()
                    finish()
                }

                override fun onAdClosed() {
                    onADClose?.invoke()
                }
            }
            // Registered before loadAd so that any dispatcher started while the request runs finds
            // this same object and sends no second request.
            inLoadAD.put(CONN_ID,ad)
            ad.loadAd(AdRequest.Builder().build())
            // With the default 10000 ms, a load that finishes at 4 s disposes this timer and
            // reaches onFinish. If it finishes at 12 s, the timer has already set done and called
            // cannotShow, so the ad goes to the cache.
            disposable= Observable.just(1).delay(timeout, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
                done=true
                L.e("AD","AD is timeout")
                cannotShow.invoke()
            }
        }
        fun checkNativeAD(){
            val adCache= cache[END_ID]
            if(adCache!=null&&adCache.ad is UnifiedNativeAd){
                L.e("AD","AD is use cache ${END_ID}")
                curAd=adCache.ad
                onFinish(adCache.ad!!)
                cache.remove(END_ID)
                return
            }

            L.e("AD","AD startload ${END_ID}")
            // Native loads use neither inLoadAD nor a timer, so two dispatchers started together
            // each send their own request.
            AdLoader.Builder(Core.app,END_ID).forUnifiedNativeAd {
                L.e("AD","AD is loaded ${END_ID}")
                if(!done)
                     onFinish(it)
                else{
                    cache.put(END_ID, ADCache(type,END_ID,it,false))
                }
            }.withAdListener(object: AdListener(){
                override fun onAdFailedToLoad(error: LoadAdError) {
                    L.e("AD","AD is load failed ${END_ID}")
                    finish()
                    cannotShow.invoke()
                }
            }).build().loadAd(AdRequest.Builder().build())
        }
        // After this call, load results go to the cache and show returns false.
        fun finish(){
            disposable?.dispose()
            done=true
        }
        var done=false
        var curAd:Any?=null
        // Hands an interstitial that has already loaded back to the cache and clears curAd so this
        // dispatcher cannot show it. If the ad has not loaded yet, its listener later sees done
        // and caches it.
        fun dropChance() {
            finish()
            curAd?.let { ad->
                if(ad is InterstitialAd){
                    if(ad.isLoaded) {
                        cache.put(ad.adUnitId, ADCache(type,ad.adUnitId,ad,false))
                        curAd=null
                    }
                }
            }
        }

        // Returns true only after calling show on a loaded interstitial. It returns false for a
        // native ad, a missing ad, an ad still loading, or after done is set.
        fun show():Boolean{
            if(done){
                return false
            }
            if(curAd==null){
                return false
            }
            curAd?.let { ad->
              if(ad is InterstitialAd){
                  if(ad.isLoaded) {
                        ad.show()
                      return  true
                  }
                  return  false
              }
            }
            return false
        }
    }
}
