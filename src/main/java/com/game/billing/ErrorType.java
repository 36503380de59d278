package com.game.billing;

/** How the verify server answered a purchase. */
public enum ErrorType {
	NONE,
	SERVER_VERIFY_ERROR,
	NETWORK_ERROR
}
