package jp.co.gu3.payment;

/**
 * Kinds of message sent through Delegate.callbackMessage. The game reads the ordinal, so the order
 * must not change.
 */
public enum DelegateType {
	SETUP_SUCCEEDED,
	SETUP_FAILED,
	QUERY_INVENTORY_FAILED,
	PURCHASE_FAILED,
	PURCHASE_CANCELED,
	PURCHASE_ALREADY_OWNED,
}
