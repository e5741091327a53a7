/*
 * Carries one payment request's phone numbers, SMS body, prompt text, counts and flags, filled in
 * by SmsPayment.createPayment. toString prints each field on its own labelled line.
 */
package unnamed;

public final class PaymentInfo {

	public PaymentInfo() {
	}
	
	/**
	 * Fields appear in a fixed order, one per line, with a blank line after the last so that
	 * several dumps stay separated.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("Số điện thoại miễn phí:").append(
				freePhoneNumber).append("\n").toString());
		sb.append(new StringBuffer("Miễn phí nội dung:").append(freeContent)
				.append("\n").toString());
		sb.append(new StringBuffer("Số điện thoại:").append(phoneNumber).append(
				"\n").toString());
		sb.append(new StringBuffer("Phí bảo hiểm nội dung:").append(
				contentInsuranceFee).append("\n").toString());
		sb.append(new StringBuffer("Phí điều:").append(fee).append("\n")
				.toString());
		sb.append(new StringBuffer("Phí Giá:").append(price).append("\n")
				.toString());
		sb.append(new StringBuffer("Phí dấu nhắc:").append(promptFee)
				.append("\n\n").toString());
		return sb.toString();
	}

	public String freePhoneNumber = "";
	public String freeContent = "";

	public String phoneNumber = "";
	public String contentInsuranceFee = "";
	public String promptFee = "";
	//计费次数
	public int fee;
	/**
	 * Set to the parsed payment amount, so fee, computed as the amount divided by price, comes out
	 * as 1.
	 */
	public int price;
	// 是否免费
	public boolean isFree;

	public int retryCount = 0;
	public int attemptCount =0;
	public long timestamp;
}
