package jp.co.gu3.payment;

// A purchase as handed to the game; data is the store's JSON in Base64.
public class PurchaseData {
	public String orderId;
	public String productId;
	public String signature;
	public String data;
}
