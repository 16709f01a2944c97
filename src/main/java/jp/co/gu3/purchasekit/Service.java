package jp.co.gu3.purchasekit;

// A store's billing service, as PurchaseKit serves it to the game.
public interface Service {

	/**
	 * result is 0 when done, 1 when failed and 2 when billing is unavailable; products is null
	 * unless done.
	 */
	interface OnSkuDetailsResponseListener {
		void onResult(int result, String message, Product[] products);
	}

	void getSkuDetails(String[] productIds, OnSkuDetailsResponseListener listener);
	void purchase(String productId);
	void restore();
	void consume(String productId);
}
