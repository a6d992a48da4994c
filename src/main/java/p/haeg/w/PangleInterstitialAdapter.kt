package p.haeg.w

import android.app.Activity
import com.appharbr.sdk.configuration.model.adnetworks.player.PlayerConfigOwner
import com.appharbr.sdk.engine.AdSdk
import com.appharbr.sdk.engine.adformat.AdFormat
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

/**
 * AdNetworkAdapter for Pangle Interstitial ad network.
 * @param adNetworkParams AdNetworkParams containing the network parameters.
 */
class PangleInterstitialAdapter(
    adNetworkParams: AdNetworkParams,
) : AdNetworkAdapter(
    adNetworkParams = adNetworkParams,
    adNetworkWrapper = buildWrapper(adNetworkParams = adNetworkParams),
) {

    companion object Factory {
        /**
         * Retrieves the complete set of possible activity names for the Pangle Interstitial adapter.
         */
        fun getActivityNames(): List<String> = listOf(
            "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity"
        )

        /**
         * Builds a `PlayerManager` instance for the Pangle Interstitial player.
         */
        fun buildPlayerManager(adNetworkParams: AdNetworkParams) = PlayerManager(
            PlayerSettings(
                AdSdk.PANGLE,
                AdFormat.INTERSTITIAL,
                DataFormat.JSON,
                adNetworkParams.version,
                ConfigKey.PANGLE_JSON_INTERSTITIAL_MEDIA_PLAYER,
                Dispatchers.Default,
                Dispatchers.Main,
                null,
                PlayerConfigOwner.AD
            )
        )

        /**
         * Constructs an `AdNetworkWrapper` specific to the Pangle Interstitial adapter.
         */
        fun buildWrapper(adNetworkParams: AdNetworkParams) = AdNetworkWrapper(
            AdNetworkWrapperParams(
                adNetworkParams.adListener,
                adNetworkParams.version,
                AdSdk.PANGLE,
                getActivityNames(),
                AdFormat.INTERSTITIAL,
                adNetworkParams.mediationParams.clickForwarder,
                adNetworkParams.mediationParams.revenueForwarder,
                buildPlayerManager(adNetworkParams),
            )
        )
    }

    var config: PangleInterstitialConfig? = null

    /**
     * Config is loaded before processors are set up; setupAd builds no processor while config is
     * null.
     */
    init {
        loadConfig()
        initAdProcessors(adNetworkParams.adNetworkData, adNetworkParams.mediationParams, null)
    }

    /**
     * Creates the ad processor from the mediator data when a configuration is loaded.
     */
    override fun setupAd(adObject: Any?, mediatorExtraData: MediatorExtraData?) {
        // Null mediator data returns early and leaves any existing processor in place.
        if (mediatorExtraData == null) return

        // A null config sets adProcessor to null and replaces any earlier processor.
        this.adProcessor = config?.let {
            InterstitialAdProcessor(
                mediatorExtraData = mediatorExtraData,
                adJsonType = AdJsonType.INTERSTITIAL_AD_JSON,
                adFormat = AdFormat.INTERSTITIAL,
                dataSource = PangleInterstitialDataSource(
                    config = it,
                    optionJson = ConfigKey.PANGLE_JSON_INTERSTITIAL_DATA,
                    globalOptionJson = ConfigKey.PANGLE_JSON_INTERSTITIAL_ALTERNATIVE_DATA,
                    adFormat = AdFormat.INTERSTITIAL
                )
            )
        }
    }

    /**
     * Resets the adapter and reloads its configuration.
     */
    override fun reset() {
        super.reset()
        // Reloaded after the base reset so that a config fetched since construction applies to the
        // next setupAd.
        loadConfig()
    }

    /**
     * Reports the ad's JSON type and returns the processor's data when it is a JSONObject.
     */
    override fun extractJson(data: Any?): JSONObject? {
        // The JSON type is reported even when the data is not a JSONObject and null is returned.
        // The data argument is not read.
        adProcessor?.adJsonType?.let { adJsonTypeListener?.onAdJsonType(it) }
        return (adProcessor?.adData?.data as? JSONObject)
    }

    /**
     * Loads the Pangle Interstitial configuration from the remote config provider.
     */
    fun loadConfig() {
        // The cast throws ClassCastException if the provider returns a non-null config of another
        // type.
        config = RemoteConfigProvider.instance().getAdNetworkConfig(adSdk = AdSdk.PANGLE, adFormat = AdFormat.INTERSTITIAL)
            as PangleInterstitialConfig?
    }

    /**
     * Collects data from the ad object and returns the ad object unchanged.
     */
    override fun bindContent(adObject: Any?, adContent: String?): Any? {
        // A null config passes a null jsonMD through to the collector. Null results are never
        // added.
        val jsonMD = config?.adNetworksDetails?.jsonMD
        ContentCollector.forwardCollect(adObject, jsonMD) {
            if (it != null) dataCollector.addData(it)
        }
        return adObject
    }

    /**
     * Handles the display of an interstitial ad.
     */
    override fun showAd(adObject: Any?) {
        applyMediationInfo(adNetworkParams.mediationParams.mediationInfo)
        // The displayed event is dispatched before the activity and player-data events.
        eventDispatcher.dispatch(AdEvent.ON_AD_DISPLAYED, adObject)
        // Falls back to the current activity when adObject is not an Activity. The result may
        // still be null, which then reaches every call below.
        val activity = adObject as? Activity ?: ActivityProvider.currentActivity()
        adProcessor?.attachActivity(activity)
        eventDispatcher.dispatch(AdEvent.ON_AD_ACTIVITY_DISPLAYED, activity)
        eventDispatcher.dispatch(AdEvent.ON_AD_PLAYER_DATA_READY, activity)
        dataCollector.attachWebView(WebViewFinder.findWebView(activity?.window?.decorView?.rootView))
    }

    /**
     * Returns the input data unchanged.
     */
    override fun passThrough(data: Any?): Any? {
        return data
    }
}
