package jp.co.gu3.purchasekit;

// A product's details as handed to the game.
public class Product {
	public String id;
	public String localizedTitle;
	public String localizedDescription;
	public String localizedPrice;
	public String currency;
	public double price;
	public String type;
	public String subscriptionPeriod;
}
