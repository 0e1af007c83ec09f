package com.fentadex.sdk.b;

import java.io.Serializable;

/**
 * An order as the host app hands it to EPayActivity (extra "payModel"); price in fen.
 */
public class PayModel implements Serializable {
	/**
	 * PayModel travels as a Serializable Intent extra, so field changes have to keep it
	 * deserializable.
	 */
	private static final long serialVersionUID = 1L;
	private String subject;
	private String body;
	/**
	 * In fen, so 600 is 6.00 yuan.
	 */
	private Integer price;
	/**
	 * Left null by the constructor and set later; buildQuery sends it.
	 */
	private Long payId;
	private String appId;
	private String userId;
	private String notifyUrl;
	private int channel;

	public PayModel(String subject, String body, Integer price, String appId, String userId, String notifyUrl) {
		this.subject = subject;
		this.body = body;
		this.price = price;
		this.appId = appId;
		this.userId = userId;
		this.notifyUrl = notifyUrl;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public Integer getPrice() {
		return price;
	}

	public Long getPayId() {
		return payId;
	}

	public void setPayId(Long payId) {
		this.payId = payId;
	}

	public String getAppId() {
		return appId;
	}

	public String getUserId() {
		return userId;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
}
