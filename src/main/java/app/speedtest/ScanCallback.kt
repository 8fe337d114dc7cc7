/*
 * Reports scanner cancellation and failure to a (value, error) callback with a null value:
 * "cancelled" on cancel, a fixed message on failure.
 */
package app.speedtest

class ScanCallback(
    val callback: (String?, String?) -> Unit
) : scanner.CodeScanner.OnCanceledListener, scanner.CodeScanner.OnFailureListener {
    override fun onCanceled() {
        this.callback.invoke(null, "cancelled")
    }

    override fun onFailure(e: Exception) {
        this.callback.invoke(
            null,
            "Сканер недоступен. Наведите камеру телефона на QR — ключ откроется в ACME"
        )
    }
}
