/*
 * Builds an SMS payment request from a configuration resource. createPayment validates the ids and
 * amount, then fetchSmsCodes reads /dcn.bin, looks up keyed values with findValue, decodes them
 * with shiftDigitsAndLetters and picks at random one fee code whose amount matches.
 * buildSmsRequest then assembles a six-string array, which createPayment copies into a
 * PaymentInfo. Failures surface as IllegalArgumentException, and the only shared state is the
 * Random used for the pick.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SmsPayment {
	private static final java.util.Random random = new java.util.Random();
	
	/**
	 * Picks a random fee code matching the amount from the bundled config
	 * and builds the SMS request for it.
	 */
	private static String[] fetchSmsCodes(String cpId,String gameId,String channelId,String modelId,int amount)
	{
		try {
			String configContent = readResourceFile();
			String cntNo = findValue(configContent, "DJSMSCode3");
			if(cntNo==null||cntNo.length()==0){
				throw new IllegalArgumentException("Phải cung cấp ít nhất một mã phí");
			}
			// The list is decoded before splitting, and only digits and uppercase letters are
			// shifted, so the ';' and '|' separators pass through unchanged.
			cntNo=shiftDigitsAndLetters(cntNo);
			boolean isPossibleCodes=false;
			String[] payInfos=splitString(cntNo,";");
			Vector possibelCodes=new Vector();
			
			int len=payInfos.length;
			for(int i=0;i<len;i++){
				// Each entry has the form code|amount, and entries with no '|' or with it at
				// position 0 are skipped. A non-numeric amount throws NumberFormatException, which
				// is itself an IllegalArgumentException. For example, "123|10" with amount 10 adds
				// "123".
				int separatorPos=payInfos[i].indexOf("|");
				if(separatorPos>0){
					String code=payInfos[i].substring(0,separatorPos);
					int curAmount=Integer.parseInt(payInfos[i].substring(separatorPos+1));
					if(amount==curAmount){
						isPossibleCodes=true;
						possibelCodes.addElement(code);
					}

				}
			}

			if(!isPossibleCodes){
				throw new IllegalArgumentException("Phải cung cấp ít nhất một mã phí");
			}
			if(isPossibleCodes){
				// At least one code was collected by this point, so randomIndex gets a bound of 1
				// or more, and each matching code can be chosen.
				String selectedCode=(String)possibelCodes.elementAt(randomIndex(possibelCodes.size()));
				return buildSmsRequest(configContent, selectedCode, String.valueOf(amount), cpId, gameId, channelId, modelId);
			}
		} catch (IOException e) {
			e.printStackTrace();

			// A read failure reaches the caller as IllegalArgumentException, the one exception
			// type createPayment declares.
			throw new IllegalArgumentException("Phí mã không phải là để tìm thấy!");
		}
		return null;


	}


	/**
	 * The DJSMSDest3, DJSMSDesc3, DJSMSChan3 and DJSMSFree3 keys must be present in the config,
	 * since their values are used directly. modelId arrives here as payDesc.
	 */
	private static String[] buildSmsRequest(String config, String phoneNo, String amount, String cid, String gid, String chanId, String payDesc) {
		String smsDest = findValue(config, "DJSMSDest3");
		smsDest=shiftDigitsAndLetters(smsDest);
		final String moneySign = "#MONEY#";

		String showDecrs = findValue(config, "DJSMSDesc3");
		StringBuffer tmp=new StringBuffer();
		int i=0;
		// Only the first #MONEY# is replaced; for example, "Pay #MONEY# units" with amount "10"
		// becomes "Pay 10 units".
		if((i=showDecrs.indexOf(moneySign))!=-1){
			tmp.append(showDecrs.substring(0,i));
			tmp.append(amount);
			tmp.append(showDecrs.substring(i+moneySign.length()));
			showDecrs=tmp.toString();
		}
		// In short-code mode the body is the fee code followed by a five-character base-62 packing
		// of cpId, gameId and the decoded channel. Otherwise every id is appended as plain text.
		boolean isShortCode ="1".equals(findValue(config, "DJSMSShortCode3"));
		String smsChan=shiftDigitsAndLetters(findValue(config, "DJSMSChan3"));
		String smsContext;
		if (isShortCode) {
			smsContext = phoneNo+(encodeIds(cid, gid, smsChan));
		} else {
			smsContext = phoneNo + cid + gid + chanId + payDesc + smsChan;
		}
		
		String freePayCntNo=shiftDigitsAndLetters(findValue(config, "DJSMSFree3"));
		// {smsDest, smsContext, price, showPrompt, type, freePayCntNo}
		return new String[] { smsDest, smsContext, amount, showDecrs,"2",freePayCntNo };
	}

	public static PaymentInfo createPayment(String cpId,String gameId,String channelId,String modelId,int amount)
	throws IllegalArgumentException {

		// Validation runs first, so fetchSmsCodes never sees a null cpId or gameId, while null
		// channel and model ids are replaced by "00" and "000".
		validateArguments(cpId, gameId, channelId, modelId, amount);
		PaymentInfo pi = new PaymentInfo();
		String[] params=fetchSmsCodes(cpId,gameId,channelId==null?"00":channelId,modelId==null?"000":modelId,amount);
		pi.phoneNumber=params[0];
		pi.contentInsuranceFee=params[1];
		pi.price=Integer.parseInt(params[2]);
		pi.promptFee=params[3];
		// price is the amount parsed back from the request, so fee is always amount divided by
		// itself, which is 1 (for example, 10 / 10).
		pi.fee=amount/pi.price;
		
		// buildSmsRequest always returns "2" at index 4, so this branch always runs and the SMS
		// body is reused as the free content.
		if("2".equals(params[4])){
			pi.freePhoneNumber=params[5];
			pi.freeContent=pi.contentInsuranceFee;
			pi.isFree=true;
		}
		return pi;
	}
	private static boolean isNumeric(String str){
		try{
			Integer.parseInt(str);
			return true;
		}catch(Exception e){
			return false;
		}
	}
	private static void validateArguments(String cpId,String gameId,String channelId,
			String modelId,int amount)throws IllegalArgumentException{
		// cpId and gameId must each be exactly three characters that Integer.parseInt accepts.
		if(cpId==null||gameId==null 
				||!((cpId.length()==3&&isNumeric(cpId)))
				||!((gameId.length()==3&&isNumeric(gameId)))
				){
			throw new IllegalArgumentException("Nhà sản xuất, ID tro\u0300 chơi không hơ\u0323p lê\u0323 !");
		}
		if(channelId!=null&&(channelId.length()!=2||!isNumeric(channelId))){
			throw new IllegalArgumentException("ID không hơ\u0323p lê\u0323!");
		}
		if(modelId!=null&&(modelId.length()!=3||!isNumeric(modelId))){
			throw new IllegalArgumentException("ID mô hình không hợp lệ!");
		}
		// Combined with the parity check below, the only accepted amounts are the even numbers
		// from 2 to 30.
		if(amount<=0||amount>30){
			throw new IllegalArgumentException("Số tiền thanh toán không hợp lệ!");
		}
		
		if(amount%2!=0){
			throw new IllegalArgumentException("Số tiền thanh toán không hợp lệ!");
		}
	}
	
	
	private static String readResourceFile() throws IOException {
		StringBuffer text = new StringBuffer();
		InputStream in = null;
		try {
			in =new Object().getClass().getResourceAsStream("/dcn.bin");
			byte[] buf = new byte[512];
			int size;
			while ((size = in.read(buf)) > 0)
				text.append(new String(buf, 0, size, "UTF-8"));
		} finally {
			if (in != null){
				in.close();
				in = null;
			}
		}
		// Carriage returns become spaces, which trim removes in findValue, so CRLF and LF files
		// parse alike.
		return text.toString().replace('\r', ' ');
	}

	/**
	 * Matching is by prefix of the trimmed line, the first match wins, and the value is everything
	 * after the first colon. Only lines ending in a newline are examined, so a final line without
	 * one is never found, and null means no match.
	 */
	private static String findValue(String text, String key) {
		int offset = 0, cut = 0;
		String line = null;
		while ((cut = text.indexOf("\n", offset)) > 0) {
			line = text.substring(offset, cut).trim();
			if (line.startsWith(key)) {
				return line.substring(line.indexOf(':') + 1);
			}
			offset = cut + 1;
		}
		return null;
	}

	private static String[] splitString(String sourceStr, String seperator) {
		Vector v = new Vector();
		int i = 0;
		int sepLen = seperator.length();
		while (sourceStr.indexOf(seperator, i) >= i) {
			int j = sourceStr.indexOf(seperator, i);
			if (j == i) {
				v.addElement("");
			} else {
				v.addElement(sourceStr.substring(i, j));
			}
			i = j + sepLen;
		}
		if(i<sourceStr.length()){
			v.addElement(sourceStr.substring(i));
		}else{
			v.addElement("");
		}
		int arrLen = v.size();
		String arr[] = new String[arrLen];
		v.copyInto(arr);
		return arr;
	}

	private static String shiftDigitsAndLetters(String in) {
		// The last character is dropped before decoding, so "35X" decodes only "35".
		in=in.substring(0, in.length()-1);
		byte[] bytes = in.getBytes();
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			byte ch = bytes[i];
			// Digits rotate back by three within 0-9, so '3' becomes '0' and '0' wraps to '7',
			// which turns "35" into "02". Uppercase letters rotate back by three within A-Z, so
			// 'D' becomes 'A' and 'A' wraps to 'X'. Lowercase and all other bytes pass through
			// unchanged.
			if (ch >= 48 && ch <= 57) {
				ch += ch <= 50 ? 7 : -3;
			} else if(ch >= 65 && ch <= 90){
					ch += ch <= 67 ? 23 : -3;
			}
			out[i] = ch;
		}
		return new String(out);
	}

	private static String encodeIds(String cpId, String gameId, String channelId) {
		// The ids are joined as decimal text; for example, "123", "456" and "78" give 12345678. A
		// join that is not a valid int throws NumberFormatException.
		int val = Integer.parseInt(new StringBuffer().append(cpId).append(gameId)
				.append(channelId).toString());
		// largest value that fits in five base-62 digits
		if (val > 916132831) {
			throw new IllegalArgumentException(new StringBuffer("cpId:").append(
					cpId).append("gameId:").append(gameId).append("channelId:")
					.append(channelId).append(
							", too large! unsupports!@_@").toString());
		}
		byte[] ba = new byte[200];
		int c = 0;
		byte _c = 0;
		int i = 0;
		// base-62 digits, least significant first
		while (true) {
			c = val % 62;
			_c = 0;
			// Remainders 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z'.
			if (c >= 10 && c < 36) {
				_c = (byte) (c - 10 + 65);
			} else if (c >= 36 && c < 62) {
				_c = (byte) (c - 36 + 97);
			} else {
				_c = (byte) (c - 0 + 48);
			}
			ba[i++] = _c;
			// A value of zero still emits one '0' digit before stopping. As a worked case, 125
			// emits '1', then 2 emits '2', giving "12", which compactBytes reverses to "21"
			// (2*62+1 = 125).
			if (val < 62) {
				break;
			}

			val = (val - c) / 62;
		}
		String cid = new String(compactBytes(ba));
		int diff;
		if ((diff = (5 - cid.length())) == 0) {
			return cid;
		}
		StringBuffer sb = new StringBuffer();
		// Left-pads to five characters, so "21" becomes "00021".
		for (c = 0; c < diff; c++) {
			sb.append('0');
		}
		sb.append(cid);
		return sb.toString();
	}

	// non-negative random index below the given bound
	private static int randomIndex(int def) {
		int rand = random.nextInt();
		if (rand < 0) {
			rand *= -1;
		}
		// def must be at least 1, or the remainder divides by zero.
		return rand % def;
	}



	/**
	 * Counts the positive bytes, reverses the whole array and keeps that many bytes from its end.
	 * This works because the digits fill a prefix of the buffer and the rest stay zero, so after
	 * reversal they sit at the end in most-significant-first order.
	 */
	private static byte[] compactBytes(byte[] bs) {
		int nozeroCnt = 0;
		byte[] tmp = new byte[bs.length];
		for (int k = 0; k < bs.length; k++) {
			byte v = bs[k];
			if (v > 0)
				nozeroCnt++;
			tmp[bs.length - k - 1] = v;
		}
		byte[] ba = new byte[nozeroCnt];
		for (int k = 0; k < nozeroCnt; k++) {
			ba[k] = tmp[tmp.length - nozeroCnt + k];
		}
		return ba;
	}
}
