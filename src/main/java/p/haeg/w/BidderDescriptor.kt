/*
 * Bidder descriptor holding a type chooser and UUID that never resolves any ad parameters.
 */
package p.haeg.w

class BidderDescriptor(
    val detailsTypeChooser: DetailsTypeChooser,
    val bidderUUID: String,
) : AdNetworkDetailsProvider {

    override fun resolveAdParams(adNetworkParams: AdNetworkParams): AdNetworkResult? = null
}
