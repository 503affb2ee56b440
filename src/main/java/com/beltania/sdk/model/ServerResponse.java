package com.beltania.sdk.model;

/**
 * The SDK server's reply: err_code, and its data when err_code is 1.
 */
public class ServerResponse<T> {
	public int err_code;
	public T data;
}
