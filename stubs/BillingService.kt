// Stand-in for the billing service: owns no purchase (unpaid) unless a test's own call gives one.
package stubs

object BillingService {
    private val owned = HashSet<String>()

    fun grantForTest(productId: String) = owned.add(productId)

    fun consume(productId: String) = owned.remove(productId)
}
