package jp.co.gu3.payment;

// A product's details as handed to the game.
public class ProductData {
	public String id;
	public String localizedTitle;
	public String localizedDescription;
	public String localizedPrice;
	public String currency;
	public float price;
}
